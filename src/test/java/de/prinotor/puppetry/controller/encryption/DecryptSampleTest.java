/*
 * Drives SimulatedDocumentCrypto.decryptDocument against a connector loaded from the shipped
 * configuration in a temporary work folder. The connector has one client, one connected terminal
 * and an SMC-B with QES data in slot 1. The request's context carries the client's principal,
 * client system and workplace ids, which lead the crypto to the terminal and the plugged card. The
 * card's DecryptDocument setting then selects which shipped sample comes back. The setting is
 * changed on the same card object between calls, so each call reads the current value.
 */
package de.prinotor.puppetry.controller.encryption;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.prinotor.puppetry.ShippedConfiguration;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.config.Client;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.Terminal;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.qes.DecryptDocument;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.runtime.RuntimeConnector;
import de.prinotor.puppetry.domain.runtime.RuntimeTerminal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DecryptDocument answers with the shipped sample the plugged card's QES data chooses
 * (conf/dranovia/QES/DeencryptedFiles), under the request's ID.
 */
class DecryptSampleTest {

  @TempDir
  Path work;

  @AfterEach
  void forgetLicence() throws Exception {
    // Runs after each test, so the configuration set up by use does not carry over into other
    // tests in the same JVM.
    ShippedConfiguration.forget();
  }

  @Test
  void decryptAnswersWithTheChosenSample() throws Exception {
    // Must run before ConfigurationManager loads anything, because the config and runtime data
    // loaded below come from this work folder.
    ShippedConfiguration.use(work);
    final PuppetryConfig config = ConfigurationManager.getInstance().loadPuppetryConfig();
    final RuntimeConnector connector = new RuntimeConnector(config, ConfigurationManager.getInstance().load(RuntimeData.class, "1"));
    final Terminal terminal = Terminal.createPersistentTerminal(new Terminal());
    terminal.setCtId("CT-1");
    final Client client = Client.createPersistentClient(new Client());
    client.setPrincipalId("Mandant");
    client.setClientSystemId("Client-System");
    client.setWorkplaceId("Arbeitsplatz1");
    client.addTerminal(terminal);
    // The client goes into both the config and the running connector; findTerminalById below
    // searches the connector.
    config.addClient(client);
    connector.addClient(client);
    final SMCB smcb = SMCB.createPersistentSMCB();
    smcb.setQesData(new QesData());
    // The same SMCB object is registered in the config and plugged into slot 1 below, so later
    // changes to its QES data are seen by the crypto without plugging it again.
    config.addSmcb(smcb);
    final RuntimeTerminal runtimeTerminal = connector.findTerminalById(client.getId(), terminal.getId()).get();
    runtimeTerminal.getRuntimeConfig().setConnected(true);
    runtimeTerminal.addCard(1, smcb);

    final ContextType context = new ContextType();
    // These three ids are set to equal the client's ids above, so the request resolves to that
    // client's terminal.
    context.setMandantId("Mandant");
    context.setClientSystemId("Client-System");
    context.setWorkplaceId("Arbeitsplatz1");
    final DocumentType request = new DocumentType();
    request.setID("Dokument-1");
    // The payload bytes are arbitrary: each answer below is a shipped sample, not a decryption of
    // these bytes.
    request.setBase64Data(new Base64Data(new byte[] {1, 2, 3}, "application/pkcs7-mime"));
    final SimulatedDocumentCrypto crypto = new SimulatedDocumentCrypto(connector);

    // With a fresh QesData, the sample comes back as XML in Base64XML rather than in Base64Data,
    // and it keeps the request's ID.
    DocumentType answer = crypto.decryptDocument(context, request);
    assertThat(answer.getID()).isEqualTo("Dokument-1");
    assertThat(new String(answer.getBase64XML(), StandardCharsets.UTF_8)).contains("<Dokument>");

    smcb.getQesData().setDecryptDocument(DecryptDocument.CMS_DOCUMENT);
    answer = crypto.decryptDocument(context, request);
    assertThat(new String(answer.getBase64Data().getValue(), StandardCharsets.UTF_8)).startsWith("Beispieldokument");

    // The S/MIME sample keeps the request's MIME type and is parsed as a MIME message, with a null
    // session that is only needed for parsing, to check its subject.
    smcb.getQesData().setDecryptDocument(DecryptDocument.S_MIME_MESSAGE);
    answer = crypto.decryptDocument(context, request);
    assertThat(answer.getBase64Data().getMimeType()).isEqualTo("application/pkcs7-mime");
    final MimeMessage message = new MimeMessage((Session) null, new ByteArrayInputStream(answer.getBase64Data().getValue()));
    assertThat(message.getSubject()).isEqualTo("Beispielnachricht");
  }
}
