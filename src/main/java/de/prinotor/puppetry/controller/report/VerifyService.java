/*
 * Contract for checking a signed document, returning a VerifyDocumentResponse, and reporting
 * whether a document or signature object counts as qualified.
 */
package de.prinotor.puppetry.controller.report;

import de.dranovia.ws.conn.signatureservice.v7.DocumentType;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocument;
import de.dranovia.ws.conn.signatureservice.v7.VerifyDocumentResponse;

import java.security.SignatureException;

import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;

public interface VerifyService {
  /**
   * Implementations report any failure as a SignatureException.
   */
  VerifyDocumentResponse verify(VerifyDocument request) throws SignatureException;

  boolean isQualified(DocumentType doc, ExtendedSignatureObject sigObj);
}
