/*
 * Creates a signature for a sign request with a supplied private key and certificate chain through
 * SigningEngine, and packs the result into a SignResponse. The mode fixed at construction chooses
 * the digest for PKCS#1 and supplies the URI stored in the returned Base64Signature. The response
 * echoes the document's metadata with emptied data, plus the signature object and request ID.
 * Runtime failures become a ConnectorException with E4001_INTERNAL.
 */
package de.prinotor.puppetry.controller.report;

import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.controller.sigupdate.SigUpdateType;
import de.prinotor.puppetry.controller.sigupdate.SigningEngine;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.SneakyThrows;

import oasis.names.tc.dss._1_0.core.schema.Base64Data;
import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignOperation implements SignService {
  private static final Logger log = LoggerFactory.getLogger(SignOperation.class);

  /**
   * Exposed through getRequest only; sign works on its own request parameter, not this field.
   */
  private final SignRequest request;
  private final PuppetryController connector;
  private final SignatureType2 mode;

  public SignOperation(PuppetryController connector, SignRequest request, SignatureType2 mode) {
    this.connector = connector;
    this.request = request;
    this.mode = mode;
  }

  @Override
  public SignRequest getRequest() {
    return request;
  }

  protected PuppetryController getConnector() {
    return connector;
  }

  @Override
  public SignatureType2 getMode() {
    return mode;
  }

  @Override
  @SneakyThrows
  public SignResponse sign(PluggedCard card, X509Certificate[] chain, SignRequest request,
                           PrivateKey key, boolean qualifiedSignature) {
    final SignResponse signResponse = new SignResponse();
    try {
      final DocumentType signData = request.getDocument();
      // Defaults to false when IncludeEContent is absent; the value is passed to createSignature.
      boolean explicit = false;
      if ((request.getOptionalInputs() != null)
          && (request.getOptionalInputs().getIncludeEContent() != null)) {
        explicit = request.getOptionalInputs().getIncludeEContent();
      }
      final byte[] data = signData.getBase64Data().getValue();
      SigningEngine se = new SigningEngine(key, chain);

      // For PKCS#1 the digest algorithm is derived from the length of the supplied data
      DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
      // Example: 48 bytes of input selects SHA-384, 64 bytes selects SHA-512, and any other length
      // (such as 32) keeps SHA-256; other modes always use SHA-256.
      if ((SignatureType2.PKCS1.equals(getMode()))) {
        if (data.length == 48) {
          digestAlgorithm = DigestAlgorithm.SHA384;
        } else if (data.length == 64) {
          digestAlgorithm = DigestAlgorithm.SHA512;
        }
      }
      // Stays null when no ReturnUpdatedSignature was requested, and that null is what
      // SigUpdateType.fromUri receives.
      String suri = null;
      if ((request.getOptionalInputs() != null)
          && (request.getOptionalInputs().getReturnUpdatedSignature() != null)) {
        suri = request.getOptionalInputs().getReturnUpdatedSignature().getType();
      }
      SigUpdateType updateType = SigUpdateType.fromUri(suri);
      byte[] sign = se.createSignature(data, updateType, digestAlgorithm, explicit);
      final ExtendedSignatureObject extendedSignatureObject = new ExtendedSignatureObject();

      final DocumentType docEmpty = new DocumentType();
      // Keeps the caller's ID, or builds one such as "ID-12345" from a random non-negative int.
      docEmpty.setID(Optional.ofNullable(signData.getID()).orElseGet(() -> "ID-" + RandomUtils.nextInt()));
      docEmpty.setRefType(signData.getRefType());
      docEmpty.setRefURI(signData.getRefURI());
      // An empty schema reference list is replaced by null rather than copied.
      docEmpty.setSchemaRefs(signData.getSchemaRefs().isEmpty() ? null : signData.getSchemaRefs());
      docEmpty.setShortText(signData.getShortText());
      final Base64Data base64Data = new Base64Data();
      // The echoed document holds an empty byte array, so only its metadata is returned, never the
      // signed content.
      base64Data.setValue(new byte[0]);
      docEmpty.setBase64Data(base64Data);
      final SignResponse.OptionalOutputs outputs = new SignResponse.OptionalOutputs();
      outputs.setDocumentWithSignature(docEmpty);
      signResponse.setOptionalOutputs(outputs);

      // Both branches store the same Base64Signature with the mode URI; the explicit flag only
      // takes effect earlier, inside createSignature.
      if (!explicit) {
        extendedSignatureObject.setBase64Signature(new Base64Signature(sign, getMode().getUri()));
        signResponse.setSignatureObject(extendedSignatureObject);
      } else {
        final Base64Signature base64Signature =
            new Base64Signature(sign, getMode().getUri());
        extendedSignatureObject.setBase64Signature(base64Signature);
        signResponse.setSignatureObject(extendedSignatureObject);
      }
      signResponse.setRequestID(request.getRequestID());
    } catch (final RuntimeException e) {
      log.error("Unable to sign document. Reason: " + e.getMessage(), e);
      throw new ConnectorException(ConError.E4001_INTERNAL, e.getMessage(), e);
    }
    return signResponse;
  }
}
