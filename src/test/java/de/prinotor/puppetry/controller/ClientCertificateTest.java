/*
 * Checks how client-system certificates are accepted for the clients configured in setup, and how
 * the connector keystore follows the configured host. Setup points the shipped configuration at
 * the temp directory, adds a client system and one client bound to it, and builds a
 * RuntimeConnector with a ConnectorTlsHelper over it. Each test then either calls
 * CertificateChainValidator.validateChain with that helper or asks the helper for its certificate
 * store. ClientSessions is static state, so teardown clears it and forgets the configuration after
 * every test.
 */
package de.prinotor.puppetry.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinotor.commons.crypt.cert.CertificateWrapper;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.security.CertificateChainValidator;
import de.prinotor.puppetry.controller.security.CertificateType;
import de.prinotor.puppetry.controller.security.KeyStoreUtils;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.ClientSystem;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client system that authenticates with the certificate of the truststore generated for it is
 * taken for its clients; a certificate of another truststore is refused.
 */
class ClientCertificateTest {

    @TempDir
    Path work;

    private RuntimeConnector connector;
    private ConnectorTlsHelper tls;
    private Client client;

    @BeforeEach
    void loadShippedConfiguration() throws Exception {
        ShippedConfiguration.use(work);

        PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
        ClientSystem clientSystem = ClientSystem.createPersistentClientSystem();
        clientSystem.setClientSystemId("Client-System");
        config.addClientSystem(clientSystem);
        client = Client.createPersistentClient(new Client());
        client.setLabel("Mandant");
        client.setPrincipalId("Mandant");
        client.setClientSystemId("Client-System");
        client.setWorkplaceId("Arbeitsplatz 1");
        config.addClient(client);
        connector = new RuntimeConnector(config, ConfigurationManager.getInstance().load(RuntimeData.class, "1"));
        tls = new ConnectorTlsHelper(connector, new CallLogController(connector));
    }

    @AfterEach
    void forget() throws Exception {
        ShippedConfiguration.forget();
        // Authenticated clients accumulate in ClientSessions across tests. Without this,
        // containsExactly in a later test would also see clients from an earlier one.
        ClientSessions.unregisterAll();
    }

    @Test
    void certificateOfTheGeneratedTruststoreAuthenticatesTheClients() throws Exception {
        byte[] truststore = KeyStoreUtils.createTruststore("Primaersystem");
        // The test relies on this being the live authentication data the helper validates against,
        // so setting the truststore here changes what validateChain trusts.
        AuthenticationData defaults = tls.getDefaultAuthenticationData();
        defaults.setTruststoreName("generated-truststore.p12");
        defaults.setTruststore(truststore);

        // The chain holds only the truststore's own certificate. Success registers the clients of
        // the matching client system, which the next assertion reads.
        CertificateChainValidator.validateChain(new X509Certificate[] { certificateOf(truststore) }, tls);

        // Exactly one client is authenticated: the one added in setup.
        assertThat(ClientSessions.getAuthenticatedClients()).extracting(RuntimeClient::getClientConfig).containsExactly(client);

        // A truststore made for another name carries a different certificate, which the generated
        // truststore does not contain, so validation must throw.
        X509Certificate foreign = certificateOf(KeyStoreUtils.createTruststore("Fremdsystem"));
        assertThrows(CertificateException.class,
                () -> CertificateChainValidator.validateChain(new X509Certificate[] { foreign }, tls));
    }

    @Test
    void certificateIssuedByATrustedCaAuthenticatesTheClients() throws Exception {
        // The CA store is PKCS12 bytes opened with AuthenticationData.STORE_PASS. Its certificate
        // and private key sit under the alias ca.
        KeyStore humanCa = KeyStore.getInstance("PKCS12");
        humanCa.load(new ByteArrayInputStream(KeyStoreUtils.generateHumanCA()), AuthenticationData.STORE_PASS);
        X509Certificate caCertificate = (X509Certificate) humanCa.getCertificate("ca");
        // Pairs the CA certificate's public key with its private key, so that createCertificate
        // can sign the card's certificate with it.
        KeyPair caKeys = new KeyPair(caCertificate.getPublicKey(), (PrivateKey) humanCa.getKey("ca", AuthenticationData.STORE_PASS));
        SMCB card = new SMCB();
        card.setIccsn("80276883110000000001");
        card.setCardHolderName("Praxis");
        card.setSubjectKeyPair(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        X509Certificate issued = KeyStoreUtils.createCertificate(CertificateType.C_HCI_AUT, card, caKeys).getCertificate();
        // The truststore now holds only the CA certificate, not the issued one. Acceptance below
        // therefore has to come from the issuer's signature rather than from a direct match.
        tls.getDefaultAuthenticationData().setTruststore(KeyStoreUtils.createTruststore(CertificateWrapper.fromCertificate(caCertificate)));

        // The chain passed in is the issued certificate alone, without the CA.
        CertificateChainValidator.validateChain(new X509Certificate[] { issued }, tls);

        assertThat(ClientSessions.getAuthenticatedClients()).extracting(RuntimeClient::getClientConfig).containsExactly(client);
    }

    @Test
    void keystoreOfAnotherHostIsReplacedByOneForTheConfiguredHost() {
        // The keystore is generated for a different host than the configured one; this is the
        // mismatch loadCertificateStore is expected to resolve.
        connector.getConnectorConfig().setHost("konnektor.example");
        connector.getConnectorConfig().setKeystore(KeyStoreUtils.generateKeystore("anderer.example"));

        X509Certificate certificate = (X509Certificate) tls.loadCertificateStore().getCertificateEntry().get().getCertificate().get();

        // The returned certificate's subject holds only a CN equal to the configured host, so the
        // mismatching keystore was not used.
        assertThat(certificate.getSubjectX500Principal().getName()).isEqualTo("CN=konnektor.example");
    }

    /**
     * Opens PKCS12 bytes with STORE_PASS and returns the certificate under the first alias. A
     * store without aliases makes nextElement throw NoSuchElementException.
     */
    private static X509Certificate certificateOf(byte[] pkcs12) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pkcs12), AuthenticationData.STORE_PASS);
        return (X509Certificate) store.getCertificate(store.aliases().nextElement());
    }

}
