/*
 * Maps the 5.2.0 VSD XML documents for personal data, general insurance data and protected data to
 * and from VSDMData. The parse methods unmarshal a blob and copy only the elements present,
 * logging and skipping dates and codes that don't parse, so the caller's clearing decides what an
 * absent element means. The write methods start from the stored blob when it unmarshals, create
 * any missing nested elements, overwrite the mapped values, marshal the tree back and set the blob
 * version to 5.2.0. The override flags of XMLData decide whether a stored blob that cannot be
 * read, or in the insurance case any stored blob, is replaced by a new document.
 */
package de.prinotor.puppetry.controller.vsdm;

import de.prinotor.dranovia.commons.IK;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.InsuranceType;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.dranovia.ws.fa.vsdm.vsd.v5.LandType;
import de.dranovia.ws.fa.vsdm.vsd.v5.UCAllgemeineVersicherungsdatenXML;
import de.dranovia.ws.fa.vsdm.vsd.v5.UCGeschuetzteVersichertendatenXML;
import de.dranovia.ws.fa.vsdm.vsd.v5.UCPersoenlicheVersichertendatenXML;

import java.math.BigInteger;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsdmVersion52Mapper extends AbstractVsdmMapper {
    private static final Logger logger = LoggerFactory.getLogger(VsdmVersion52Mapper.class);

    @Override
    protected String getVersion() {
        return "5.2.0";
    }

    @Override
    protected void parsePersonalData(byte[] xmlbytes, VSDMData data) {
        UCPersoenlicheVersichertendatenXML xml = unmarshal(xmlbytes, UCPersoenlicheVersichertendatenXML.class);
        if (xml != null) {
            UCPersoenlicheVersichertendatenXML.Versicherter xbVersicherter = xml.getVersicherter();
            if (xbVersicherter != null) {
                // The insured id is taken even when no Person element follows.
                data.setInsuredId(xbVersicherter.getVersichertenID());

                UCPersoenlicheVersichertendatenXML.Versicherter.Person xbPerson = xbVersicherter.getPerson();
                if (xbPerson != null) {
                    try {
                        // A null or empty birth date becomes null; a date the inherited dateFormat
                        // cannot parse is logged and the field keeps its value, which applyPd has
                        // already cleared.
                        data.setDateOfBirth(xbPerson.getGeburtsdatum() != null && !xbPerson.getGeburtsdatum().isEmpty() ? dateFormat.parse(xbPerson.getGeburtsdatum()) : null);
                    } catch (ParseException e) {
                        logger.error("Unable to parse date of birth. Reason: " + e.getMessage(), e);
                    }

                    try {

                        // An empty gender code becomes null; a code that makes Gender.byId throw
                        // IllegalArgumentException is logged and leaves the field as it was.
                        data.setGender(xbPerson.getGeschlecht() != null && !xbPerson.getGeschlecht().isEmpty() ? Gender.byId(xbPerson.getGeschlecht()) : null);
                    } catch (IllegalArgumentException e) {
                        logger.error("Unable to parse gender. Reason: " + e.getMessage(), e);
                    }

                    data.setGivenName(xbPerson.getVorname());
                    data.setSurname(xbPerson.getNachname());
                }
            }
        }
    }

    @Override
    protected void parseInsuranceData(byte[] xmlbytes, VSDMData data) {
        UCAllgemeineVersicherungsdatenXML xml = unmarshal(xmlbytes, UCAllgemeineVersicherungsdatenXML.class);
        if (xml != null) {
            UCAllgemeineVersicherungsdatenXML.Versicherter xbVersicherter = xml.getVersicherter();
            if (xbVersicherter != null) {
                UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz xbVersicherungsschutz = xbVersicherter.getVersicherungsschutz();
                if (xbVersicherungsschutz != null) {
                    try {
                        data.setStartOfInsurance(xbVersicherungsschutz.getBeginn() != null && !xbVersicherungsschutz.getBeginn().isEmpty() ? dateFormat.parse(xbVersicherungsschutz.getBeginn()) : null);
                    } catch (ParseException e) {
                        logger.error("Unable to parse start of insurance. Reason: " + e.getMessage(), e);
                    }

                    try {
                        data.setEndOfInsurance(xbVersicherungsschutz.getEnde() != null && !xbVersicherungsschutz.getEnde().isEmpty() ? dateFormat.parse(xbVersicherungsschutz.getEnde()) : null);
                    } catch (ParseException e) {
                        logger.error("Unable to parse end of insurance. Reason: " + e.getMessage(), e);
                    }

                    UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz.Kostentraeger xbKostentraeger = xbVersicherungsschutz.getKostentraeger();
                    if (xbKostentraeger != null) {
                        // The BigInteger id is stored as its decimal string; a missing id clears
                        // the field.
                        data.setInsuranceId(xbKostentraeger.getKostentraegerkennung() != null ? xbKostentraeger.getKostentraegerkennung().toString() : null);
                        data.setInsuranceName(xbKostentraeger.getName());
                    }

                    // Zusatzinfos is read only inside the Versicherungsschutz check, so without
                    // that element the insurance type stays unset.
                    UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos xbZusatzinfos = xbVersicherter.getZusatzinfos();
                    if (xbZusatzinfos != null) {
                        UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV xbZusatzinfosGkv = xbZusatzinfos.getZusatzinfosGKV();
                        if (xbZusatzinfosGkv != null) {
                            try {
                                // Same rule as for the gender: an empty id gives null, and an id
                                // that InsuranceType.byId rejects with IllegalArgumentException is
                                // logged and skipped.
                                data.setInsuranceType(xbZusatzinfosGkv.getVersichertenart() != null && !xbZusatzinfosGkv.getVersichertenart().isEmpty() ? InsuranceType.byId(xbZusatzinfosGkv.getVersichertenart()) : null);
                            } catch (IllegalArgumentException e) {
                                logger.error("Unable to parse insurance type. Reason: " + e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void parseProtectedData(byte[] xmlbytes, VSDMData data) {
        UCGeschuetzteVersichertendatenXML xml = unmarshal(xmlbytes, UCGeschuetzteVersichertendatenXML.class);
        if (xml != null) {
            UCGeschuetzteVersichertendatenXML.Zuzahlungsstatus status = xml.getZuzahlungsstatus();
            if (status != null) {
                // Only a status of exactly 1 gives true; a missing or other value gives false.
                // Without the Zuzahlungsstatus element the field keeps the false that applyGvd set
                // before parsing.
                data.setZuzahlungsStatus(status.getStatus() != null && status.getStatus().intValue() == 1);
            }
        }
    }

    @Override
    public void writePersonalData(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        VSDMData data = ehc.getData();

        UCPersoenlicheVersichertendatenXML xml = null;
        byte[] pd = xmlData.getPd();
        if( pd != null ) {
            xml = unmarshal(pd, UCPersoenlicheVersichertendatenXML.class);
        }
        // A new document is started when there is no blob, or when the blob doesn't unmarshal and
        // override is off; with override on, an unreadable blob is left as stored, since xml stays
        // null and nothing is written.
        if( xml == null && ( pd == null || !xmlData.isPdOverride() ) ) {
            xml = new UCPersoenlicheVersichertendatenXML();
            xml.setCDMVERSION("5.2.0");
        }
        if( xml != null ) {
            // Versicherter
            UCPersoenlicheVersichertendatenXML.Versicherter xbVersicherter = xml.getVersicherter();
            // Nested elements are reused when present, so elements this method doesn't map, such
            // as an address already in the blob, are kept.
            if( xbVersicherter == null ) {
                xbVersicherter = new UCPersoenlicheVersichertendatenXML.Versicherter();
                xml.setVersicherter(xbVersicherter);
            }
            xbVersicherter.setVersichertenID(data.getInsuredId());
            // Versicherter -> Person
            UCPersoenlicheVersichertendatenXML.Versicherter.Person xbPerson = xbVersicherter.getPerson();
            if( xbPerson == null ) {
                xbPerson = new UCPersoenlicheVersichertendatenXML.Versicherter.Person();
                xbVersicherter.setPerson(xbPerson);
                // Only a newly created Person gets this fixed street address, and only while
                // override is off.
                if( !xmlData.isPdOverride() ) {
                    UCPersoenlicheVersichertendatenXML.Versicherter.Person.StrassenAdresse xbAddress = new UCPersoenlicheVersichertendatenXML.Versicherter.Person.StrassenAdresse();
                    xbAddress.setPostleitzahl("12345");
                    xbAddress.setOrt("Musterstadt");
                    LandType xbAddressCountry = new LandType();
                    xbAddressCountry.setWohnsitzlaendercode("D");
                    xbAddress.setLand(xbAddressCountry);
                    xbAddress.setStrasse("Musterstr.");
                    xbAddress.setHausnummer("1");
                    xbPerson.setStrassenAdresse(xbAddress);
                }
            }
            // Dates go through the inherited dateFormat; a null date writes a null element.
            xbPerson.setGeburtsdatum(data.getDateOfBirth() != null ? dateFormat.format(data.getDateOfBirth()) : null);
            // A null gender is written as the id of Gender.UNDEFINED, so the element is never left
            // null.
            xbPerson.setGeschlecht((data.getGender() != null ? data.getGender() : Gender.UNDEFINED).getId());
            xbPerson.setVorname(data.getGivenName());
            xbPerson.setNachname(data.getSurname());

            xmlData.setPd(marshal(xml, UCPersoenlicheVersichertendatenXML.class));
            xmlData.setPdVersion("5.2.0");
        }
    }

    @Override
    public void writeInsuranceData(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        VSDMData data = ehc.getData();

        UCAllgemeineVersicherungsdatenXML xml = null;
        byte[] vd = xmlData.getVd();
        if( vd != null ) {
            xml = unmarshal(vd, UCAllgemeineVersicherungsdatenXML.class);
        }
        // Unlike the other two writers, a new document replaces any stored blob whenever override
        // is off. With override on, the stored tree is reused, a missing blob gets a new document,
        // and a blob that doesn't unmarshal leaves xml null, so nothing is written.
        if( (xml == null && vd == null) || !xmlData.isVdOverride() ) {
            xml = new UCAllgemeineVersicherungsdatenXML();
            xml.setCDMVERSION("5.2.0");
        }
        if( xml != null ) {
            UCAllgemeineVersicherungsdatenXML.Versicherter xmlVersicherter = xml.getVersicherter();
            if( xmlVersicherter == null ) {
                xmlVersicherter = new UCAllgemeineVersicherungsdatenXML.Versicherter();
                xml.setVersicherter(xmlVersicherter);
            }

            UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz xmlVersicherungsschutz = xmlVersicherter.getVersicherungsschutz();
            if( xmlVersicherungsschutz == null ) {
                xmlVersicherungsschutz = new UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz();
                xmlVersicherter.setVersicherungsschutz(xmlVersicherungsschutz);
            }
            xmlVersicherungsschutz.setBeginn(data.getStartOfInsurance() != null ? dateFormat.format(data.getStartOfInsurance()) : null);
            xmlVersicherungsschutz.setEnde(data.getEndOfInsurance() != null ? dateFormat.format(data.getEndOfInsurance()) : null);

            UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz.Kostentraeger xmlKostentraeger = xmlVersicherungsschutz.getKostentraeger();
            if( xmlKostentraeger == null ) {
                xmlKostentraeger = new UCAllgemeineVersicherungsdatenXML.Versicherter.Versicherungsschutz.Kostentraeger();
                xmlVersicherungsschutz.setKostentraeger(xmlKostentraeger);
            }
            // A non-numeric insurance id is logged and written as a null element, while the domain
            // field keeps its text.
            BigInteger kostentraegerkennung = null;
            try {
                if( data.getInsuranceId() != null && !data.getInsuranceId().isEmpty() ) {
                    kostentraegerkennung = new BigInteger(data.getInsuranceId());
                }
            } catch( NumberFormatException e ) {
                logger.error("InsuranceId is not a valid number! The value will be ignored.");
            }
            xmlKostentraeger.setKostentraegerkennung(kostentraegerkennung);
            xmlKostentraeger.setKostentraegerlaendercode("D");
            xmlKostentraeger.setName(data.getInsuranceName());

            UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos xmlZusatzinfos = xmlVersicherter.getZusatzinfos();
            if( xmlZusatzinfos == null ) {
                xmlZusatzinfos = new UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos();
                xmlVersicherter.setZusatzinfos(xmlZusatzinfos);
            }

            UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV xmlZusatzinfosGKV = xmlZusatzinfos.getZusatzinfosGKV();
            if( xmlZusatzinfosGKV == null ) {
                xmlZusatzinfosGKV = new UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV();
                xmlZusatzinfos.setZusatzinfosGKV(xmlZusatzinfosGKV);
            }
            // A null insurance type clears the element.
            xmlZusatzinfosGKV.setVersichertenart(data.getInsuranceType() != null ? data.getInsuranceType().getId() : null);

            UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV.ZusatzinfosAbrechnungGKV xmlZusatzinfosAbrechnungGKV = xmlZusatzinfosGKV.getZusatzinfosAbrechnungGKV();
            if( xmlZusatzinfosAbrechnungGKV == null ) {
                xmlZusatzinfosAbrechnungGKV = new UCAllgemeineVersicherungsdatenXML.Versicherter.Zusatzinfos.ZusatzinfosGKV.ZusatzinfosAbrechnungGKV();
                xmlZusatzinfosGKV.setZusatzinfosAbrechnungGKV(xmlZusatzinfosAbrechnungGKV);
            }
            // WOP is filled only when absent, so a value in a reused tree survives. It comes from
            // IK.mapSecondToKind when IK.isValid accepts the insurance id, and falls back to "72"
            // otherwise, including when that mapping returns null.
            if( xmlZusatzinfosAbrechnungGKV.getWOP() == null ) {
                String wop = null;
                if( data.getInsuranceId() != null && IK.isValid(data.getInsuranceId()) ) {
                    wop = new IK(data.getInsuranceId()).mapSecondToKind();
                }
                xmlZusatzinfosAbrechnungGKV.setWOP(wop != null ? wop : "72");
            }
            xmlData.setVd(marshal(xml, UCAllgemeineVersicherungsdatenXML.class));
            xmlData.setVdVersion("5.2.0");
        }
    }

    @Override
    public void writeProtectedData(EHC ehc) {
        XMLData xmlData = ehc.getXmlData();
        VSDMData data = ehc.getData();

        UCGeschuetzteVersichertendatenXML xml = null;
        byte[] gvd = xmlData.getGvd();
        if( gvd != null ) {
            xml = unmarshal(gvd, UCGeschuetzteVersichertendatenXML.class);
        }
        // Same start rule as in writePersonalData; a new document also gets both Selektivvertraege
        // counts set to zero.
        if( xml == null && ( gvd == null || !xmlData.isGvdOverride() ) ) {
            xml = new UCGeschuetzteVersichertendatenXML();
            xml.setCDMVERSION("5.2.0");
            UCGeschuetzteVersichertendatenXML.Selektivvertraege xbSelektivVertraege = new UCGeschuetzteVersichertendatenXML.Selektivvertraege();
            xml.setSelektivvertraege(xbSelektivVertraege);
            xbSelektivVertraege.setAerztlich(BigInteger.ZERO);
            xbSelektivVertraege.setZahnaerztlich(BigInteger.ZERO);
        }
        if( xml != null ) {
            UCGeschuetzteVersichertendatenXML.Zuzahlungsstatus xbStatus = xml.getZuzahlungsstatus();
            if( xbStatus == null ) {
                xbStatus = new UCGeschuetzteVersichertendatenXML.Zuzahlungsstatus();
                xml.setZuzahlungsstatus(xbStatus);
            }
            // A true status writes 1 with the last day of the current year from getValidUntilDate
            // as its validity end; false writes 0 and removes the end date.
            xbStatus.setStatus(data.isZuzahlungsStatus() ? BigInteger.ONE : BigInteger.ZERO);
            xbStatus.setGueltigBis(data.isZuzahlungsStatus() ? getValidUntilDate() : null);

            xmlData.setGvd(marshal(xml, UCGeschuetzteVersichertendatenXML.class));
            xmlData.setGvdVersion("5.2.0");
        }
    }
}
