/*
 * Converts a card's personal-declaration record between the json model
 * (DatensatzPersoenlicheErklaerung) and the version 1.1.0 DPE XML document, in both directions.
 * store takes the record from the card's DPE details and builds a DPEDocument one section at a
 * time through the write helpers. It then marshals the document into the card's XMLDataset,
 * creating that dataset if it is absent. parse is the reverse: it is called by the inherited load
 * after load installs a fresh record, unmarshals the bytes and copies each present section back
 * through the read helpers. Both directions share the address, date and gender converters at the
 * end and rely on the inherited dateFormat, marshal, unmarshal and calendar helpers.
 */
package de.prinotor.puppetry.controller.nfd;

import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.nfd.json.Bevollmaechtigter;
import de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Gender;
import de.prinotor.puppetry.domain.config.card.nfd.json.GewebeOrganspendeerklaerung;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMAdresse;
import de.prinotor.puppetry.domain.config.card.nfd.json.NFDMVersicherterEinwilligung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Patientenverfuegung;
import de.prinotor.puppetry.domain.config.card.nfd.json.Vorsorgevollmacht;
import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Adresse;
import de.dranovia.ws.fa.nfds.common.nfdm_common.v1.Versicherter;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEAdresse;
import de.dranovia.ws.fa.nfds.dpe_document.v1.DPEDocument;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen.DPEGewebeOrganspendeerklaerung;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen.DPEPatientenverfuegung;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen.DPEVersicherter;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen.DPEVersicherterEinwilligung;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen.DPEVorsorgevollmacht;
import de.dranovia.ws.fa.nfds.dpe_document.v1.PersoenlicheErklaerungen.DPEVorsorgevollmacht.DPEVVBevollmaechtigter;

import java.text.ParseException;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * converter from DPE version 1.1.0 to json object and vice versa.
 */
public class DpeConverterV110 extends DpeConverter
{

    /** The Constant LOG. */
    private static final Logger        log = LoggerFactory.getLogger(DpeConverterV110.class);

    /*
     * (non-Javadoc)
     * @see de.prinotor.puppetry.controller.nfd.DpeConverter#getVersion()
     */
    @Override
    protected String getVersion()
    {
        // Used in two places: load stamps this value on the dataset after parsing, and store
        // writes it into each document as its DPE version. store also writes the same literal to
        // the dataset directly.
        return "1.1.0";
    }

    /*
     * (non-Javadoc)
     * @see
     * de.prinotor.puppetry.controller.nfd.DpeConverter#store(de.prinotor.puppetry.domain.config.card.EHC)
     */
    @Override
    public void store(EHC ehc)
    {

        // May be null when the card has no XML yet; in that case a dataset is created just before
        // marshalling, further down.
        XMLDataset data = ehc.getNfdm().getDpeDetails().getXmldata();
        DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung = ehc.getNfdm()
                .getDpeDetails().getData();

        // With no json record, no document is built, and the existing XML bytes and version on the
        // card stay as they were.
        if (datensatzPersoenlicheErklaerung != null)
        {

            // create the main xml document.
            DPEDocument document = new DPEDocument();
            // The document carries the version from getVersion, so it agrees with the version
            // stamped on the dataset at the end of store.
            document.setDPEVersion(getVersion());
            // Every write helper below dereferences this container without checking it, so it must
            // exist before any of them runs.
            document.setPersoenlicheErklaerungen(new PersoenlicheErklaerungen());

            // get date and time from now.
            XMLGregorianCalendar now = toXmlGregorianCalendar(new Date());

            // A fixed identifier is written on each store that builds a document; parse does not
            // read it back.
            document.getPersoenlicheErklaerungen().setIDDPE("1.2.276.0.76.7.9");
            // The last-update date is taken from the instant captured just above.
            document.getPersoenlicheErklaerungen().setDPELetzteAktualisierungDate(now);
            // The time part comes from a second new Date(). Because the argument is a Date, this
            // call binds to an inherited parseDate overload, not to the private String parser of
            // this class.
            document.getPersoenlicheErklaerungen().setDPELetzteAktualisierungTime(parseDate(
                    new Date()));

            // add versicherter
            writeVersicherter(datensatzPersoenlicheErklaerung, document);

            // add versicherterEinwilligung
            writeVersicherterEinwilligung(datensatzPersoenlicheErklaerung, document);

            // add gewebeOrganspende
            writeGewebeOrganspende(datensatzPersoenlicheErklaerung, document);

            // add Vorsorgevollmacht
            writeVorsorgevollmacht(datensatzPersoenlicheErklaerung, document);

            // add Patientenverfügung
            writePatientenverfuegung(datensatzPersoenlicheErklaerung, document);

            // write xml file as byte[] into the data set.
            if (data == null)
            {
                // Created only when the card has no dataset yet. It is attached to the DPE details
                // so that the next load finds the bytes.
                data = new XMLDataset();
                ehc.getNfdm().getDpeDetails().setXmldata(data);
            }
            // The marshalled XML replaces any earlier bytes wholesale. A section that is absent
            // from the record therefore does not survive from older XML.
            data.setRowData(marshal(document, DPEDocument.class));
            // This is the same value that getVersion() returns; both name the schema of the
            // document marshalled above.
            data.setVersion("1.1.0");
        }
    }

