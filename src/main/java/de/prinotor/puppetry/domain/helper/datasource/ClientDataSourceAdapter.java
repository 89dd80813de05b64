/*
 * Converts between a client and its reference string during XML binding. Without a data source,
 * unmarshal yields null for every reference and marshal falls back to the client's own id. A data
 * source passed to the other constructor resolves both directions, and any unknown entry becomes
 * null.
 */
package de.prinotor.puppetry.domain.helper.datasource;

import de.prinotor.puppetry.domain.config.Client;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a client as its id and reads the id back as the client the data source holds, so that test
 * cases refer to the clients of the loaded test data.
 */
public class ClientDataSourceAdapter extends XmlAdapter<String, Client> {

	private final DataSource<String, Client> dataSource;

	public ClientDataSourceAdapter() {
		this(null);
	}

	public ClientDataSourceAdapter(DataSource<String, Client> dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public Client unmarshal(String ref) {
		if (dataSource == null) {
			return null;
		}
		return dataSource.getByRef(ref).orElse(null);
	}

	@Override
	public String marshal(Client object) {
		if (object == null) {
			return null;
		}
		return dataSource != null ? dataSource.getRef(object).orElse(null) : object.getId();
	}
}
