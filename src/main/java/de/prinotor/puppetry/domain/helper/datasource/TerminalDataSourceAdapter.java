/*
 * Converts between a terminal and its reference string for JAXB. When no data source was given,
 * unmarshalling returns null and marshalling writes the terminal's id. Otherwise the data source
 * resolves each direction, and an unmatched entry becomes null.
 */
package de.prinotor.puppetry.domain.helper.datasource;

import de.prinotor.puppetry.domain.config.Terminal;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a terminal as its id and reads the id back as the terminal the data source holds, so that test
 * cases refer to the terminals of the loaded test data.
 */
public class TerminalDataSourceAdapter extends XmlAdapter<String, Terminal> {

	private final DataSource<String, Terminal> dataSource;

	public TerminalDataSourceAdapter() {
		this(null);
	}

	public TerminalDataSourceAdapter(DataSource<String, Terminal> dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Terminal unmarshal(String ref) {
		if (dataSource == null) {
			return null;
		}
		return dataSource.getByRef(ref).orElse(null);
	}

	@Override
	public String marshal(Terminal object) {
		// A null terminal is returned as null before any lookup, so the attribute is left out.
		if (object == null) {
			return null;
		}
		return dataSource != null ? dataSource.getRef(object).orElse(null) : object.getId();
	}
}