    /**
     * Write patientenverfuegung.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param document the document
     */
    private void writePatientenverfuegung(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung, DPEDocument document)
    {
        // A missing Patientenverfuegung leaves the element out of the document. Each write helper
        // follows this rule for its own section.
        if (datensatzPersoenlicheErklaerung.getPatientenverfuegung() != null)
        {
            // The element is created first and then fetched back, so the local reference below is
            // the very instance the document holds.
            document.getPersoenlicheErklaerungen().setDPEPatientenverfuegung(
                    new DPEPatientenverfuegung());
            // All further setters in this helper go through this reference and so land in the
            // document.
            DPEPatientenverfuegung patientenverfuegung = document.getPersoenlicheErklaerungen()
                    .getDPEPatientenverfuegung();

            Patientenverfuegung tmpPatientenverfuegung = datensatzPersoenlicheErklaerung
                    .getPatientenverfuegung();

            // Ablageort
            if (tmpPatientenverfuegung.getAblageort() != null)
            {
                // toDpeAdresse dereferences its argument, so the address wrapper is made only when
                // the record has a storage address.
                patientenverfuegung.setDPEPVAblageort(new DPEAdresse());
                patientenverfuegung.getDPEPVAblageort().setAdresse(
                        toDpeAdresse(tmpPatientenverfuegung.getAblageort()));
            }

            // Beschreibung
            patientenverfuegung.setDPEPVBeschreibung(tmpPatientenverfuegung.getBeschreibung());

            // Letzte Aktualisierung
            if (tmpPatientenverfuegung.getLetzteAktualisierung() != null)
                patientenverfuegung.setDPEPVLetzteAktualisierung(toXmlDate(tmpPatientenverfuegung
                        .getLetzteAktualisierung()));

        }
    }

