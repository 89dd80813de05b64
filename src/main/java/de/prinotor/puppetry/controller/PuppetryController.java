/*
 * Builds the simulator's runtime once, when the controller is constructed. It loads the persisted
 * configuration, copies its version numbers into the shared info object, and combines the
 * configuration with runtime data into one connector. It then constructs the services that work on
 * that configuration and connector in a fixed dependency order. After that it makes sure a human
 * CA and a default subject key pair exist and synchronizes client systems, saving the
 * configuration after each change. The getters and the shutdown and dispatch methods act on these
 * objects, so they rely on loadConfig having got past the construction of whatever they use.
 */
package de.prinotor.puppetry.controller;

import de.prinotor.puppetry.controller.encryption.SimulatedDocumentCrypto;
import de.prinotor.puppetry.controller.ldap.LdapController;
import de.prinotor.puppetry.controller.mail.MailController;
import de.prinotor.puppetry.controller.token.PassiveClientSignIn;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.PuppetryInfo;
import de.prinotor.puppetry.domain.config.AuthenticationStore;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;

import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import lombok.SneakyThrows;
import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuppetryController {
    private static final Logger log = LoggerFactory.getLogger(PuppetryController.class);

    /**
     * All of these fields are assigned only inside loadConfig and have no setters, so they change
     * only when loadConfig runs again.
     */
    private PuppetryInfo           info;
    private RuntimeConnector       connector;
    private PuppetryConfig         config;
    private EventServiceController eventServiceController;
    private ConnectorTlsHelper     tlsHelper;
    private ConnectorConfigurator  connectorConfigurator;
    private ProfileController      profileController;
    private ClientManager          clientManager;
    private MailService            mailService;
    private ContactService         contactService;
    private CardService2           cardService;
    private CardCertificateService cardCertificateService;
    private OcspService            ocspService;
    private MailController         mailServer;
    private LdapController         ldapController;
    private SimulatedDocumentCrypto documentCrypto;
    private PassiveClientSignIn     tbAuthService;
    private TestCaseController     testCaseController;
    private CallLogController      callLogController;

    /**
     * The whole load happens here; a ConfigurationException rethrown by loadConfig leaves the
     * constructor unchanged, because SneakyThrows lets the checked exception through without a
     * throws clause.
     */
    public PuppetryController(PuppetryInfo info, BackupController backupController) {
        this.loadConfig(info);
    }

    @SneakyThrows
    protected void loadConfig(final PuppetryInfo info) {
        log.debug("loadConfig()...");
        this.info = info;
        // Stays false unless every step up to runPostLoadSteps returns, so the debug line in
        // finally shows whether loading finished, even when an unchecked exception escapes.
        boolean success = false;

        try {
            // The configuration must be loaded first, because every copy into info and every
            // service below reads from it.
            this.config = ConfigurationManager.getInstance().loadPuppetryConfig();
            info.setConfigurationVersion(config.getContentVersion());
            info.setTestSetVersion(config.getTestSetVersion());
            info.setBasedOnSpec(config.getBasedOnSpec());

            /* Specification and Testset version numbers */
            info.setNfdmTestDataVersion(config.getNfdmTestDataVersion());
            info.setNfdmTestSetVersion(config.getNfdmTestSetVersion());
            info.setNfdmSpecificationVersion(config.getNfdmSpecificationVersion());

            info.setAmtsTestDataVersion(config.getAmtsTestDataVersion());
            info.setAmtsTestSetVersion(config.getAmtsTestSetVersion());
            info.setAmtsSpecificationVersion(config.getAmtsSpecificationVersion());

            info.setVsdmTestDataVersion(config.getVsdmTestDataVersion());
            info.setVsdmTestSetVersion(config.getVsdmTestSetVersion());
            info.setVsdmSpecificationVersion(config.getVsdmSpecificationVersion());

            info.setKomleTestDataVersion(config.getKomleTestDataVersion());
            info.setKomleTestSetVersion(config.getKomleTestSetVersion());
            info.setKomleSpecificationVersion(config.getKomleSpecificationVersion());

            info.setQesTestDataVersion(config.getQesTestDataVersion());
            info.setQesTestSetVersion(config.getQesTestSetVersion());
            info.setQesSpecificationVersion(config.getQesSpecificationVersion());

            // Runtime data is loaded under the identifier "1" and merged with the configuration
            // into the single connector that the services below share.
            RuntimeData data = ConfigurationManager.getInstance().load(RuntimeData.class, "1");
            this.connector = new RuntimeConnector(this.config, data);
            // Construction order matters. callLogController feeds tlsHelper and
            // eventServiceController, and tlsHelper is passed into eventServiceController.
            this.callLogController = new CallLogController(this.connector);
            this.tlsHelper = new ConnectorTlsHelper(this.connector, callLogController);
            this.eventServiceController = new EventServiceController(this.connector, callLogController, this.tlsHelper);
            this.cardCertificateService = new CardCertificateService(this.config, connector);
            this.documentCrypto = new SimulatedDocumentCrypto(this.connector);
            // connectorConfigurator needs eventServiceController, so it must follow it. It also
            // receives this controller while the fields assigned after this line are still null.
            this.connectorConfigurator = new ConnectorConfigurator(this.config, this.eventServiceController, this);
            this.profileController = new ProfileController();
            this.clientManager = new ClientManager(this.config, connector);
            this.mailService = new MailService(this.config, connector, this.eventServiceController, this.mailServer);
            // cardService takes mailService, so it must come after it.
            this.cardService = new CardService2(this.config, this.connector, this.mailService, callLogController);
            this.mailServer = new MailController(this);
            // ocspService and contactService depend on cardCertificateService and clientManager,
            // which are built above.
            this.ocspService = new OcspService(this.config, this.cardCertificateService);
            this.contactService = new ContactService(this.config, this.clientManager);
            this.testCaseController = new TestCaseController(this);
            this.ldapController = new LdapController(this);
            // Unlike the other services, this one takes the configuration manager itself plus a
            // sub-configuration rather than the connector.
            this.tbAuthService = new PassiveClientSignIn(ConfigurationManager.getInstance(), this.config.getTbAuthConfiguration());

            // Prepare basics
            this.ensureHumanCa();
            this.ensureDefaultKeyPair();

            // Runs last, after the key material is settled; a save failure in it reaches the catch
            // below and is rethrown.
            this.runPostLoadSteps();

            success = true;
        } catch (ConfigurationException ex) {
            // Only configuration failures are logged here; other exceptions skip this message but
            // still pass through finally with success=false.
            log.error("Unable to load puppetry configuration. Reason: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            log.debug("loadConfig()... Done [success={}]", success);
        }
    }

    public PuppetryInfo getInfo() {
        return info;
    }

    public RuntimeConnector getConnector() {
        return this.connector;
    }

    public PuppetryConfig getConfig() {
        return config;
    }

    public EventServiceController getEventServiceController() {
        return eventServiceController;
    }

    public ConnectorTlsHelper getTlsHelper() {
        return tlsHelper;
    }

    public ConnectorConfigurator getConnectorConfigurator() {
        return connectorConfigurator;
    }

    public ProfileController getProfileController() {
        return profileController;
    }

    public ClientManager getClientManager() {
        return clientManager;
    }

    public MailService getMailService() {
        return mailService;
    }

    public CardService2 getCardService() {
        return cardService;
    }

    public CallLogController getCallLogController() {
        return callLogController;
    }

    public CardCertificateService getCardCertificateService() {
        return cardCertificateService;
    }

    /**
     * Read through config on each call rather than cached, so callers see the store the
     * configuration currently holds.
     */
    public AuthenticationStore getAuthenticationStore() {
        return config.getAuthenticationStore();
    }

    public OcspService getOcspService() {
        return ocspService;
    }

    public ContactService getContactService() {
        return contactService;
    }

    public TestCaseController getTestCaseController() {
        return testCaseController;
    }

    public MailController getMailServer() {
        return mailServer;
    }

    public LdapController getLdapController() {
        return ldapController;
    }

    public SimulatedDocumentCrypto getDocumentCrypto() {
        return documentCrypto;
    }

    public PassiveClientSignIn getTbAuthService() {
        return tbAuthService;
    }

    @SneakyThrows
    public void saveConfig() throws ConfigurationException {
        log.debug("saveConfig()...");

        boolean success = false;

        try {
            ConfigurationManager.getInstance().save(this.config);
            success = true;
        } catch (ConfigurationException ex) {
            log.error("Unable to save puppetry configuration. Reason: " + ex.getMessage(), ex);
            // The exception is rethrown after logging, so callers such as ensureHumanCa and
            // ensureDefaultKeyPair decide whether to swallow it.
            throw ex;
        } finally {
            log.debug("saveConfig()... Done [success={}]", success);
        }
    }

    public void dumpConfig() {
        log.debug("dumpConfig()...");

        // Hands the configuration to the manager's validate call; nothing is saved here.
        ConfigurationManager.getInstance().validate(this.config);
    }

    public void shutdownMailServices() {
        log.debug("Server is about to shutdown the Mailservices(SMTP / POP3)!");
        // Requires loadConfig to have got past the MailController construction, otherwise
        // mailServer is still unset.
        this.mailServer.stopServers();
        log.debug("Mailservices stopped!");
    }

    public void dispatch(ConnectorLifecycle lifecycle) {
        // The lifecycle is handed to the connector configurator as its listener; this controller
        // keeps no reference to it.
        this.getConnectorConfigurator().setListener(lifecycle);
    }

    private void ensureHumanCa() {
        try {
            AuthenticationStore authenticationStore = this.config.getAuthenticationStore();

            // A CA is generated only when none is stored, so an existing CA survives restarts, and
            // the configuration is saved only in that case.
            if (authenticationStore.getHumanCA() == null) {
                authenticationStore.setHumanCA(KeyStoreUtils.generateHumanCA());
                this.saveConfig();
            }
        } catch (RuntimeException | KeyException | KeyStoreException | InvalidKeySpecException
                | NoSuchAlgorithmException | ConfigurationException ex) {
            // Failures are logged and swallowed. If generation failed, humanCA stays null and the
            // next load tries again. If only the save failed, the new CA exists in memory but not
            // on disk.
            log.error("Unable to generate CA. Reason: " + ex.getMessage(), ex);
        }
    }

    /**
     * Create and assign a default key pair - if this hasn't been done yet.
     */
    private void ensureDefaultKeyPair()  {
        // Create and assign a default key pair - if this hasn't been done yet.
        if (this.connectorConfigurator.getConnector().getDefaultSubjectKeyPair() == null) {

            // The whole block is skipped when the connector already has a default subject key
            // pair, so cards without a pair then stay without one.
            try {
                // One key pair is generated and shared by every card that lacks a pair. Example:
                // given two eHCs, one already holding a pair, and one SMC-B without a pair, the
                // second eHC and the SMC-B receive this same pair.
                KeyPair pair = this.connectorConfigurator.generateDefaultKeyPair();

                for (EHC ehc : this.cardService.getEHCs2()) {
                    // Cards that already hold a pair keep it; only null entries are filled.
                    if (ehc.getSubjectKeyPair() == null) {
                        ehc.setSubjectKeyPair(pair);
                    }
                }

                for (SMCB smcb : this.cardService.getSMCBs()) {
                    if (smcb.getSubjectKeyPair() == null) {
                        smcb.setSubjectKeyPair(pair);
                    }
                }

                // The configuration is saved once after both loops rather than per card.
                this.saveConfig();
            } catch (NoSuchAlgorithmException | ConfigurationException ex) {
                // A failed generation leaves every card untouched. A failed save leaves the
                // assignments in memory only.
                log.error("Unable to generate default subject key pair. Reason: " + ex.getMessage(), ex);
            }
        }
    }

    @SneakyThrows
    private void runPostLoadSteps() {
        // Synchronization changes the configuration, and the following save persists the result. A
        // ConfigurationException from the save escapes through SneakyThrows to loadConfig's catch.
        this.clientManager.synchronizeClientSystems();
        this.saveConfig();
    }
}
