/*
 * Exposes the encryption web service by delegating to the controller's document crypto component.
 * Each operation runs the same frame: it creates a CallContext, calls entering, does the work and
 * marks success. On a RuntimeException or ConnectorException it marks failure and rethrows as a
 * service FaultMessage, and exiting always runs in finally with the response. Name, description
 * and version are reported through ServiceEndpointVersionInfo.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.dranovia.ws.conn.connectorcommon.v5.DocumentType;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.DecryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocument;
import de.dranovia.ws.conn.encryptionservice.v6.EncryptDocumentResponse;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.EncryptionServicePortType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.FaultMessage;

import java.util.Optional;

import javax.jws.WebService;

/**
 * JAX-WS binds this class to the encryption service port type named here.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.encryptionservice.wsdl.v6.EncryptionServicePortType")
public class EncryptionServiceEndpoint extends AbstractConnectorService implements ServiceEndpointVersionInfo, EncryptionServicePortType
{
	
	public EncryptionServiceEndpoint(PuppetryController controller)
	{
		super(controller);
	}
	
	@Override
	public String getName()
	{
		return "EncryptionService";
	}
	
	@Override
	public String getAbstract()
	{
		return "Der Verschlüsselungsdienst bietet Schnittstellen zum hybriden und symmetrischen Ver- und Entschlüsseln von Dokumenten an.";
	}
	
	@Override
	public Version getVersion()
	{
		// The service version reported to clients is 6.1.0.
		return new Version(6, 1, 0);
	}
	
	@Override
	public EncryptDocumentResponse encryptDocument(EncryptDocument parameter) throws FaultMessage
	{
		CallContext ctx = new CallContext(ConMethod.ENCRYPT_DOCUMENT, parameter.getContext(), parameter);
		EncryptDocumentResponse response = new EncryptDocumentResponse();
		
		try {
			// entering must run before the work so that exiting in finally pairs with it on every
			// path.
			entering(ctx);
			
			DocumentType input = parameter.getDocument();
			// Encryption uses recipient certificates from the card certificate service and
			// performs no card-handle authorization.
			DocumentType encDoc = getController().getDocumentCrypto().encryptDocument(parameter.getContext(), input, getController().getCardCertificateService());
			
			// When the connector is offline, the result still goes out, but warning W1039 is added
			// to the status.
			if (!getController().getConnectorConfigurator().getConnector().isOnline()) {
				response.setStatus(ErrorStatusFactory.applyError(response.getStatus(), ConError.W1039_NO_OCSP_CHECK));
			}
			
			response.setDocument(encDoc);
			
			response.setOptionalOutputs(null);
			// Normalizing after the optional warning yields a status whether or not a warning was
			// applied.
			response.setStatus(ErrorStatusFactory.normalizeStatus(response.getStatus()));
			
			ctx.succeeded();
		} catch (RuntimeException | ConnectorException re) {
			ctx.failed(re);
			// Both runtime and connector failures become the service's FaultMessage, after the
			// call context records the failure.
			throw ErrorStatusFactory.encryptionServiceFault(this, re);
		} finally {
			exiting(ctx, response);
		}
		
		return response;
	}
	
	@Override
	public DecryptDocumentResponse decryptDocument(DecryptDocument parameter) throws FaultMessage
	{
		CallContext ctx = new CallContext(ConMethod.DECRYPT_DOCUMENT, parameter.getContext(), parameter);
		DecryptDocumentResponse response = new DecryptDocumentResponse();
		
		try {
			entering(ctx);
			
			DocumentType input = parameter.getDocument();
			// A missing PrivateKeyOnCard element raises a RuntimeException here, which the catch
			// below turns into a fault.
			String cardHandle = parameter.getPrivateKeyOnCard().getCardHandle();
			
			// Authorization runs before decryption, so an invalid context or card handle fails
			// before the document is processed.
			authorize(parameter.getContext(), cardHandle, ConMethod.DECRYPT_DOCUMENT);
			
			DocumentType decDoc = getController().getDocumentCrypto().decryptDocument(parameter.getContext(), input);
			response.setDocument(decDoc);
			
			response.setOptionalOutputs(null);
			// Unlike encryption, a successful decryption always reports a plain OK status.
			response.setStatus(ErrorStatusFactory.okStatus());
			
			ctx.succeeded();
		} catch (RuntimeException | ConnectorException re) {
			ctx.failed(re);
			throw ErrorStatusFactory.encryptionServiceFault(this, re);
		} finally {
			exiting(ctx, response);
		}
		
		return response;
	}
	
	/**
	 * Validates mandant, client system, workplace and optional user against the controller,
	 * passing the card handle and whether one was given.
	 */
	protected void authorize(ContextType context, String cardHandle, ConMethod method)
	{
		ContextValidator v = new ContextValidator(getController());
		v.validateContext(
			context.getMandantId(),
			context.getClientSystemId(),
			context.getWorkplaceId(),
			Optional.ofNullable(context.getUserId()),
			Optional.empty(),
			Optional.ofNullable(cardHandle),
			Optional.ofNullable(cardHandle != null),
			Optional.empty(),
			method);
	}
}