    /**
     * Write vorsorgevollmacht.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param document the document
     */
    private void writeVorsorgevollmacht(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung, DPEDocument document)
    {
        // Without a Vorsorgevollmacht the element stays absent. Its nested parts below are checked
        // one by one in the same way.
        if (datensatzPersoenlicheErklaerung.getVorsorgevollmacht() != null)
        {
            document.getPersoenlicheErklaerungen().setDPEVorsorgevollmacht(
                    new DPEVorsorgevollmacht());
            // Fetched back from the container so that later setters modify the instance that will
            // be marshalled.
            DPEVorsorgevollmacht vorsorgevollmacht = document.getPersoenlicheErklaerungen()
                    .getDPEVorsorgevollmacht();

            Vorsorgevollmacht tmpVorsorgevollmacht = datensatzPersoenlicheErklaerung
                    .getVorsorgevollmacht();

            // Ablageort
            if (tmpVorsorgevollmacht.getAblageort() != null)
            {
                // The address wrapper is made only when an address exists, because toDpeAdresse
                // does not accept null.
                vorsorgevollmacht.setDPEVVAblageort(new DPEAdresse());
                vorsorgevollmacht.getDPEVVAblageort().setAdresse(
                        toDpeAdresse(tmpVorsorgevollmacht.getAblageort()));
            }

            // Beschreibung
            vorsorgevollmacht.setDPEVVBeschreibung(tmpVorsorgevollmacht.getBeschreibung());

            // Bevollmächtigter
            if (tmpVorsorgevollmacht.getBevollmaechtigter() != null)
            {
                // The authorised person is created only when the record has one. Its contact
                // fields are then copied as they are, including nulls.
                vorsorgevollmacht.setDPEVVBevollmaechtigter(new DPEVVBevollmaechtigter());

                // The person's address is optional and needs its own check for the same reason as
                // the Ablageort.
                if (tmpVorsorgevollmacht.getBevollmaechtigter().getAdresse() != null)
                {
                    vorsorgevollmacht.getDPEVVBevollmaechtigter().setDPEVVAdresseBevollmaechtigter(
                            new DPEAdresse());
                    vorsorgevollmacht
                            .getDPEVVBevollmaechtigter()
                            .getDPEVVAdresseBevollmaechtigter()
                            .setAdresse(
                                    toDpeAdresse(tmpVorsorgevollmacht.getBevollmaechtigter()
                                            .getAdresse()));
                }
                // geteMail maps to the DPE e-mail field; readVorsorgevollmacht maps it back
                // through seteMail.
                vorsorgevollmacht.getDPEVVBevollmaechtigter().setDPEVVEMail(
                        tmpVorsorgevollmacht.getBevollmaechtigter().geteMail());
                vorsorgevollmacht.getDPEVVBevollmaechtigter().setDPEVVFaxnummer(
                        tmpVorsorgevollmacht.getBevollmaechtigter().getFaxnummer());
                vorsorgevollmacht.getDPEVVBevollmaechtigter().setDPEVVNameBevollmaechtigter(
                        tmpVorsorgevollmacht.getBevollmaechtigter().getName());
                vorsorgevollmacht.getDPEVVBevollmaechtigter().setDPEVVTelefonBevollmaechtigter(
                        tmpVorsorgevollmacht.getBevollmaechtigter().getTelefon());
                vorsorgevollmacht.getDPEVVBevollmaechtigter().setDPEVVVornameBevollmaechtigter(
                        tmpVorsorgevollmacht.getBevollmaechtigter().getVorname());

            }

            // Letzte Aktualisierung
            if (tmpVorsorgevollmacht.getLetzteAktualisierung() != null)
                vorsorgevollmacht.setDPEVVLetzteAktualisierung(toXmlDate(tmpVorsorgevollmacht
                        .getLetzteAktualisierung()));

        }
    }

    /**
     * Write versicherter einwilligung.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param document the document
     */
    private void writeVersicherterEinwilligung(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung, DPEDocument document)
    {
        // Consent is written only when the record has it; an absent section is left out of the
        // document.
        if (datensatzPersoenlicheErklaerung.getVersicherterEinwilligung() != null)
        {
            document.getPersoenlicheErklaerungen().setDPEVersicherterEinwilligung(
                    new DPEVersicherterEinwilligung());
            // This reference is the instance held in the document, so the setters below change
            // what gets marshalled.
            DPEVersicherterEinwilligung versicherterEinwilligung = document
                    .getPersoenlicheErklaerungen().getDPEVersicherterEinwilligung();

            NFDMVersicherterEinwilligung tmpVersicherterEinwilligung = datensatzPersoenlicheErklaerung
                    .getVersicherterEinwilligung();

            // Adresse
            if (tmpVersicherterEinwilligung.getAdresse() != null)
            {
                // The record's Adresse maps to the DPE Ablageort element, which holds the same
                // common Adresse type. readVersicherterEinwilligung maps it back the same way.
                versicherterEinwilligung.setDPEVEAblageort(new DPEAdresse());
                versicherterEinwilligung.getDPEVEAblageort().setAdresse(
                        toDpeAdresse(tmpVersicherterEinwilligung.getAdresse()));
            }

            // Hausarzt Nachname/Vorname
            versicherterEinwilligung
                    .setDPEVEArztNachname(tmpVersicherterEinwilligung.getArztNachname());
            // The doctor's surname and first name are copied without null checks, so a missing
            // name becomes a missing element.
            versicherterEinwilligung.setDPEVEArztVorname(tmpVersicherterEinwilligung
                    .getArztVorname());

        }
    }

