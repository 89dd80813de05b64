/*
 * Converts between a card and its reference string for JAXB. When it is built with no data source,
 * as happens when JAXB creates the adapter through the no-argument constructor, it reads every
 * reference as null and writes each card as its own id. With a data source, both directions go
 * through that source's lookups.
 */
package de.prinotor.puppetry.domain.helper.datasource;

import de.prinotor.puppetry.domain.config.card.Card;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a card as its id and reads the id back as the card the data source holds, so that test
 * cases refer to the cards of the loaded test data.
 */
public class CardDataSourceAdapter extends XmlAdapter<String, Card> {

	private final DataSource<String, Card> dataSource;

	public CardDataSourceAdapter() {
		this(null);
	}

	public CardDataSourceAdapter(DataSource<String, Card> dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Card unmarshal(String ref) {
		if (dataSource == null) {
			return null;
		}
		return dataSource.getByRef(ref).orElse(null);
	}

	@Override
	public String marshal(Card object) {
		if (object == null) {
			return null;
		}
		return dataSource != null ? dataSource.getRef(object).orElse(null) : object.getId();
	}
}
