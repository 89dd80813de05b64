/*
 * Implements the PuppetryConfig accessors on top of the separate parts. Connector and
 * authentication store come from the main config. Clients, client systems and cards are gathered
 * from every loaded test data. Versions are looked up in a map keyed by the environment key or an
 * application's name. The constructor keeps the very lists and maps it is given, and the add and
 * remove methods change those objects, so changes show up in what the caller passed in. Reads
 * return unmodifiable snapshots.
 */
package de.prinotor.puppetry.controller.config;

import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.controller.VersionInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.AuthenticationStore;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.MainConfig;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;
import de.prinotor.puppetry.domain.config.TestData;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.testcase.TestCases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The configuration as it is stored in several files: the main config, the base environment
 * (shipped test data), the environment of the licence's folder, the test data of the other folders
 * and of the applications, the test cases and the TB-Auth configuration.
 * <p>
 * Lists are read across all loaded test data. New clients and client systems go into the
 * environment of the licence's folder, new cards into the test data of their application (or the
 * environment, if they have none).
 * </p>
 */
public class SplitPuppetryConfig extends PuppetryConfig {

	private final MainConfig mainConfigFile;
	private final TestData environmentRef;
	private final TestData environmentData;
	/**
	 * Must be mutable, because testDataFor appends the test data it creates for a new application.
	 */
	private final List<TestData> testData;
	private final Map<Application, TestCases> testCasesMap;
	private final List<TestCases> sharedTestCases;
	/**
	 * Must be mutable, because testDataFor stores a new entry for an application that has none.
	 */
	private final Map<Application, TestData> applicationTestDataMap;
	/**
	 * Keyed by ConfigurationManager.ENVIRONMENT_KEY for the environment-wide versions and by
	 * Application.name() for each application.
	 */
	private final Map<String, VersionInfo> versionInfoMap;
	private final TBAuthConfiguration tbAuthConfiguration;

	public SplitPuppetryConfig(MainConfig mainConfigFile, TestData environmentRef, TestData environmentData,
			List<TestData> testData, Map<Application, TestCases> testCasesMap, List<TestCases> sharedTestCases,
			Map<Application, TestData> applicationTestDataMap, Map<String, VersionInfo> versionInfoMap,
			TBAuthConfiguration tbAuthConfiguration) {
		this.mainConfigFile = mainConfigFile;
		this.environmentRef = environmentRef;
		this.environmentData = environmentData;
		this.testData = testData;
		this.testCasesMap = testCasesMap;
		this.sharedTestCases = sharedTestCases;
		this.applicationTestDataMap = applicationTestDataMap;
		this.versionInfoMap = versionInfoMap;
		this.tbAuthConfiguration = tbAuthConfiguration;
	}

	public MainConfig getMainConfigFile() {
		return mainConfigFile;
	}

	/** the base environment (the shipped test data) */
	public TestData getEnvironmentRef() {
		return environmentRef;
	}

	/** the environment of the licence's folder; the same object as the base if that is the folder */
	public TestData getEnvironmentData() {
		return environmentData;
	}

	/** the test data of the other folders and of the applications */
	public List<TestData> getTestData() {
		return testData;
	}

	public Map<Application, TestCases> getTestCasesMap() {
		return testCasesMap;
	}

	public List<TestCases> getSharedTestCases() {
		return sharedTestCases;
	}

	public Map<Application, TestData> getApplicationTestDataMap() {
		return applicationTestDataMap;
	}

	@Override
	public TBAuthConfiguration getTbAuthConfiguration() {
		return tbAuthConfiguration;
	}

	@Override
	public Connector getConnectorConfig() {
		// Delegates on every call, so a change in the main config is seen at once. The main config
		// must not be null.
		return mainConfigFile.getConnectorConfig();
	}

	@Override
	public AuthenticationStore getAuthenticationStore() {
		return mainConfigFile.getAuthenticationStore();
	}

	@Override
	public List<TestCases> getTestCasesList() {
		// Per-application test cases come first, in the map's iteration order, then the shared
		// ones. The result is a copy, so later changes to the map or list do not show in it.
		List<TestCases> list = new ArrayList<>(testCasesMap.values());
		list.addAll(sharedTestCases);
		return Collections.unmodifiableList(list);
	}

	/**
	 * Every loaded test data once: base, the licence's environment, then the others.
	 */
	private List<TestData> allTestData() {
		List<TestData> all = new ArrayList<>();
		all.add(environmentRef);
		// Compared by identity. When both environments are the same object, as after the version 4
		// migration, it is listed once; two distinct but equal objects would both be listed.
		if (environmentData != environmentRef) {
			all.add(environmentData);
		}
		all.addAll(testData);
		return all;
	}

	private <T> List<T> collect(Function<TestData, List<T>> list) {
		List<T> result = new ArrayList<>();
		// Joins the chosen list of each test data in allTestData order, e.g. the base's clients
		// first, then the licence environment's, then the others'.
		allTestData().forEach(data -> result.addAll(list.apply(data)));
		return Collections.unmodifiableList(result);
	}