    /**
     * Write gewebe organspende.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param document the document
     */
    private void writeGewebeOrganspende(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung, DPEDocument document)
    {
        // The organ-donation section follows the same presence rule as the other sections.
        if (datensatzPersoenlicheErklaerung.getGewebeOrganspendeerklaerung() != null)
        {
            document.getPersoenlicheErklaerungen().setDPEGewebeOrganspendeerklaerung(
                    new DPEGewebeOrganspendeerklaerung());
            // The local reference is the instance held in the document.
            DPEGewebeOrganspendeerklaerung gewebeOrganspendeerklaerung = document
                    .getPersoenlicheErklaerungen().getDPEGewebeOrganspendeerklaerung();

            GewebeOrganspendeerklaerung tmpGewebeOrganspendeerklaerung = datensatzPersoenlicheErklaerung
                    .getGewebeOrganspendeerklaerung();

            // Ablageort
            if (tmpGewebeOrganspendeerklaerung.getAblageort() != null)
            {
                // An address wrapper is made only for a non-null Ablageort, as toDpeAdresse
                // requires.
                gewebeOrganspendeerklaerung.setDPEGOAblageort(new DPEAdresse());
                gewebeOrganspendeerklaerung.getDPEGOAblageort().setAdresse(
                        toDpeAdresse(tmpGewebeOrganspendeerklaerung.getAblageort()));
            }

            // Beschreibung
            gewebeOrganspendeerklaerung.setDPEGOBeschreibung(tmpGewebeOrganspendeerklaerung
                    .getBeschreibung());

            // Letzte Aktualisierung
            if (tmpGewebeOrganspendeerklaerung.getLetzteAktualisierung() != null)
            {
                // The date is written only when it is set. On read, toDate turns a missing element
                // back into null.
                gewebeOrganspendeerklaerung
                        .setDPEGOLetzteAktualisierung(toXmlDate(tmpGewebeOrganspendeerklaerung
                                .getLetzteAktualisierung()));
            }

        }
    }

    /**
     * Write versicherter.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param document the document
     */
    private void writeVersicherter(DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung,
            DPEDocument document)
    {
        // Without an insured person, no DPEVersicherter is written. On parse, a missing element
        // then leaves the record's Versicherter unchanged.
        if (datensatzPersoenlicheErklaerung.getVersicherter() != null)
        {
            // Two levels are created: the DPE wrapper, and the common Versicherter type that the
            // wrapper holds.
            document.getPersoenlicheErklaerungen().setDPEVersicherter(new DPEVersicherter());
            document.getPersoenlicheErklaerungen().getDPEVersicherter()
                    .setVersicherter(new Versicherter());
            // The common Versicherter instance receives every field below.
            Versicherter versicherter = document.getPersoenlicheErklaerungen().getDPEVersicherter()
                    .getVersicherter();
            // The json Versicherter shares its simple name with the imported XML type, so it is
            // written fully qualified.
            de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter tmpVersicherter = datensatzPersoenlicheErklaerung
                    .getVersicherter();

            // Geburtsdatum
            if (tmpVersicherter.getGeburtsdatum() != null)
                versicherter.setGeburtsdatum(formatDate(tmpVersicherter.getGeburtsdatum()));

            // Geschlecht
            if (tmpVersicherter.getGeschlecht() != null)
                versicherter.setGeschlecht(tmpVersicherter.getGeschlecht().getValue());

            // Weitere Attribute
            versicherter.setNachname(tmpVersicherter.getNachname());
            versicherter.setNamenszusatz(tmpVersicherter.getNamenszusatz());
            versicherter.setTitel(tmpVersicherter.getTitel());
            // The ID and the name parts are copied as they are, with no null checks.
            versicherter.setVersichertenID(tmpVersicherter.getVersichertenID());
            versicherter.setVorname(tmpVersicherter.getVorname());
            // Geburtsdatum goes through formatDate and Geschlecht through getValue, just above;
            // the other fields need no conversion.
            versicherter.setVorsatzwort(tmpVersicherter.getVorsatzwort());
        }
    }

