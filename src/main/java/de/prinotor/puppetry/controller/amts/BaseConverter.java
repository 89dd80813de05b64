/*
 * Converts a card's AMTS medication plan between its JSON object and the raw bytes of its XML
 * dataset, one subclass per version. store only hands the card to fillDataset. load checks for
 * dataset bytes, creates a plan object if needed, lets loadFromBytes fill it and then stamps the
 * subclass's version onto the dataset.
 */
package de.prinotor.puppetry.controller.amts;

import de.prinotor.puppetry.controller.AbstractXmlConverter;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.XMLDataset;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.amts.json.MP;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version specific handler of the AMTS medication plan: writes the JSON plan of a card into its
 * XML dataset and reads the dataset back into the plan.
 */
public abstract class BaseConverter extends AbstractXmlConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseConverter.class);

	/**
	 * The version string load stamps onto the dataset after reading its bytes.
	 */
	protected abstract String getVersion();

	/**
	 * Writes the card's JSON plan as XML into its AMTS dataset.
	 */
	public abstract void fillDataset(EHC ehc);

	/**
	 * Reads the XML plan into the given JSON plan.
	 */
	public abstract void loadFromBytes(byte[] bytes, MP mp);

	public void store(EHC ehc) {
		fillDataset(ehc);
	}

	/**
	 * Reads the card's AMTS dataset into its JSON plan, which is created when the card has none.
	 * Without raw bytes the plan and the version stay as they are.
	 */
	public void load(EHC ehc) {
		// The card must have an AMTS object; only the dataset and its bytes are checked for null.
		AMTS amts = ehc.getAmts();
		XMLDataset xmldata = amts.getXmldata();
		if (xmldata != null && xmldata.getRowData() != null) {
			if (amts.getData() == null) {
				amts.setData(new MP());
			}
			loadFromBytes(xmldata.getRowData(), amts.getData());
			// This runs after loadFromBytes, so a read that throws leaves the dataset's version
			// unchanged.
			xmldata.setVersion(getVersion());
		}
	}

	/**
	 * Null for null, empty or unreadable text.
	 */
	protected Date parseDate(String date) {
		try {
			// dateFormat comes from AbstractXmlConverter. A ParseException is logged with its
			// stack trace instead of being thrown.
			return date != null && !date.isEmpty() ? dateFormat.parse(date) : null;
		} catch (ParseException e) {
			LOGGER.error("Unable to parse date from XML. Reason: " + e.getMessage(), e);
			return null;
		}
	}
}