	private <T> boolean remove(Function<TestData, List<T>> list, T object) {
		for (TestData data : allTestData()) {
			// List.remove uses equals and drops only the first match, in the first test data that
			// holds it. An object held in two test data stays in the later one.
			if (list.apply(data).remove(object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The test data a new card of the application goes into; created for an application that has
	 * none yet.
	 */
	private TestData testDataFor(Application application) {
		// Cards without an application go into the licence's environment, like clients and client
		// systems.
		if (application == null) {
			return environmentData;
		}
		// The first card of an application creates its test data and appends it to testData, so
		// collect and remove see it. Later cards of that application reuse the mapped object.
		return applicationTestDataMap.computeIfAbsent(application, key -> {
			TestData data = new TestData();
			testData.add(data);
			return data;
		});
	}

	@Override
	public List<Client> getClients() {
		return collect(TestData::getClients);
	}

	@Override
	public boolean addClient(Client client) {
		// Clients always go into the licence's environment, and into the base only when both are
		// the same object. Removal still searches every test data.
		return environmentData.getClients().add(client);
	}

	@Override
	public boolean removeClient(Client client) {
		return remove(TestData::getClients, client);
	}

	@Override
	public List<ClientSystem> getClientSystems() {
		return collect(TestData::getClientSystems);
	}

	@Override
	public boolean addClientSystem(ClientSystem clientSystem) {
		return environmentData.getClientSystems().add(clientSystem);
	}

	@Override
	public boolean removeClientSystem(ClientSystem clientSystem) {
		return remove(TestData::getClientSystems, clientSystem);
	}

	@Override
	public List<EHC> getEhcs() {
		return collect(TestData::getEhcs);
	}

	@Override
	public boolean addEhc(EHC ehc) {
		// The card's application picks the target test data. For example, a first EMP_AMTS card
		// creates a new test data and a second one joins it.
		return testDataFor(ehc.getApplication()).getEhcs().add(ehc);
	}

	@Override
	public boolean removeEhc(EHC ehc) {
		return remove(TestData::getEhcs, ehc);
	}

	@Override
	public List<SMCB> getSmcbs() {
		return collect(TestData::getSmcbs);
	}

	@Override
	public boolean addSmcb(SMCB smcb) {
		return testDataFor(smcb.getApplication()).getSmcbs().add(smcb);
	}

	@Override
	public boolean removeSmcb(SMCB smcb) {
		return remove(TestData::getSmcbs, smcb);
	}

	private VersionInfo versionInfo(String key) {
		VersionInfo versionInfo = versionInfoMap.get(key);
		// A missing key yields a fresh default VersionInfo that is not stored in the map.
		return versionInfo != null ? versionInfo : new VersionInfo();
	}

	private VersionInfo versionInfo(Application application) {
		// The key is the enum constant's name, e.g. Application.NFDM looks up "NFDM".
		return versionInfo(application.name());
	}

	@Override
	public String getContentVersion() {
		// The environment-wide getters read the ENVIRONMENT_KEY entry. Each application's three
		// getters below read the test data version, test case version and specification from the
		// entry named after that application, and a missing entry gives the default values.
		return versionInfo(ConfigurationManager.ENVIRONMENT_KEY).getTestDataVersion();
	}

	@Override
	public String getTestSetVersion() {
		return versionInfo(ConfigurationManager.ENVIRONMENT_KEY).getTestCasesVersion();
	}

	@Override
	public String getBasedOnSpec() {
		return versionInfo(ConfigurationManager.ENVIRONMENT_KEY).getBasedOnSpec();
	}

	@Override
	public String getNfdmTestDataVersion() {
		return versionInfo(Application.NFDM).getTestDataVersion();
	}

	@Override
	public String getNfdmTestSetVersion() {
		return versionInfo(Application.NFDM).getTestCasesVersion();
	}

	@Override
	public String getNfdmSpecificationVersion() {
		return versionInfo(Application.NFDM).getBasedOnSpec();
	}

	@Override
	public String getAmtsTestDataVersion() {
		return versionInfo(Application.EMP_AMTS).getTestDataVersion();
	}

	@Override
	public String getAmtsTestSetVersion() {
		return versionInfo(Application.EMP_AMTS).getTestCasesVersion();
	}

	@Override
	public String getAmtsSpecificationVersion() {
		return versionInfo(Application.EMP_AMTS).getBasedOnSpec();
	}

	@Override
	public String getVsdmTestDataVersion() {
		return versionInfo(Application.VSDM).getTestDataVersion();
	}

	@Override
	public String getVsdmTestSetVersion() {
		return versionInfo(Application.VSDM).getTestCasesVersion();
	}

	@Override
	public String getVsdmSpecificationVersion() {
		return versionInfo(Application.VSDM).getBasedOnSpec();
	}

	@Override
	public String getKomleTestDataVersion() {
		return versionInfo(Application.KOM_LE).getTestDataVersion();
	}

	@Override
	public String getKomleTestSetVersion() {
		return versionInfo(Application.KOM_LE).getTestCasesVersion();
	}

	@Override
	public String getKomleSpecificationVersion() {
		return versionInfo(Application.KOM_LE).getBasedOnSpec();
	}

	@Override
	public String getQesTestDataVersion() {
		return versionInfo(Application.QES).getTestDataVersion();
	}

	@Override
	public String getQesTestSetVersion() {
		return versionInfo(Application.QES).getTestCasesVersion();
	}

	@Override
	public String getQesSpecificationVersion() {
		return versionInfo(Application.QES).getBasedOnSpec();
	}
}