    /*
     * (non-Javadoc)
     * @see de.prinotor.puppetry.controller.nfd.DpeConverter#parse(byte[], de.prinotor.puppetry.domain.config.card.nfd.json.DatensatzPersoenlicheErklaerung)
     */
    @Override
    public void parse(byte[] data, DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung)
    {

        // Unmarshal XML to DPE document object
        DPEDocument dpeDocument = unmarshal(data, DPEDocument.class);

        // If unmarshal yields no document, the record is left exactly as it was passed in.
        if (dpeDocument != null)
        {

            // When no record is supplied, a new one with the fixed id "identifier" is built here
            // before any fields are filled.
            if (datensatzPersoenlicheErklaerung == null)
            {

                // INFO: check the idDpe
                datensatzPersoenlicheErklaerung = new DatensatzPersoenlicheErklaerung();
                datensatzPersoenlicheErklaerung.setId("identifier");

            }

            // Only if "PersoenlicheErklaerungen" is set...
            if (dpeDocument.isSetPersoenlicheErklaerungen())
            {
                // Update date
                datensatzPersoenlicheErklaerung.setLetzteAktualisierungTime(fromXmlCalendar(dpeDocument
                        .getPersoenlicheErklaerungen().getDPELetzteAktualisierungTime()));
                // The last-update date and time are kept as two separate values, matching the two
                // DPE elements that store writes.
                datensatzPersoenlicheErklaerung.setLetzteAktualisierungDate(fromXmlCalendar(dpeDocument
                        .getPersoenlicheErklaerungen().getDPELetzteAktualisierungDate()));

                // Read versicherter
                readVersicherter(datensatzPersoenlicheErklaerung, dpeDocument
                        .getPersoenlicheErklaerungen().getDPEVersicherter());

                // Read „VersicherterEinwilligung“
                readVersicherterEinwilligung(datensatzPersoenlicheErklaerung, dpeDocument
                        .getPersoenlicheErklaerungen().getDPEVersicherterEinwilligung());

                // Read gewebeOrganspendeerklaerung
                readGewebeOrganspende(datensatzPersoenlicheErklaerung, dpeDocument
                        .getPersoenlicheErklaerungen().getDPEGewebeOrganspendeerklaerung());

                // Read Vorsorgevollmacht
                readVorsorgevollmacht(datensatzPersoenlicheErklaerung, dpeDocument
                        .getPersoenlicheErklaerungen().getDPEVorsorgevollmacht());

                // Read Patientenverfügung
                readPatientenverfuegung(datensatzPersoenlicheErklaerung, dpeDocument
                        .getPersoenlicheErklaerungen().getDPEPatientenverfuegung());

            }

        }
    }

    /**
     * Read patientenverfuegung.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param tmpPatientenverfuegung the tmp patientenverfuegung
     */
    private void readPatientenverfuegung(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung,
            DPEPatientenverfuegung tmpPatientenverfuegung)
    {
        // A present section replaces any earlier Patientenverfuegung on the record with a new
        // object. An absent section leaves the old value in place.
        if (tmpPatientenverfuegung != null)
        {
            datensatzPersoenlicheErklaerung.setPatientenverfuegung(new Patientenverfuegung());
            // Fetched back from the record so that the setters below change the object the record
            // holds.
            Patientenverfuegung patientenverfuegung = datensatzPersoenlicheErklaerung
                    .getPatientenverfuegung();

            // Ablageort
            if (tmpPatientenverfuegung.isSetDPEPVAblageort())
                patientenverfuegung.setAblageort(toNfdmAdresse(tmpPatientenverfuegung
                        .getDPEPVAblageort().getAdresse()));

            // Beschreibung
            patientenverfuegung.setBeschreibung(tmpPatientenverfuegung.getDPEPVBeschreibung());

            // Letzte Aktualisierung
            patientenverfuegung.setLetzteAktualisierung(toDate(tmpPatientenverfuegung
                    .getDPEPVLetzteAktualisierung()));

        }
    }

