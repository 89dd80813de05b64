/*
 * Loads, migrates, saves, signs and verifies the XML configuration kept below one module config
 * directory, using JAXB for each file. A single shared instance is created by initialize from a
 * properties entry and returned by getInstance. loadPuppetryConfig reads the licence to pick the
 * active folder, migrates an older single-file configuration, and signs or verifies the protected
 * files in the dranovia folder. It then gathers environment data, application test data and test
 * cases from the dranovia folder, the active folder and every other subfolder into one split
 * configuration. Saving that split configuration writes its parts back, encoding some card data
 * first, and relies on activeDir having been set by an earlier loadPuppetryConfig.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceException;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.controller.config.ConfigMigrator;
import de.prinotor.puppetry.controller.config.ConfigMigrationStep;
import de.prinotor.puppetry.controller.config.ConfigResigner;
import de.prinotor.puppetry.controller.config.ConfigSignatureValidator;
import de.prinotor.puppetry.controller.config.ConfigXmlIo;
import de.prinotor.puppetry.controller.config.SplitPuppetryConfig;
import de.prinotor.puppetry.controller.config.TestDataRegistry;
import de.prinotor.puppetry.controller.filter.NamespaceFilter;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.MainConfig;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeClientConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.RuntimeTerminalConfig;
import de.prinotor.puppetry.domain.config.TBAuthConfiguration;
import de.prinotor.puppetry.domain.config.TestData;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.nfd.DPEDetail;
import de.prinotor.puppetry.domain.config.card.nfd.NFDDetail;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;
import de.prinotor.puppetry.domain.config.testcase.TestCases;
import de.prinotor.puppetry.domain.helper.datasource.CardDataSourceAdapter;
import de.prinotor.puppetry.domain.helper.datasource.ClientDataSourceAdapter;
import de.prinotor.puppetry.domain.helper.datasource.DataSourceResolver;
import de.prinotor.puppetry.domain.helper.datasource.TerminalDataSourceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import lombok.SneakyThrows;
import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Per-instance state is just the config root and the active folder; every file path is built
 * relative to the root, so changing the root moves all reads and writes.
 */
