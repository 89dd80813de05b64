package de.prinotor.puppetry.controller.nfd;

import de.prinotor.puppetry.controller.AbstractXmlConverter;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.nfd.json.Notfalldaten;

import java.text.ParseException;
import java.util.Date;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for NFD.
 */
public abstract class NfdConverter extends AbstractXmlConverter
{

    private static final Logger LOGGER = LoggerFactory.getLogger(NfdConverter.class);

    /**
     * Gets the version.
     *
     * @return the version
     */
    protected abstract String getVersion();

    /**
     * Writes the json data as binary data (xml).
     *
     * @param ehc the ehc
     */
    public abstract void store(EHC ehc);

    /**
     * Parses binary data (xml) to json objects.
     *
     * @param data the data
     * @param notfalldaten the notfalldaten
     */
    public abstract void parse(byte[] data,
            Notfalldaten notfalldaten);

    /**
     * Loads a card and initializes (sic!) the card.
     *
     * @param ehc the ehc
     */
    public void load(EHC ehc)
    {

        // The NFD dataset on the card; its raw bytes feed the parse below, and only its version is
        // changed.
        XMLDataset data = ehc.getNfdm().getNfdDetails().getXmldata();

        // Without raw bytes the current data and version stay untouched. Otherwise a fresh
        // Notfalldaten is set before parse fills it, and the version is set only once parse
        // returns.
        byte[] rawData = data.getRowData();
        if (rawData != null)
        {
            // HINWEIS: Should we initialize the data elements itself?
            ehc.getNfdm().getNfdDetails().setData(new Notfalldaten());

            // read xml file and write the data to the json structure file
            parse(rawData, ehc.getNfdm().getNfdDetails().getData());

            // Set the correct schema version
            data.setVersion(getVersion());
        }

    }

    /**
     * The day of the given date (an xs:date value); null for null.
     *
     * @param date the date
     * @return the XML date
     */
    protected XMLGregorianCalendar toXmlDate(Date date)
    {
        XMLGregorianCalendar xmlCalendar = toXmlGregorianCalendar(date);
        if (xmlCalendar != null)
        {
            xmlCalendar.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED,
                    DatatypeConstants.FIELD_UNDEFINED);
        }
        return xmlCalendar;
    }

    /**
     * The time of day of the given date (an xs:time value); null for null.
     *
     * @param date the date
     * @return the XML time
     */
    protected XMLGregorianCalendar toXmlTime(Date date)
    {
        return parseDate(date);
    }

    /**
     * To date; null for null.
     *
     * @param calendar the calendar
     * @return the date
     */
    protected Date toDate(XMLGregorianCalendar calendar)
    {
        return fromXmlCalendar(calendar);
    }

    /**
     * Parses a date written with dateFormat; null for null, empty or unreadable text.
     *
     * @param date the date text
     * @return the date
     */
    protected Date parseDate(String date)
    {
        try
        {
            return date != null && !date.isEmpty() ? dateFormat.parse(date) : null;
        }
        catch (ParseException e)
        {
            LOGGER.error("Unable to parse date from XML. Reason: " + e.getMessage(), e);
            return null;
        }
    }
}