    /**
     * Read vorsorgevollmacht.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param tmpVorsorgevollmacht the tmp vorsorgevollmacht
     */
    private void readVorsorgevollmacht(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung,
            DPEVorsorgevollmacht tmpVorsorgevollmacht)
    {

        // The same replace-or-keep rule applies as in readPatientenverfuegung.
        if (tmpVorsorgevollmacht != null)
        {
            datensatzPersoenlicheErklaerung.setVorsorgevollmacht(new Vorsorgevollmacht());
            // The Ablageort is converted only when the XML marks it as set; a missing date becomes
            // null through toDate.
            Vorsorgevollmacht vorsorgevollmacht = datensatzPersoenlicheErklaerung
                    .getVorsorgevollmacht();

            // Ablageort
            if (tmpVorsorgevollmacht.isSetDPEVVAblageort())
                vorsorgevollmacht.setAblageort(toNfdmAdresse(tmpVorsorgevollmacht.getDPEVVAblageort()
                        .getAdresse()));

            // Beschreibung
            vorsorgevollmacht.setBeschreibung(tmpVorsorgevollmacht.getDPEVVBeschreibung());

            // Letzte Aktualisierung
            vorsorgevollmacht.setLetzteAktualisierung(toDate(tmpVorsorgevollmacht
                    .getDPEVVLetzteAktualisierung()));

            // Bevollmächtigter
            if (tmpVorsorgevollmacht.isSetDPEVVBevollmaechtigter())
            {
                // The authorised person is rebuilt from scratch whenever the XML sets one. Its
                // contact fields are copied even when they are null.
                vorsorgevollmacht.setBevollmaechtigter(new Bevollmaechtigter());

                // Adresse
                if (tmpVorsorgevollmacht.getDPEVVBevollmaechtigter()
                        .isSetDPEVVAdresseBevollmaechtigter())
                    vorsorgevollmacht.getBevollmaechtigter().setAdresse(
                            toNfdmAdresse(tmpVorsorgevollmacht.getDPEVVBevollmaechtigter()
                                    .getDPEVVAdresseBevollmaechtigter().getAdresse()));

                // EMail
                vorsorgevollmacht.getBevollmaechtigter().seteMail(
                        tmpVorsorgevollmacht.getDPEVVBevollmaechtigter().getDPEVVEMail());

                // Faxnummer
                vorsorgevollmacht.getBevollmaechtigter().setFaxnummer(
                        tmpVorsorgevollmacht.getDPEVVBevollmaechtigter().getDPEVVFaxnummer());

                // Name
                vorsorgevollmacht.getBevollmaechtigter().setName(
                        tmpVorsorgevollmacht.getDPEVVBevollmaechtigter()
                                .getDPEVVNameBevollmaechtigter());

                // Telefon
                vorsorgevollmacht.getBevollmaechtigter().setTelefon(
                        tmpVorsorgevollmacht.getDPEVVBevollmaechtigter()
                                .getDPEVVTelefonBevollmaechtigter());

                // Vorname
                vorsorgevollmacht.getBevollmaechtigter().setVorname(
                        tmpVorsorgevollmacht.getDPEVVBevollmaechtigter()
                                .getDPEVVVornameBevollmaechtigter());
            }
        }
    }

    /**
     * Read gewebe organspeden.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param tmpGewebeOrganspendeerklaerung the tmp gewebe organspendeerklaerung
     */
    private void readGewebeOrganspende(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung,
            DPEGewebeOrganspendeerklaerung tmpGewebeOrganspendeerklaerung)
    {

        // The same presence rule applies here. Each present section yields a new
        // GewebeOrganspendeerklaerung, so values from an earlier parse are not merged in.
        if (tmpGewebeOrganspendeerklaerung != null)
        {
            datensatzPersoenlicheErklaerung
                    .setGewebeOrganspendeerklaerung(new GewebeOrganspendeerklaerung());
            // This reference is the object now held by the record.
            GewebeOrganspendeerklaerung gewebeOrganspendeerklaerung = datensatzPersoenlicheErklaerung
                    .getGewebeOrganspendeerklaerung();

            // Ablageort
            if (tmpGewebeOrganspendeerklaerung.isSetDPEGOAblageort())
                gewebeOrganspendeerklaerung.setAblageort(toNfdmAdresse(tmpGewebeOrganspendeerklaerung
                        .getDPEGOAblageort().getAdresse()));

            // Beschreibung
            gewebeOrganspendeerklaerung.setBeschreibung(tmpGewebeOrganspendeerklaerung
                    .getDPEGOBeschreibung());

            // Letzte Aktualisierung
            gewebeOrganspendeerklaerung.setLetzteAktualisierung(toDate(tmpGewebeOrganspendeerklaerung
                    .getDPEGOLetzteAktualisierung()));

        }
    }

