/*
 * Gives subclasses helpers that turn java.util.Date into XMLGregorianCalendar and back, alongside
 * the marshalling inherited from XmlMarshaller. toXmlGregorianCalendar does the base conversion,
 * parseDate narrows its result to a time of day, and fromXmlCalendar converts back.
 */
package de.prinotor.puppetry.controller;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the converters between the JSON card data and the card documents: marshalling from
 * XmlMarshaller plus the conversions of dates to and from XML calendars. The XML calendars carry
 * no time zone and no milliseconds, so they are written and read in the JVM default zone.
 */
public abstract class AbstractXmlConverter extends XmlMarshaller {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractXmlConverter.class);

	/**
	 * Date and time of the given date; null for null or when no DatatypeFactory is available.
	 */
	protected XMLGregorianCalendar toXmlGregorianCalendar(Date date) {
		if (date == null) {
			return null;
		}
		try {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			// A new DatatypeFactory is obtained on each call. If none can be configured, the error
			// is logged and null is returned, which callers cannot tell apart from a null date.
			XMLGregorianCalendar xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
			// Clearing the zone leaves a local date-time, so 10:15 in the default zone is written
			// as 10:15 with no offset.
			xmlCalendar.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
			xmlCalendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
			return xmlCalendar;
		} catch (DatatypeConfigurationException e) {
			LOGGER.error("Unable to convert date to XML. Reason: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The time of day of the given date (an xs:time value); null for null.
	 */
	protected XMLGregorianCalendar parseDate(Date date) {
		XMLGregorianCalendar xmlCalendar = toXmlGregorianCalendar(date);
		if (xmlCalendar != null) {
			// The date part is cleared on the same calendar, so only hour, minute and second
			// remain.
			xmlCalendar.setYear(DatatypeConstants.FIELD_UNDEFINED);
			xmlCalendar.setMonth(DatatypeConstants.FIELD_UNDEFINED);
			xmlCalendar.setDay(DatatypeConstants.FIELD_UNDEFINED);
		}
		return xmlCalendar;
	}

	/**
	 * Null for null; undefined fields of the calendar take the defaults of GregorianCalendar.
	 */
	protected Date fromXmlCalendar(XMLGregorianCalendar calendar) {
		return calendar != null ? calendar.toGregorianCalendar().getTime() : null;
	}
}
