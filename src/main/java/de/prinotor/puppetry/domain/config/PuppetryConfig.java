/*
 * Defines the simulator configuration as abstract accessors and builds the two resolver lookups on
 * top of them, so a subclass only supplies the lists and settings. getCardById and getClientSystem
 * call the list getters on every lookup and scan the results linearly. They therefore see whatever
 * the subclass's lists hold at that moment, including cards and client systems added or removed
 * through the add and remove methods.
 */
package de.prinotor.puppetry.domain.config;

import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.testcase.TestCases;

import java.util.List;

/**
 * The whole configuration of the simulator as the program sees it: connector settings, key
 * material, the clients, client systems and cards of all loaded test data, the test cases and the
 * versions of the shipped data. How the parts are stored is left to the subclass.
 */
public abstract class PuppetryConfig implements CardResolver, ClientSystemResolver {

	public abstract Connector getConnectorConfig();

	public abstract AuthenticationStore getAuthenticationStore();

	public abstract TBAuthConfiguration getTbAuthConfiguration();

	public abstract List<TestCases> getTestCasesList();

	public abstract List<Client> getClients();

	public abstract boolean addClient(Client client);

	public abstract boolean removeClient(Client client);

	public abstract List<ClientSystem> getClientSystems();

	public abstract boolean addClientSystem(ClientSystem clientSystem);

	public abstract boolean removeClientSystem(ClientSystem clientSystem);

	public abstract List<EHC> getEhcs();

	public abstract boolean addEhc(EHC ehc);

	public abstract boolean removeEhc(EHC ehc);

	public abstract List<SMCB> getSmcbs();

	public abstract boolean addSmcb(SMCB smcb);

	public abstract boolean removeSmcb(SMCB smcb);

	/** the content version of the base test data */
	public abstract String getContentVersion();

	public abstract String getTestSetVersion();

	public abstract String getBasedOnSpec();

	public abstract String getNfdmTestDataVersion();

	public abstract String getNfdmTestSetVersion();

	public abstract String getNfdmSpecificationVersion();

	public abstract String getAmtsTestDataVersion();

	public abstract String getAmtsTestSetVersion();

	public abstract String getAmtsSpecificationVersion();

	public abstract String getVsdmTestDataVersion();

	public abstract String getVsdmTestSetVersion();

	public abstract String getVsdmSpecificationVersion();

	public abstract String getKomleTestDataVersion();

	public abstract String getKomleTestSetVersion();

	public abstract String getKomleSpecificationVersion();

	public abstract String getQesTestDataVersion();

	public abstract String getQesTestSetVersion();

	public abstract String getQesSpecificationVersion();

	/**
	 * The EHC or else the SMC-B with the id; null if there is none.
	 */
	@Override
	public Card getCardById(String id) {
		// EHCs are searched before SMC-Bs, so if an EHC and an SMC-B share an id, the EHC is
		// returned; within each list the first match in list order wins. Only the EHC and SMC-B
		// lists are searched, so other cards are not found here.
		for (EHC ehc : getEhcs()) {
			if (ehc.getId().equals(id)) {
				return ehc;
			}
		}
		for (SMCB smcb : getSmcbs()) {
			if (smcb.getId().equals(id)) {
				return smcb;
			}
		}
		return null;
	}

	/**
	 * The client system the client names by its client system id; null if there is none.
	 */
	@Override
	public ClientSystem getClientSystem(Client client) {
		for (ClientSystem clientSystem : getClientSystems()) {
			// The null check skips client systems without an id, so a client whose client system
			// id is null never matches, because equals is called on the system's id. If ids are
			// duplicated, the first client system in list order is returned.
			if (clientSystem.getClientSystemId() != null && clientSystem.getClientSystemId().equals(client.getClientSystemId())) {
				return clientSystem;
			}
		}
		return null;
	}
}