    /**
     * Read versicherter einwilligung.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param tmpVersicherterEinwilligung the tmp versicherter einwilligung
     */
    private void readVersicherterEinwilligung(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung,
            DPEVersicherterEinwilligung tmpVersicherterEinwilligung)
    {

        // The consent section is read only when present. Its DPE Ablageort becomes the record's
        // Adresse, mirroring writeVersicherterEinwilligung.
        if (tmpVersicherterEinwilligung != null)
        {
            datensatzPersoenlicheErklaerung
                    .setVersicherterEinwilligung(new NFDMVersicherterEinwilligung());
            // The setters below fill the object that was just placed on the record.
            NFDMVersicherterEinwilligung versicherterEinwilligung = datensatzPersoenlicheErklaerung
                    .getVersicherterEinwilligung();

            // Adresse
            if (tmpVersicherterEinwilligung.isSetDPEVEAblageort())
                versicherterEinwilligung.setAdresse(toNfdmAdresse(tmpVersicherterEinwilligung
                        .getDPEVEAblageort().getAdresse()));

            // Hausarzt Nachname/Vorname
            versicherterEinwilligung.setArztNachname(tmpVersicherterEinwilligung
                    .getDPEVEArztNachname());
            // The doctor's first name is copied as it is, with no conversion.
            versicherterEinwilligung
                    .setArztVorname(tmpVersicherterEinwilligung.getDPEVEArztVorname());

        }
    }

    /**
     * Read versicherter.
     *
     * @param datensatzPersoenlicheErklaerung the datensatz persoenliche erklaerung
     * @param tmpVersicherter the tmp versicherter
     */
    private void readVersicherter(
            DatensatzPersoenlicheErklaerung datensatzPersoenlicheErklaerung,
            DPEVersicherter tmpVersicherter)
    {

        // Only if "Versicherter" element is set...
        if (tmpVersicherter != null && tmpVersicherter.isSetVersicherter())
        {

            // Create versicherter json element
            datensatzPersoenlicheErklaerung
                    .setVersicherter(new de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter());
            // The birth date text is read with parseDate, which uses the inherited dateFormat that
            // formatDate uses on store, so a stored date reads back the same; empty or unreadable
            // text becomes null. The gender code goes through toGender, so an unknown or missing
            // code arrives as Gender.EMPTY rather than null.
            de.prinotor.puppetry.domain.config.card.nfd.json.Versicherter versicherter = datensatzPersoenlicheErklaerung
                    .getVersicherter();

            // NFD geburtsdaten
            versicherter.setGeburtsdatum(parseDate(tmpVersicherter.getVersicherter()
                    .getGeburtsdatum()));

            // NFD geschlecht
            versicherter.setGeschlecht(toGender(tmpVersicherter.getVersicherter().getGeschlecht()));

            // Weitere Attribute
            versicherter.setNachname(tmpVersicherter.getVersicherter().getNachname());
            versicherter.setTitel(tmpVersicherter.getVersicherter().getTitel());
            // The insurance ID is copied unchanged as text.
            versicherter.setVersichertenID(tmpVersicherter.getVersicherter().getVersichertenID());
            versicherter.setVorname(tmpVersicherter.getVersicherter().getVorname());
            versicherter.setVorsatzwort(tmpVersicherter.getVersicherter().getVorsatzwort());
            // The name suffix is copied last; the order of these plain setters does not matter.
            versicherter.setNamenszusatz(tmpVersicherter.getVersicherter().getNamenszusatz());

        }
    }

