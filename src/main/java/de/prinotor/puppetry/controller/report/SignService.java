/*
 * Contract for a signing operation that exposes its request and signature mode and produces a
 * SignResponse from a card, a certificate chain and a private key.
 */
package de.prinotor.puppetry.controller.report;

import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.signatureservice.v7.SignRequest;
import de.dranovia.ws.conn.signatureservice.v7.SignResponse;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface SignService {
  SignRequest getRequest();

  SignatureType2 getMode();

  /**
   * The request comes in as a parameter; SignOperation signs this argument rather than the one
   * returned by getRequest.
   */
  SignResponse sign(PluggedCard card, X509Certificate[] chain, SignRequest request,
                    PrivateKey key, boolean qualifiedSignature);
}
