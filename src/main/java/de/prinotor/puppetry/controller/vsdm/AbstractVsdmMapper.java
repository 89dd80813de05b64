/*
 * Converts a card's VSDM data between its domain fields and the stored XML blobs, for a schema
 * version that subclasses supply through getVersion and the parse and write hooks. applyPd,
 * applyVd and applyGvd clear the fields a blob covers, let the subclass parse that blob into them
 * and record the subclass version; applyPn reads the check record event into the card status.
 * applyEhc and updatePn go the other way and rebuild blobs from the fields and the status.
 * applyAmts and applyNfdm copy the insured's identity into the medication plan and emergency data,
 * taking whatever the fields hold at call time, so they carry the latest values only when run
 * after the fields are updated.
 */
package de.prinotor.puppetry.controller.vsdm;

import de.prinotor.puppetry.controller.XmlMarshaller;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;
import de.prinotor.puppetry.domain.config.card.amts.json.P;
import de.prinotor.puppetry.domain.config.card.nfd.NFDM;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Gender;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMVersicherter;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;
import de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.dranovia.ws.fa.vsdm.pnw.v1.PN;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVsdmMapper extends XmlMarshaller {
    private static final Logger logger = LoggerFactory.getLogger(AbstractVsdmMapper.class);

    /**
     * Version string that applyPd, applyVd and applyGvd record as the blob version after parsing.
     */
    protected abstract String getVersion();

    public void applyPd(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        VSDMData data = ehc.getData();
        byte[] pd = xmlData.getPd();
        // A null blob leaves both the fields and the recorded version as they were.
        if( pd != null ) {
            // The fields are cleared first because the parser sets only what the blob contains, so
            // any field it leaves untouched ends up null instead of keeping a value from an
            // earlier blob.
            data.setDateOfBirth(null);
            data.setGender(null);
            data.setGivenName(null);
            data.setInsuredId(null);
            data.setSurname(null);

            parsePersonalData(pd, data);
            xmlData.setPdVersion(getVersion());
        }
    }

    protected abstract void parsePersonalData(byte[] xmlbytes, VSDMData data);

    public void applyVd(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        VSDMData data = ehc.getData();
        byte[] vd = xmlData.getVd();
        if( vd != null ) {
            // Same clearing as in applyPd: insurance fields the parser doesn't set end up null
            // rather than keeping older values.
            data.setStartOfInsurance(null);
            data.setEndOfInsurance(null);
            data.setInsuranceId(null);
            data.setInsuranceName(null);
            data.setInsuranceType(null);

            parseInsuranceData(vd, data);
            xmlData.setVdVersion(getVersion());
        }
    }

    protected abstract void parseInsuranceData(byte[] xmlbytes, VSDMData data);

    public void applyGvd(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        VSDMData data = ehc.getData();
        byte[] gvd = xmlData.getGvd();
        if( gvd != null ) {
            // Reset first so that a blob in which the parser finds no status leaves the flag false
            // rather than keeping the earlier value.
            data.setZuzahlungsStatus(false);

            parseProtectedData(gvd, data);
            xmlData.setGvdVersion(getVersion());
        }
    }

    protected abstract void parseProtectedData(byte[] xmlbytes, VSDMData data);

    public void applyPn(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        EHCStateData status = ehc.getStatus();
        byte[] pn = xmlData.getPn();
        if( pn != null ) {
            // The status is left unchanged when the blob is absent, cannot be unmarshalled or
            // carries no event id.
            PN xml = unmarshal(pn, PN.class);
            if( xml != null && xml.getE() != null ) {
                status.setPn(de.prinotor.puppetry.domain.config.card.ehc.PN.byEventIdOrDefault(xml.getE().intValue()));
            }
        }
    }

    public abstract void writePersonalData(EHC ehc);
    public abstract void writeInsuranceData(EHC ehc);
    public abstract void writeProtectedData(EHC ehc);

    /**
     * Rebuilds the personal, insurance and protected data blobs from the card's data.
     */
    public void applyEhc(EHC ehc) {
        writePersonalData(ehc);
        writeInsuranceData(ehc);
        writeProtectedData(ehc);
    }

    /**
     * Copies the insured's name, id, birth date and gender into the patient of the card's
     * medication plan. Changes nothing when the card has no plan.
     */
    public void applyAmts(EHC ehc) {
        VSDMData data = ehc.getData();
        if( ehc.getAmts() == null || ehc.getAmts().getData() == null ) {
            return;
        }
        MP mp = ehc.getAmts().getData();
        // A missing patient object is created so the copy below always has a target.
        if( mp.getP() == null ) {
            mp.setP(new P());
        }
        mp.getP().setG(data.getGivenName());
        mp.getP().setF(data.getSurname());
        mp.getP().setEgk(data.getInsuredId());
        mp.getP().setB(data.getDateOfBirth());
        // The gender is stored by its id; a null gender clears the patient's value.
        mp.getP().setS(data.getGender() != null ? data.getGender().getId() : null);
    }

    /**
     * Copies the insured's name, id, birth date and gender into the insured of the card's
     * emergency data and personal declarations. Changes nothing when the card has neither.
     */
    public void applyNfdm(EHC ehc) {
        NFDM nfdm = ehc.getNfdm();
        if( nfdm == null ) {
            return;
        }
        if( nfdm.getNfdDetails() != null && nfdm.getNfdDetails().getData() != null ) {
            Notfalldaten nfd = nfdm.getNfdDetails().getData();
            // Missing wrapper objects are created so the insured can always be written.
            if( nfd.getVersicherter() == null ) {
                nfd.setVersicherter(new NFDMVersicherter());
            }
            if( nfd.getVersicherter().getVersicherter() == null ) {
                nfd.getVersicherter().setVersicherter(new Versicherter());
            }
            applyVersicherter(ehc.getData(), nfd.getVersicherter().getVersicherter());
        }
        if( nfdm.getDpeDetails() != null && nfdm.getDpeDetails().getData() != null ) {
            DatensatzPersoenlicheErklaerung dpe = nfdm.getDpeDetails().getData();
            if( dpe.getVersicherter() == null ) {
                dpe.setVersicherter(new Versicherter());
            }
            applyVersicherter(ehc.getData(), dpe.getVersicherter());
        }
    }

    /**
     * Writes the insured's identity into one emergency-data insured object; applyNfdm uses it for
     * both the emergency data and the personal declaration.
     */
    private void applyVersicherter(VSDMData data, Versicherter versicherter) {
        versicherter.setVorname(data.getGivenName());
        versicherter.setNachname(data.getSurname());
        versicherter.setVersichertenID(data.getInsuredId());
        versicherter.setGeburtsdatum(data.getDateOfBirth());
        // Cleared first so that a null gender, or one whose id matches no Gender value, leaves no
        // earlier value behind.
        versicherter.setGeschlecht(null);
        // Each Gender value is compared by its value against the VSDM gender id; the loop does not
        // stop at a match, so the last matching constant is kept.
        for( Gender gender : Gender.values() ) {
            if( data.getGender() != null && gender.getValue().equals(data.getGender().getId()) ) {
                versicherter.setGeschlecht(gender);
            }
        }
    }

    /**
     * Writes the check record (PN) of the current status unchanged, without the offline
     * conversion that updatePn applies when keepInvalidPn is false.
     */
    public void applyReferences(EHC ehc) {
        updatePn(ehc, true);
    }

    /**
     * Writes the check record blob from the card status: false applies the offline conversion
     * below, true writes the status as it is. A stored record is updated in place so its other
     * elements keep their values; without one, a new record with CDM version 1.0.0 is started.
     */
    public void updatePn(EHC ehc, boolean keepInvalidPn) {
        XMLData xmlData = ehc.getXmlData();
        EHCStateData status = ehc.getStatus();
        byte[] pn = xmlData.getPn();
        PN xml;

        if( pn != null ) {
            // If the stored blob doesn't unmarshal to a record, xml is null, and the blob and its
            // version are left untouched.
            xml = unmarshal(pn, PN.class);
        } else {
            xml = new PN();
            xml.setCDMVERSION("1.0.0");
        }

        if( xml != null ) {
            de.prinotor.puppetry.domain.config.card.ehc.PN pnToUpdate;

            if( !keepInvalidPn ) {
                // successful online states become "no online connection", an invalid online certificate becomes a certificate check error
                if( status.getPn() == de.prinotor.puppetry.domain.config.card.ehc.PN.UPDATED || status.getPn() == de.prinotor.puppetry.domain.config.card.ehc.PN.NO_UPDATES ) {
                    pnToUpdate = de.prinotor.puppetry.domain.config.card.ehc.PN.NO_ONLINE_CONNECTION;
                } else if( status.getPn() == de.prinotor.puppetry.domain.config.card.ehc.PN.CERT_ONLINE_INVALID ) {
                    pnToUpdate = de.prinotor.puppetry.domain.config.card.ehc.PN.ERROR_CERT_CHECK;
                } else {
                    pnToUpdate = ehc.getStatus().getPn();
                }
            } else {
                // just use the current status
                pnToUpdate = ehc.getStatus().getPn();
            }

            // With no status value to write, the loaded record's timestamp, event id, check digit
            // and error code stay as they were, but the record is still marshalled back and its
            // version set.
            if (status != null && pnToUpdate != null) {
                // The timestamp is taken in UTC and formatted as fourteen digits, from year down
                // to second.
                xml.setTS(LocalDateTime
                        .now(ZoneId.of("UTC"))
                        .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));

                // Each optional value that is absent clears its element, so values from the loaded
                // record don't outlive a change of status.
                Optional<Integer> eventID = pnToUpdate.getEventID();
                if (eventID.isPresent())
                    xml.setE(BigInteger.valueOf(eventID.get()));
                else
                    xml.setE(null);


                Optional<byte[]> checkDigit = pnToUpdate.getCheckDigit();
                if (checkDigit.isPresent())
                    xml.setPZ(checkDigit.get());
                else
                    xml.setPZ(null);

                Optional<ConError> errorCodeInXML = pnToUpdate.getErrorCodeInXML();
                if (errorCodeInXML.isPresent())
                    xml.setEC(BigInteger.valueOf(errorCodeInXML.get().getCode()));
                else
                    xml.setEC(null);
            }

            xmlData.setPn(marshal(xml, PN.class));
            // The version is set to 1.0.0 here, whatever CDM version the loaded record carried.
            xmlData.setPnVersion("1.0.0");
        }
    }

    // day 0 of next year, i.e. the last day of the current year
    String getValidUntilDate() {
        // Uses the system default time zone and the inherited dateFormat; writeProtectedData
        // writes the result as the validity end of the status.
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.YEAR, 1);
        // Day 0 is accepted only because Calendar is lenient by default, and it rolls back one day
        // from day 1.
        cal.set(Calendar.DAY_OF_YEAR, 0);

        return dateFormat.format(cal.getTime());
    }
}