    /**
     * To NFDM Adresse.
     *
     * @param xmlAdresse the xml adresse
     * @return the NFDM adresse
     */
    private NFDMAdresse toNfdmAdresse(Adresse xmlAdresse)
    {
        // This converter accepts null, unlike toDpeAdresse: a missing inner XML address yields
        // null on the record.
        if (xmlAdresse != null)
        {
            // All six fields are copied one to one; toDpeAdresse does the same in reverse.
            NFDMAdresse result = new NFDMAdresse();
            result.setAnschriftenzusatz(xmlAdresse.getAnschriftenzusatz());
            result.setHausnummer(xmlAdresse.getHausnummer());
            result.setOrt(xmlAdresse.getOrt());
            result.setPostleitzahl(xmlAdresse.getPostleitzahl());
            result.setStrasse(xmlAdresse.getStrasse());
            result.setWohnsitzlaendercode(xmlAdresse.getWohnsitzlaendercode());
            return result;
        }
        return null;
    }

    /**
     * To XML Date.
     *
     * @param date the date
     * @return the XML gregorian calendar
     */
    private XMLGregorianCalendar toXmlDate(Date date)
    {
        // The null check here means toXmlGregorianCalendar is never handed null by this method.
        if (date == null)
            return null;
        // The full instant is passed on; no time fields are cleared, so the XML value keeps its
        // time of day.
        return toXmlGregorianCalendar(date);
    }

    /**
     * To date.
     *
     * @param calendar the calendar
     * @return the date
     */
    private Date toDate(XMLGregorianCalendar calendar)
    {
        // null stays null. Otherwise the instant is taken from the calendar's GregorianCalendar
        // form.
        return calendar != null ? calendar.toGregorianCalendar().getTime() : null;
    }

    /**
     * To DPE Adresse.
     *
     * @param nfdmAdresse the nfdm adresse
     * @return the adresse
     */
    private Adresse toDpeAdresse(NFDMAdresse nfdmAdresse)
    {
        // Precondition: nfdmAdresse must not be null. Each write helper checks this before
        // calling.
        Adresse result = new Adresse();
        result.setAnschriftenzusatz(nfdmAdresse.getAnschriftenzusatz());
        result.setHausnummer(nfdmAdresse.getHausnummer());
        result.setOrt(nfdmAdresse.getOrt());
        result.setPostleitzahl(nfdmAdresse.getPostleitzahl());
        result.setStrasse(nfdmAdresse.getStrasse());
        result.setWohnsitzlaendercode(nfdmAdresse.getWohnsitzlaendercode());
        // A new Adresse is built on each call, so two DPE elements never share one address
        // instance.
        return result;
    }

    /**
     * Format date to string.
     *
     * @param date the date
     * @return the string
     */
    private String formatDate(Date date)
    {
        // Uses the inherited dateFormat, the same one parseDate reads with, so birth dates written
        // by store parse back on load.
        return date != null ? dateFormat.format(date) : null;
    }

    /**
     * Parses the date.
     *
     * @param date the date
     * @return the date
     */
    private Date parseDate(String date)
    {
        try
        {
            // Null and empty text both skip parsing and give null; only non-empty text reaches
            // dateFormat.
            return date != null && !date.isEmpty() ? dateFormat.parse(date) : null;
        }
        catch (ParseException e)
        {
            // An unreadable date is logged with its cause and turned into null, so one bad birth
            // date does not abort the whole parse.
            log.error("Unable to parse date from XML. Reason: " + e.getMessage(), e);
        }
        // Reached only when parsing threw.
        return null;
    }

    /**
     * To gender value.
     *
     * @param geschlecht the geschlecht
     * @return the gender
     */
    private Gender toGender(String geschlecht)
    {
        // Linear search over all Gender constants, comparing each constant's value text with the
        // code from the XML.
        for (Gender g : Gender.values())
        {
            if (g.getValue().equals(geschlecht))
            {
                // The first constant whose value equals the code is returned.
                return g;
            }
        }
        // When nothing matches, including a null code, the result is Gender.EMPTY. store writes
        // any Gender back through getValue, so a known code round-trips.
        return Gender.EMPTY;
    }

}