public class ConfigurationManager {
    /**
     * Prefix of application test case file names, as in testCases_<suffix>.xml inside the
     * application's folder.
     */
    public static final String TEST_CASES_NAME = "testCases";
    /**
     * Prefix of application test data file names, built the same way as the test case names.
     */
    public static final String TEST_DATA_NAME = "testData";
    /**
     * Subfolder of each configuration folder that holds that folder's environment testData.xml.
     */
    public static final String ENVIRONMENT_NAME = "Environment";
    public static final String MODULE_CONFIG_DIR_KEY = "module.config.dir";
    public static final String DRANOVIA_FOLDER = "dranovia";
    /**
     * Key of the environment entry in the version map built by buildVersionInfo, kept apart from
     * the application entries, which use the enum names.
     */
    public static final String ENVIRONMENT_KEY = "ENVIRONMENT";
    /**
     * Version text used when an application has no test cases or no test data file in the base
     * folder.
     */
    public static final String UNKNOWN_VALUE = "UNKNOWN";
    /**
     * Fallback folder name used wherever a folder name is null.
     */
    public static final String USER_FOLDER = "user";

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);
    /**
     * Set by initialize and replaced on each later call; getInstance fails until it is set.
     */
    private static ConfigurationManager INSTANCE;

    public static ConfigurationManager getInstance() {
        // A null instance means initialize has not run, so callers get an IllegalStateException
        // here instead of a NullPointerException later.
        if (INSTANCE == null) {
            throw new IllegalStateException("The ConfigurationManager must be initialized, before it can be used.");
        }
        return INSTANCE;
    }

    public static void initialize(Properties properties) {
        // The directory property must be present: with a null value the constructor's new
        // File(null) throws NullPointerException.
        String moduleDir = properties.getProperty(MODULE_CONFIG_DIR_KEY);
        INSTANCE = new ConfigurationManager(moduleDir);
    }

    /**
     * Turns an object into Java serialization bytes and then into Base64 text, so it can be stored
     * as a string field in XML. The object graph must be Serializable; an IOException is logged
     * and yields null, which the encode methods then store as the encoded value.
     */
    private static String serialize(Object object) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // Closing flushes the object stream into the byte buffer, so it must happen before the
            // bytes are read.
            oos.close();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException e) {
            LOGGER.error("Es ist ein Fehler aufgetreten", e);
            return null;
        }
    }

    /**
     * Root config directory from the module property; fixed for the lifetime of the instance.
     */
    private final File configDir;
    /**
     * Folder chosen by the licence; stays null until loadPuppetryConfig sets it, and both
     * encodeSecrets and getCardDirectory resolve paths against it.
     */
    private File activeDir;

    private ConfigurationManager(String configDir) {
        this.configDir = new File(configDir);
    }

    public File getConfigDir() {
        return configDir;
    }

    /**
     * The folder of the licence's configuration, below which the cards' stored mails are kept,
     * relative to the config directory. loadPuppetryConfig must have run first.
     */
    public String getCardDirectory() {
        // Example: root /cfg and active folder /cfg/dranovia give "dranovia".
        return configDir.toPath().relativize(activeDir.toPath()).toString();
    }

    /**
     * Reads the class's default file in the root directory, named by fileFor. A missing file
     * passes through to loadFile and gives null, but an existing read-only file fails early with
     * AccessDeniedException, which is thrown unchecked through SneakyThrows even though the method
     * declares nothing.
     */
    @SneakyThrows
    public <T> T load(Class<T> clazz, String version) {
        File xmlFile = fileFor(clazz);
        if (xmlFile.exists() && !xmlFile.canWrite()) {
            throw new AccessDeniedException("Missing write permission for file [" + xmlFile.getAbsolutePath() + "]");
        }
        return loadFile(clazz, version, xmlFile);
    }

    /**
     * Reads a file given by name relative to the root. Unlike load it checks write permission
     * without checking existence first, and File.canWrite is false for a missing file, so a
     * missing name raises AccessDeniedException rather than returning null.
     */
    public <T> T loadNamed(Class<T> clazz, String name, String version) throws AccessDeniedException {
        File xmlFile = fileNamed(name);
        if (!xmlFile.canWrite()) {
            throw new AccessDeniedException("Missing write permission for file [" + xmlFile.getAbsolutePath() + "]");
        }
        return loadFile(clazz, version, xmlFile);
    }

    /**
     * Central read path used by most loaders. Result: null when the file is absent or unreadable,
     * AccessDeniedException when it is readable but not writable, otherwise the output of a
     * detected migrator for the given version or else a plain unmarshal. Any runtime or JAXB error
     * is logged and rethrown as ConfigurationException, which leaves undeclared through
     * SneakyThrows, so callers see it without a throws clause.
     */
    @SneakyThrows
    public <T> T loadFile(Class<T> clazz, String version, File xmlFile) {
        if (!xmlFile.exists() || !xmlFile.canRead()) {
            return null;
        }
        if (!xmlFile.canWrite()) {
            throw new AccessDeniedException("Missing write permission for file [" + xmlFile.getAbsolutePath() + "]");
        }
        try {
            Optional<ConfigMigrator> migrator = ConfigMigrator.detectMigration(xmlFile, clazz, version);
            if (migrator.isPresent()) {
                return migrator.get().migrate(xmlFile, clazz);
            } else {
                return ConfigXmlIo.unmarshalFile(clazz, xmlFile);
            }
        } catch (RuntimeException | JAXBException e) {
            LOGGER.error("Unable to read configuration for class " + clazz.getName() + ". Reason: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }
    }

    /**
     * Reads test cases whose client, terminal and card references are resolved against the given
     * test data list. Missing or unreadable files give null, and no write check is made here. A
     * detected migration bypasses the data-source adapters and returns the migrator's result
     * directly.
     */
    public <T> T loadWithDataSources(File xmlFile, Class<T> clazz, String version, List<TestData> testDataList) throws ConfigurationException {
        if (!xmlFile.exists() || !xmlFile.canRead()) {
            return null;
        }
        Unmarshaller unmarshaller;
        try {
            Optional<ConfigMigrator> migrator = ConfigMigrator.detectMigration(xmlFile, clazz, version);
            if (migrator.isPresent()) {
                return migrator.get().migrate(xmlFile, clazz);
            }
            // The context is built for TestCases and TestData whatever clazz is; the adapters set
            // on this unmarshaller are what link references to the supplied data.
            unmarshaller = JAXBContext.newInstance(TestCases.class, TestData.class).createUnmarshaller();
            // The resolver builds client, terminal and card data sources from the list, and each
            // adapter is registered with one of them so references are replaced during
            // unmarshalling.
            DataSourceResolver dataSourceResolver = new DataSourceResolver(testDataList);
            unmarshaller.setAdapter(new ClientDataSourceAdapter(dataSourceResolver.getClientDataSource()));
            unmarshaller.setAdapter(new TerminalDataSourceAdapter(dataSourceResolver.getTerminalDataSource()));
            unmarshaller.setAdapter(new CardDataSourceAdapter(dataSourceResolver.getCardDataSource()));

            // The parser turns on secure processing and switches off external general and
            // parameter entities, so entity declarations in the files are not fetched from
            // outside.
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // filter that maps the elements to the test case namespace
            NamespaceFilter inFilter = new NamespaceFilter("http://testcase.defintion.ehex", true);
            // The filter sits between parser and unmarshaller, so every SAX event passes through
            // it before JAXB sees it.
            inFilter.setParent(reader);
            InputSource is = new InputSource(new FileInputStream(xmlFile));
            return ConfigXmlIo.unmarshalSource(clazz, new SAXSource(inFilter, is), unmarshaller);
        } catch (RuntimeException | JAXBException | SAXException | FileNotFoundException e) {
            LOGGER.error("Unable to read configuration for class " + clazz.getName() + ". Reason: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }
    }

    /**
     * Dispatches by type: a split configuration is written as several files, anything else to the
     * root file that fileFor names for its runtime class, for example MainConfig to
     * mainConfig.xml. Returns the same object.
     */
    public <T> T save(T object) throws ConfigurationException {
        if (object instanceof SplitPuppetryConfig) {
            saveSplitConfig((SplitPuppetryConfig) object);
        } else {
            writeXml(object, fileFor(object.getClass()));
        }
        return object;
    }

    /**
     * Writes the parts in order: main config in the root, environment data and TbAuth config under
     * the licence folder, then application test data into activeDir after encoding. Super admins
     * then re-sign the base folder's environment and test data files, passing false for test
     * cases, which this method does not write. Because encodeSecrets writes under activeDir,
     * loadPuppetryConfig must have run first.
     */
    private <T> void saveSplitConfig(SplitPuppetryConfig splitConfig) throws ConfigurationException {
        save(splitConfig.getMainConfigFile());
        Licence licence = loadLicence();
        File currentConfigDir = resolveConfigDir(licence);

        // save environment data
        File envFile = fileFor(new File(currentConfigDir, ENVIRONMENT_NAME), TestData.class);
        writeXml(splitConfig.getEnvironmentData(), envFile);
        // save TbAuth config
        writeXml(splitConfig.getTbAuthConfiguration(), fileFor(new File(currentConfigDir, Application.TBAUTH.getFoldername()), TBAuthConfiguration.class));
        // encode and save application test data
        encodeSecrets(splitConfig.getApplicationTestDataMap());

        // A missing private key in the licence only logs a warning inside signFiles, so saving
        // still completes without signing.
        boolean superAdmin = licence.hasFeature(ProductInfo.Features.SUPER_ADMIN.code());
        if (superAdmin) {
            String privateKey = licence.getProperties().getProperty(ProductInfo.Values.CONFIG_PROTECTION_PRIVATE_KEY.getKey());
            signFiles(privateKey, false);
        }
    }

    /**
     * Retrieve the folder name configured in the current active licence configuration.
     *
     * @return The name of the folder that contains the configuration for the current licence.
     */
    public String getMainFolder() throws ConfigurationException {
        // Returns null when the licence has no folder entry, unlike loadPuppetryConfig, which
        // defaults to the dranovia folder.
        return loadLicence().getProperties()
                .getProperty(ProductInfo.Values.CONFIG_FOLDER.getKey());
    }

    /**
     * A missing licence entry falls back to the dranovia folder.
     */
    private File resolveConfigDir(Licence licence) {
        // Example: a licence folder entry "x" gives <root>/x, and no entry gives <root>/dranovia.
        String configFolder = licence.getProperties().getProperty(ProductInfo.Values.CONFIG_FOLDER.getKey());
        return new File(configDir, configFolder != null ? configFolder : DRANOVIA_FOLDER);
    }

    /**
     * Creates missing parent folders, then marshals with formatted output. An existing read-only
     * file is skipped and the object is still returned without error. JAXB and runtime errors
     * become ConfigurationException, thrown unchecked.
     */
    @SneakyThrows
    private <T> T writeXml(T object, File xmlFile) {
        try {
            xmlFile.getParentFile().mkdirs();
            if (!xmlFile.exists() || xmlFile.canWrite()) {
                JAXBContext context = JAXBContext.newInstance(object.getClass());
                Marshaller marshaller = context.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                marshaller.marshal(object, xmlFile);
            }
            return object;
        } catch (RuntimeException | JAXBException e) {
            LOGGER.error("Unable to read configuration for class " + object.getClass().getName() + ". Reason: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }
    }

    /**
     * Walks a split configuration and checks each part; a null object or part returns at once, so
     * missing parts are accepted. The environment data is checked only when it differs by equals
     * from the environment reference, so the same data is not checked twice.
     */
    @SneakyThrows
    public <T> void validate(T object) {
        if (object == null) {
            return;
        }
        try {
            if (object instanceof SplitPuppetryConfig) {
                SplitPuppetryConfig splitConfig = (SplitPuppetryConfig) object;
                validate(splitConfig.getMainConfigFile());
                validate(splitConfig.getEnvironmentRef());
                if (!splitConfig.getEnvironmentRef().equals(splitConfig.getEnvironmentData())) {
                    validate(splitConfig.getEnvironmentData());
                }
                for (TestData testData : splitConfig.getTestData()) {
                    validate(testData);
                }
                for (TestCases testCases : splitConfig.getTestCasesMap().values()) {
                    validate(testCases);
                }
                for (TestCases testCases : splitConfig.getSharedTestCases()) {
                    validate(testCases);
                }
            } else {
                // For any other object a JAXB context and marshaller are built for its runtime
                // class; a class JAXB cannot bind raises JAXBException here, which is rethrown as
                // ConfigurationException.
                JAXBContext context = JAXBContext.newInstance(object.getClass());
                Marshaller marshaller = context.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                LOGGER.trace(object.toString());
            }
        } catch (RuntimeException | JAXBException e) {
            LOGGER.error("Unable to read configuration for class " + object.getClass().getName() + ". Reason: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }
    }

    /**
     * Resolves a name against the root without adding any suffix, so "a.xml" gives <root>/a.xml.
     */
    public <T> File fileNamed(String fileName) {
        return new File(configDir, fileName);
    }

    public <T> File fileFor(Class<T> configClazz) {
        return fileFor(configDir, configClazz);
    }

    /**
     * Derives the file name from the class's simple name by lowercasing its leading capitals,
     * keeping the last capital before the first lowercase letter as the start of the next word.
     * TestData has its first lowercase at index 1, so only "T" is lowered, giving testData.xml;
     * TBAuthConfiguration has its first lowercase at index 3, so "TB" is lowered and "A" kept,
     * giving tbAuthConfiguration.xml; an all-capital name such as EHC becomes ehc.xml.
     */
    public <T> File fileFor(File folder, Class<T> configClazz) {
        String filename = configClazz.getSimpleName();
        int pos = -1;
        char[] charArray = filename.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if (Character.isLowerCase(c)) {
                pos = i;
                break;
            }
        }
        // pos > 1 means a run of two or more capitals; the capital just before pos begins the next
        // word and keeps its case.
        if (pos > 1) {
            filename = filename.substring(0, pos - 1).toLowerCase() + filename.substring(pos - 1);
        } else if (pos != -1) {
            filename = filename.substring(0, pos).toLowerCase() + filename.substring(pos);
        } else {
            filename = filename.toLowerCase();
        }
        filename += ".xml";
        return new File(folder, filename);
    }

    /**
     * Merges an older main configuration file into the current one: current values win and only
     * null connector fields are filled from the old file. The old file must exist and be readable,
     * because its loaded config is dereferenced. It is deleted before the merged result is saved,
     * so a failing save leaves only the current file.
     */
    public void mergeMainConfig(File oldMainFile) throws ConfigurationException {
        MainConfig mainConfig = load(MainConfig.class, "1");
        MainConfig oldConfig = loadFile(MainConfig.class, "1", oldMainFile);
        copyMainConnector(oldConfig, mainConfig);
        // delete old configuration
        oldMainFile.delete();
        save(mainConfig);
    }

    /**
     * Fills gaps field by field. When the current config has no default authentication data the
     * whole old object is taken over; otherwise password, username and truststore are each copied
     * only if null, and the truststore name is copied together with the truststore. Subject key
     * pair and keystore follow the same null-only rule.
     */
    private void copyMainConnector(MainConfig oldConfig, MainConfig mainConfig) {
        if (mainConfig.getConnectorConfig().getDefaultAuthenticationData() == null) {
            mainConfig.getConnectorConfig().setDefaultAuthenticationData(oldConfig.getConnectorConfig().getDefaultAuthenticationData());
        } else {
            if (mainConfig.getConnectorConfig().getDefaultAuthenticationData().getPassword() == null) {
                mainConfig.getConnectorConfig().getDefaultAuthenticationData().setPassword(oldConfig.getConnectorConfig().getDefaultAuthenticationData().getPassword());
            }
            if (mainConfig.getConnectorConfig().getDefaultAuthenticationData().getUsername() == null) {
                mainConfig.getConnectorConfig().getDefaultAuthenticationData().setUsername(oldConfig.getConnectorConfig().getDefaultAuthenticationData().getUsername());
            }
            if (mainConfig.getConnectorConfig().getDefaultAuthenticationData().getTruststore() == null) {
                mainConfig.getConnectorConfig().getDefaultAuthenticationData().setTruststore(oldConfig.getConnectorConfig().getDefaultAuthenticationData().getTruststore());
                mainConfig.getConnectorConfig().getDefaultAuthenticationData().setTruststoreName(oldConfig.getConnectorConfig().getDefaultAuthenticationData().getTruststoreName());
            }
        }
        if (mainConfig.getConnectorConfig().getDefaultSubjectKeyPair() == null) {
            mainConfig.getConnectorConfig().setDefaultSubjectKeyPair(oldConfig.getConnectorConfig().getDefaultSubjectKeyPair());
        }
        if (mainConfig.getConnectorConfig().getKeystore() == null) {
            mainConfig.getConnectorConfig().setKeystore(oldConfig.getConnectorConfig().getKeystore());
        }
    }

    /**
     * Same pattern as mergeMainConfig for runtime data, except that the old file is read with
     * version "5" while the current file uses version "1", so detectMigration is asked about a
     * different version for each file.
     */
    public void mergeRuntimeConfig(File oldRuntimeFile) throws ConfigurationException {
        RuntimeData runtimeData = load(RuntimeData.class, "1");
        RuntimeData oldConfig = loadFile(RuntimeData.class, "5", oldRuntimeFile);
        copyRuntimeClients(oldConfig, runtimeData);
        // delete old configuration
        oldRuntimeFile.delete();
        save(runtimeData);
    }

    /**
     * For each old client, finds or creates the client with the same id, copies its active flag,
     * then merges its hooks and terminals.
     */
    private void copyRuntimeClients(RuntimeData oldConfig, RuntimeData runtimeData) {
        for (RuntimeClientConfig clientConfig : oldConfig.getClients()) {
            RuntimeClientConfig client = runtimeData.getOrAddClientById(clientConfig.getIdRef());
            client.setActive(clientConfig.isActive());
            mergeServiceHooks(clientConfig, client);
            mergeTerminals(clientConfig, client);
        }
    }

    /**
     * Old hooks win: for each old hook, the first hook in the target client with the same service
     * method, compared by ==, is removed and the old hook is added. Example: target has hooks for
     * methods A and B, old has B and C; the result holds A, the old B and the old C.
     */
    public void mergeServiceHooks(RuntimeClientConfig oldClient, RuntimeClientConfig client) {
        for (ServiceHook hook : oldClient.getServiceHooks()) {
            Optional<ServiceHook> oldHook = client.getServiceHooks().stream()
                    .filter(current -> current.getServiceMethod() == hook.getServiceMethod())
                    .findFirst();
            oldHook.ifPresent(serviceHook -> client.removeServiceHook(serviceHook));
            client.addServiceHook(hook);
        }
    }

    /**
     * Finds or creates each terminal by id and copies its connected flag. Slot cards are copied
     * only when non-empty, so an empty or null card in the old file never clears a card already
     * set in the target, while a non-empty old card replaces the target's card for that slot.
     */
    public void mergeTerminals(RuntimeClientConfig oldClient, RuntimeClientConfig client) {
        for (RuntimeTerminalConfig terminalConfig : oldClient.getTerminals()) {
            RuntimeTerminalConfig terminal = client.getOrAddTerminalById(terminalConfig.getIdRef());
            terminal.setConnected(terminalConfig.isConnected());
            for (Integer slot : terminalConfig.getCardBySlot().keySet()) {
                String card = terminalConfig.getCardBySlot().get(slot);
                if (card != null && !card.isEmpty()) {
                    terminal.getCardBySlot().put(slot, card);
                }
            }
        }
    }

    /**
     * Builds the whole split configuration. Steps in order: read the licence, set activeDir,
     * reject licences without a public key unless super admin, migrate, load the main config, sign
     * or verify the base folder, then load environment data, application data, test cases, version
     * info and the TbAuth config. Verification runs before any test data is read, so an exception
     * from it stops loading with ConfigurationException.
     */
    public PuppetryConfig loadPuppetryConfig() throws ConfigurationException, AccessDeniedException {
        Licence licence = loadLicence();
        boolean superAdmin = licence.hasFeature(ProductInfo.Features.SUPER_ADMIN.code());
        String folderConfig = licence.getProperties().getProperty(ProductInfo.Values.CONFIG_FOLDER.getKey(), DRANOVIA_FOLDER);
        // activeDir must be set before migrate runs, because a migrated split config is saved
        // through encodeSecrets, which writes relative to activeDir. folderConfig already defaults
        // to the dranovia folder when the licence has no entry, matching resolveConfigDir.
        this.activeDir = new File(configDir, folderConfig != null ? folderConfig : USER_FOLDER);
        String publicKeyString = licence.getProperties().getProperty(ProductInfo.Values.CONFIG_PROTECTION_PUBLIC_KEY.getKey());
        String privateKeyString = licence.getProperties().getProperty(ProductInfo.Values.CONFIG_PROTECTION_PRIVATE_KEY.getKey());

        // Non-super-admin licences need the public key to verify the protected files; super admins
        // instead use the private key for signing, whose absence signFiles only warns about.
        if (!superAdmin && publicKeyString == null) {
            throw new ConfigurationException("Could not use old licence with this version of puppetry.");
        }
        migrate(licence);
        MainConfig mainConfig = load(MainConfig.class, "1");
        if (superAdmin) {
            // Super admins re-sign the base folder's files, test cases included, on each call of
            // this method.
            signFiles(privateKeyString, true);
        } else {
            verifyFiles(publicKeyString);
        }

        // first load the test data of the base folder
        TestDataRegistry registry = new TestDataRegistry();
        // The base folder's environment data is always registered, falling back to an empty
        // TestData when its file is missing.
        TestData testData = loadBaseTestData(superAdmin, folderConfig, publicKeyString, privateKeyString);
        registry.register(DRANOVIA_FOLDER, testData);
        // next: load the test data of the selected folder, if it is not the base folder
        TestData activeTestData;
        // When the active folder is the base folder, one object serves as both base and active
        // data and is registered only once.
        if (DRANOVIA_FOLDER.equals(folderConfig)) {
            activeTestData = testData;
        } else {
            activeTestData = loadFolderTestData(folderConfig);
            registry.register(folderConfig, activeTestData);
        }
        // next: we load the test data of all other folders in the config folder
        List<TestData> regionTestDataList = loadOtherFolders(folderConfig, registry);
        // load test data of all applications from the selected folder
        Map<Application, TestData> applicationTestDataMap = loadApplicationData(folderConfig, registry, regionTestDataList);
        // next: load the test cases of the base folder
        Map<Application, TestCases> testCasesMap = loadApplicationTestCases(testData, superAdmin, folderConfig, publicKeyString, privateKeyString, regionTestDataList);
        // By this point the region list holds the other folders' data plus the active folder's
        // application data, which loadApplicationData appended; shared test cases resolve
        // references against all of it together with base and active environment data.
        List<TestCases> sharedTestCases = collectTestCases(testData, activeTestData, regionTestDataList);
        // Version info re-reads each application's test data from the base folder rather than
        // using the maps loaded above.
        Map<String, VersionInfo> versionInfoMap = buildVersionInfo(testCasesMap, testData);
        // load tbAuth config, create it if missing
        File currentConfigDir = resolveConfigDir(licence);
        // A missing TbAuth file gives null and a default one is written; a present but read-only
        // file still raises AccessDeniedException from loadFile.
        TBAuthConfiguration tbAuthConfiguration = loadFile(
                TBAuthConfiguration.class, "1",
                fileFor(new File(currentConfigDir, Application.TBAUTH.getFoldername()), TBAuthConfiguration.class));
        if (tbAuthConfiguration == null) {
            tbAuthConfiguration = new TBAuthConfiguration();
            // writeXml creates the TbAuth folder below the licence folder if it does not exist
            // yet.
            writeXml(tbAuthConfiguration, fileFor(new File(currentConfigDir, Application.TBAUTH.getFoldername()), TBAuthConfiguration.class));
        }
        SplitPuppetryConfig config = new SplitPuppetryConfig(
                mainConfig,
                testData,
                activeTestData,
                regionTestDataList,
                testCasesMap,
                sharedTestCases,
                applicationTestDataMap,
                versionInfoMap,
                tbAuthConfiguration
        );
        return config;
    }

    /**
     * Loads each application's test data from the active folder, or the user folder when none is
     * named. Found data is appended to the region list as well as put in the returned map, and
     * each card gets the application set; applications without a file are only logged.
     */
    private Map<Application, TestData> loadApplicationData(String folderConfig, TestDataRegistry registry, List<TestData> regionTestDataList) {
        File folder = new File(configDir, folderConfig != null ? folderConfig : USER_FOLDER);
        Map<Application, TestData> map = new HashMap<>();
        for (Application application : Application.values()) {
            TestData td = loadApplicationTestData(folder, application);
            if (td != null) {
                regionTestDataList.add(td);
                td.getEhcs().forEach(ehc -> ehc.setApplication(application));
                map.put(application, td);
            } else {
                LOGGER.info("Keine Daten für Teilanwendung {} geladen", application);
            }
        }
        return map;
    }

    /**
     * Maps ENVIRONMENT to the base environment's content version, and each application name to its
     * test case version, test data version and spec basis, with UNKNOWN for whatever is missing.
     * Example: an application with test cases but no base test data file gets its test case
     * versions and UNKNOWN as test data version.
     */
    private Map<String, VersionInfo> buildVersionInfo(Map<Application, TestCases> testCasesMap, TestData data) {
        Map<String, VersionInfo> versionInfos = new HashMap<>();
        versionInfos.put(ENVIRONMENT_KEY, new VersionInfo("", data.getContentVersion(), ""));
        for (Application application : Application.values()) {
            try {
                TestData testData = loadApplicationTestData(new File(configDir, DRANOVIA_FOLDER), application);
                TestCases testCases = testCasesMap.get(application);
                VersionInfo versionInfo = new VersionInfo();
                versionInfo.setTestCasesVersion(testCases != null ? testCases.getContentVersion() : UNKNOWN_VALUE);
                versionInfo.setTestDataVersion(testData != null ? testData.getContentVersion() : UNKNOWN_VALUE);
                versionInfo.setBasedOnSpec(testCases != null ? testCases.getBasedOnSpec() : UNKNOWN_VALUE);
                versionInfos.put(application.name(), versionInfo);
            } catch (Exception e) {
                // only configuration and access errors are logged, loading is sneaky about the latter
                if (!(e instanceof ConfigurationException) && !(e instanceof AccessDeniedException)) {
                    // An application that fails this way gets no entry in the map at all, not even
                    // UNKNOWN values.
                    throw e;
                }
                LOGGER.error("Fehler beim Laden der Teilanwendung {} geladen", application, e);
            }
        }
        return versionInfos;
    }

    /**
     * Loads an application's test data from <folder>/<application folder>/testData_<suffix>.xml
     * and marks everything in it unprotected; callers that need protection mark it again
     * afterwards.
     */
    private TestData loadApplicationTestData(File folder, Application application) {
        File file = testDataFile(folder, application);
        TestData td = loadFile(TestData.class, "1", file);
        if (td != null) {
            markProtected(td, false);
        }
        return td;
    }

    /**
     * Example: folder F, type testData and an application with folder name <name> and suffix <s>
     * give F/<name>/testData_<s>.xml.
     */
    private File applicationFile(File folder, Application application, String type) {
        String filename = application.getFoldername()
                + File.separator + type
                + "_" + application.getFilenameSuffix()
                + ".xml";
        return new File(folder, filename);
    }

    public File testDataFile(File folder, Application application) {
        return applicationFile(folder, application, TEST_DATA_NAME);
    }

    public File testCasesFile(File folder, Application application) {
        return applicationFile(folder, application, TEST_CASES_NAME);
    }

    /**
     * For NFDM and EMP_AMTS entries the card data is first replaced by its Base64 serialized form;
     * every entry, other applications included, is then written to the active folder. activeDir
     * must already be set.
     */
    private void encodeSecrets(Map<Application, TestData> testDataMap) {
        for (Map.Entry<Application, TestData> entry : testDataMap.entrySet()) {
            switch (entry.getKey()) {
                case NFDM:
                    // Every card in NFDM data must carry NFDM details with both NFD and DPE parts,
                    // since encodeNfd dereferences them without checks.
                    for (EHC ehc : entry.getValue().getEhcs()) {
                        encodeNfd(ehc);
                    }
                    break;
                case EMP_AMTS:
                    for (EHC ehc : entry.getValue().getEhcs()) {
                        encodeAmts(ehc);
                    }
                    break;
                default:
                    // do nothing
            }
            File file = testDataFile(activeDir, entry.getKey());
            writeXml(entry.getValue(), file);
        }
    }

    /**
     * Each of the two AMTS parts is encoded only when present; the plain field is then cleared so
     * JAXB, which omits null elements by default, writes only the encoded text.
     */
    private void encodeAmts(EHC ehc) {
        if (ehc.getAmts() != null) {
            if (ehc.getAmts().getData() != null) {
                ehc.getAmts().setEncodedData(serialize(ehc.getAmts().getData()));
                ehc.getAmts().setData(null);
            }
            if (ehc.getAmts().getEinwilligung() != null) {
                ehc.getAmts().setEncodedEinwilligung(serialize(ehc.getAmts().getEinwilligung()));
                ehc.getAmts().setEinwilligung(null);
            }
        }
    }

    /**
     * Unlike encodeAmts, the NFDM object and its NFD and DPE detail objects must be non-null; only
     * their data fields may be null, and a null data field is left as it is.
     */
    private void encodeNfd(EHC ehc) {
        NFDDetail nfdDetails = ehc.getNfdm().getNfdDetails();
        if (nfdDetails.getData() != null) {
            nfdDetails.setEncodedData(serialize(nfdDetails.getData()));
            nfdDetails.setData(null);
        }
        DPEDetail dpeDetails = ehc.getNfdm().getDpeDetails();
        if (dpeDetails.getData() != null) {
            dpeDetails.setEncodedData(serialize(dpeDetails.getData()));
            dpeDetails.setData(null);
        }
    }

    /**
     * Converts an old single-file configuration, found as puppetryConfig.xml in the root and read
     * as version 4, into the split layout plus runtime data. With no such file nothing happens. On
     * success both results are saved, testCases.xml is moved from the root into the licence folder
     * and the old file is deleted; a runtime failure is wrapped in ConfigurationException and
     * leaves the old file in place.
     */
    public void migrate(Licence licence) throws ConfigurationException {
        // unseparated config -> split config
        File file = fileFor(de.prinotor.puppetry.controller.config.migration.domain.v4.PuppetryConfig.class);
        de.prinotor.puppetry.controller.config.migration.domain.v4.PuppetryConfig puppetryConfig = loadFile(de.prinotor.puppetry.controller.config.migration.domain.v4.PuppetryConfig.class, "4", file);
        if (puppetryConfig != null) {
            try {
                SplitPuppetryConfig splitConfig = (SplitPuppetryConfig) ConfigMigrationStep.SPLIT_CONFIG.apply(puppetryConfig, file);
                save(splitConfig);
                RuntimeData runtimeData = (RuntimeData) ConfigMigrationStep.SPLIT_CONFIG_RUNTIME.apply(puppetryConfig, file);
                save(runtimeData);
                // move test cases file to config folder
                File currentConfigDir = resolveConfigDir(licence);
                // Both paths come from fileFor with the same class, so the move is
                // <root>/testCases.xml to <licence folder>/testCases.xml.
                fileFor(TestCases.class).renameTo(fileFor(currentConfigDir, TestCases.class));
                // delete old config
                file.delete();
            } catch (RuntimeException e) {
                LOGGER.error("Unable to migrate unseparated configuration. Reason: " + e.getMessage(), e);
                throw new ConfigurationException(e);
            }
        }

    }

    /**
     * Fetches the licence by a fixed id from the licence manager; a LicenceException becomes
     * ConfigurationException, thrown unchecked.
     */
    @SneakyThrows
    private Licence loadLicence() {
        try {
            return LicenceManager.getInstance().getLicence("de.prinotor.kops");
        } catch (LicenceException e) {
            LOGGER.error("Could not load licence informations", e);
            throw new ConfigurationException("Could not load licence informations", e);
        }
    }

    /**
     * Reads the dranovia environment, protected whenever dranovia is not the active folder, and
     * falls back to an empty TestData so the caller never gets null.
     */
    private TestData loadBaseTestData(boolean superAdmin, String folderConfig, String publicKeyString, String privateKeyString) {
        TestData testData = loadEnvironmentData(DRANOVIA_FOLDER, !DRANOVIA_FOLDER.equals(folderConfig));
        return testData != null ? testData : new TestData();
    }

    /**
     * Reads the active folder's environment unprotected, with the same empty fallback.
     */
    private TestData loadFolderTestData(String folderConfig) {
        TestData activeTestData = loadEnvironmentData(folderConfig != null ? folderConfig : USER_FOLDER, false);
        return activeTestData != null ? activeTestData : new TestData();
    }

    /**
     * Visits every subdirectory except the active one. The dranovia environment is skipped because
     * it is already registered as base data, but dranovia application data is still loaded here
     * when dranovia is not the active folder. Everything loaded here is marked protected.
     */
    private List<TestData> loadOtherFolders(String folderConfig, TestDataRegistry registry) {
        List<TestData> regionTestDataList = new ArrayList<>();
        // Example: active folder "x" and subfolders dranovia, x and y: dranovia yields only
        // application data, x is skipped, and y yields environment and application data, all of it
        // protected.
        for (File folder : configDir.listFiles(folder -> folder.isDirectory() && !folder.getName().equals(folderConfig))) {
            if (!DRANOVIA_FOLDER.equals(folder.getName())) {
                TestData td = loadEnvironmentData(folder.getName(), true);
                if (td != null) {
                    registry.register(folder.getName(), td);
                    regionTestDataList.add(td);
                }
            }

            for (Application application : Application.values()) {
                TestData td = loadApplicationTestData(folder, application);
                if (td != null) {
                    // loadApplicationTestData has just marked this data unprotected, so the flag
                    // has to be set again here.
                    markProtected(td, true);
                    registry.register(folder.getName(), td);
                    regionTestDataList.add(td);
                } else {
                    LOGGER.info("Keine Daten für Teilanwendung {} aus dem Ordner {} geladen", application, folder.getName());
                }
            }
        }
        return regionTestDataList;
    }

    /**
     * Reads <root>/<folder>/Environment/testData.xml and applies the given protection flag to its
     * contents when the file is found.
     */
    private TestData loadEnvironmentData(String folderName, boolean isProtected) {
        String path = folderName
                + File.separator + ENVIRONMENT_NAME;
        TestData td = loadFile(TestData.class, "1", fileFor(new File(configDir, path), TestData.class));
        if (td != null) {
            markProtected(td, isProtected);
        }
        return td;
    }

    /**
     * Sets the flag on each client with its terminals, each card, each smcb entry and each client
     * system; other content is left untouched.
     */
    private void markProtected(TestData td, boolean protect) {
        td.getClients().forEach(c -> {
            c.setProtected(protect);
            c.getTerminals().forEach(t -> t.setProtected(protect));
        });
        td.getEhcs().forEach(ehc -> ehc.setProtected(protect));
        td.getSmcbs().forEach(smcb -> smcb.setProtected(protect));
        td.getClientSystems().forEach(clientSystem -> clientSystem.setProtected(protect));
    }

    /**
     * Loads only the dranovia folder's test cases for each application and marks all of them
     * protected, giving ids of the form dranovia_<application folder>. The data list holds the
     * region data followed by the base data.
     */
    private Map<Application, TestCases> loadApplicationTestCases(TestData baseTestData, boolean superAdmin, String folderConfig, String publicKeyString, String privateKeyString, List<TestData> appTestData) {
        List<TestData> overwriteDataList = new ArrayList<>();
        overwriteDataList.addAll(appTestData);
        overwriteDataList.add(baseTestData);
        Map<Application, TestCases> templates = new HashMap<>();
        for (Application application : Application.values()) {
            TestCases testCases = loadTestCases(DRANOVIA_FOLDER, overwriteDataList, application);
            if (testCases != null) {
                templates.put(application, testCases);
            }
        }
        templates.values().stream().forEach(tc -> tc.setProtected(true));
        return templates;
    }

    /**
     * Gathers test cases from every folder except dranovia, the active folder included. These stay
     * unprotected.
     */
    private List<TestCases> collectTestCases(TestData baseTestData, TestData environmentData, List<TestData> appTestData) {
        // The data list here starts with base and active environment data followed by region data,
        // placing base data first where loadApplicationTestCases places it last.
        List<TestData> overwriteDataList = new ArrayList<>();
        overwriteDataList.add(baseTestData);
        overwriteDataList.add(environmentData);
        overwriteDataList.addAll(appTestData);
        // gather the test cases of all folders except the base folder
        List<TestCases> result = new ArrayList<>();
        // The filter excludes only dranovia, so the active folder and every other subfolder
        // contribute test cases, one per application file found.
        for (File folder : configDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File folder) {
                return folder.isDirectory() && !folder.getName().equals(DRANOVIA_FOLDER);
            }
        })) {
            for (Application application : Application.values()) {
                TestCases testCases = loadTestCases(folder.getName(), overwriteDataList, application);
                if (testCases != null) {
                    result.add(testCases);
                }
            }
        }
        return result;
    }

    /**
     * Reads <root>/<folder>/<application folder>/testCases_<suffix>.xml with data-source
     * resolution and, when found, sets its id to <folder>_<application folder> and its
     * application. Returns null for a missing file; a ConfigurationException is logged and wrapped
     * once more, thrown unchecked.
     */
    @SneakyThrows
    public TestCases loadTestCases(String folderName, List<TestData> overwriteDataList, Application application) {
        File file = testCasesFile(new File(configDir, folderName), application);
        try {
            TestCases testCases = loadWithDataSources(file, TestCases.class, "1", overwriteDataList);
            if (testCases != null) {
                testCases.setId(folderName + "_" + application.getFoldername());
                testCases.setApplication(application);
            }
            return testCases;
        } catch (ConfigurationException e) {
            LOGGER.error("Unable to initialize test cases. Reason: " + e.getMessage(), e);
            throw new ConfigurationException(e);
        }
    }

    /**
     * Re-signs files of the dranovia folder in place: the environment file, each application's
     * test data and, when requested, its test cases. Files that do not exist are skipped. A null
     * key only logs a warning and signs nothing; read, write or signing errors become
     * ConfigurationException.
     */
    @SneakyThrows
    public void signFiles(String privateKeyString, boolean signTestCases) {
        if (privateKeyString == null) {
            LOGGER.warn("Could not sign protected configuration file, because the private key is missing in the licence.");
            return;
        }
        PrivateKey privateKey = ConfigResigner.parsePrivateKey(privateKeyString);
        try {
            ConfigResigner resigner = new ConfigResigner(privateKey);
            File baseDir = new File(configDir, DRANOVIA_FOLDER);
            // sign environment data
            File envFile = fileFor(new File(baseDir, ENVIRONMENT_NAME), TestData.class);
            if (envFile.exists()) {
                // Each file is read fully, passed to the resigner and overwritten with the
                // returned bytes.
                byte[] signedData = resigner.resign(Files.readAllBytes(envFile.toPath()));
                Files.write(envFile.toPath(), signedData);
            }
            // sign application data
            for (Application application : Application.values()) {
                // test data
                File testDataFile = testDataFile(baseDir, application);
                if (testDataFile.exists()) {
                    byte[] signedData = resigner.resign(Files.readAllBytes(testDataFile.toPath()));
                    Files.write(testDataFile.toPath(), signedData);
                }
                // test cases only if requested
                if (signTestCases) {
                    File testCasesFile = testCasesFile(baseDir, application);
                    if (testCasesFile.exists()) {
                        byte[] signedData = resigner.resign(Files.readAllBytes(testCasesFile.toPath()));
                        Files.write(testCasesFile.toPath(), signedData);
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            LOGGER.error("Could not sign protected configuration file: " + e.getMessage(), e);
            throw new ConfigurationException("Could not sign protected configuration file!", e);
        }
    }

    /**
     * Counterpart of signFiles for non-super-admin licences: a missing public key is an error, and
     * the environment file plus each existing test data and test case file of dranovia are
     * checked, test cases always included. Runtime and IO errors during checking become
     * ConfigurationException.
     */
    public void verifyFiles(String publicKeyString) throws ConfigurationException {
        if (publicKeyString == null) {
            throw new ConfigurationException("Could not validate protected configuration file, because the public key is missing in the licence.");
        }
        PublicKey publicKey = ConfigResigner.parsePublicKey(publicKeyString);
        try {
            ConfigSignatureValidator validator = new ConfigSignatureValidator(publicKey);
            File baseDir = new File(configDir, DRANOVIA_FOLDER);
            // validate environment data
            File envFile = fileFor(new File(baseDir, ENVIRONMENT_NAME), TestData.class);
            if (envFile.exists()) {
                validator.validateFile(envFile);
            }
            // validate application data
            for (Application application : Application.values()) {
                // test data
                File testDataFile = testDataFile(baseDir, application);
                if (testDataFile.exists()) {
                    validator.validateFile(testDataFile);
                }
                File testCasesFile = testCasesFile(baseDir, application);
                if (testCasesFile.exists()) {
                    validator.validateFile(testCasesFile);
                }
            }
        } catch (RuntimeException | IOException e) {
            LOGGER.error("Error validate protected configuration file: " + e.getMessage(), e);
            throw new ConfigurationException("Error validate protected configuration file!", e);
        }
    }
}
