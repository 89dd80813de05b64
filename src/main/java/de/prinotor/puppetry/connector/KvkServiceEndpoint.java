/*
 * Exposes the KVK read service, which returns encoded insured data from a plugged card. readKVK
 * validates the call context and finds the plugged card within that context. It rejects a card
 * that is not a KVK, waits briefly, then encodes the card's stored data with KvkDataEncoder. Each
 * failure is mapped to a specific ConError and rethrown as the service FaultMessage, while
 * entering and exiting frame the call. The target namespace is built here from the version instead
 * of being inherited.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.puppetry.connector.kvk.KvkDataEncoder;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.vsds.kvkservice.v4.FaultMessage;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKServicePortType;

import java.util.Optional;

import javax.jws.WebService;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "de.dranovia.ws.conn.vsds.kvkservice.v4.KVKServicePortType")
public class KvkServiceEndpoint extends AbstractConnectorService implements ServiceEndpointVersionInfo, KVKServicePortType
{
	private static final Logger log = LoggerFactory.getLogger(KvkServiceEndpoint.class);
	
	public KvkServiceEndpoint(PuppetryController controller)
	{
		super(controller);
	}
	
	@Override
	public String getName()
	{
		return "KVKService";
	}
	
	@Override
	public String getAbstract()
	{
		return "Lesen der Versichertenstammdaten von der KVK.";
	}
	
	@Override
	public Version getVersion()
	{
		// The service version reported to clients is 4.0.0.
		return new Version(4, 0, 0);
	}
	
	@Override
	public String getTargetNamespace(Version version)
	{
		// Appends the service name and "/v" with major.minor only, so version 4.0.0 ends in
		// "/KvkService/v4.0".
		StringBuilder tns = new StringBuilder();
		tns.append("http://ws.dranovia.de/conn/vsds/");
		tns.append("KvkService");
		tns.append("/v");
		tns.append(version.getMajor());
		tns.append(".");
		tns.append(version.getMinor());
		return tns.toString();
	}
	
	public byte[] readKVK(String cardHandle, ContextType context) throws FaultMessage
	{
		// The card handle is passed to the call context separately as well as within the raw
		// argument array.
		CallContext ctx = new CallContext(ConMethod.READ_KVK, context, Optional.empty(), Optional.ofNullable(cardHandle), new Object[] {
			cardHandle,
			context
		});
		
		byte[] data = null;
		
		try {
			entering(ctx);
			
			authorize(context, cardHandle, ConMethod.READ_KVK);
			
			// The card is searched only within the caller's mandant, client system and workplace;
			// no match means E4047, an invalid card handle.
			PluggedCard plugged = getController().getConnector()
				.findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(), cardHandle, Optional.empty())
				.orElseThrow(() -> new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID));
			
			if (!plugged.isKVK()) {
				// The error text is formatted with the card's external type name, so the caller
				// sees which type was found.
				throw new ConnectorException(ConError.E4209_CARD_TYPE_INVALID, Formatter.format(ConError.E4209_CARD_TYPE_INVALID.getErrorText(), plugged.getCard()
					.getCardType()
					.external()));
			} else {
				// KVK data is held on the card's EHC configuration object.
				EHC cfg = plugged.getEHC();
				
				// block here ...
				Thread.sleep(200);
				
				VSDMData vsdmData = cfg.getData();
				if (vsdmData == null) {
					// A card without stored data yields E3020.
					throw new ConnectorException(ConError.E3020_READ_KVK_ERROR);
				}
				
				try {
					data = new KvkDataEncoder(vsdmData, cfg.getCertExpirationDate()).encode();
				} catch (RuntimeException re) {
					log.error("Could not create KVK data", re);
					// Encoder failures are logged with their cause but reported to the caller only
					// as E3021.
					throw new ConnectorException(ConError.E3021_READ_KVK_VALUE_ERROR);
				}
			}
			
			ctx.succeeded();
		} catch (RuntimeException | ConnectorException | InterruptedException re) {
			ctx.failed(re);
			throw ErrorStatusFactory.kvkServiceFault(this, re);
		} finally {
			// The result is logged as a hex string, or null when no data was produced.
			String hex = data != null ? Hex.toHexString(data) : null;
			exiting(ctx, hex);
		}
		
		return data;
	}
	
	/**
	 * Same context validation as the encryption endpoint, except that no card-present flag is
	 * passed.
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
			Optional.empty(),
			Optional.empty(),
			method);
		
		Optional<PluggedCard> card = v.findPluggedCard(Optional.ofNullable(cardHandle));
		if (card.isPresent()) {
			if (card.get().getEHC().getCardType() != CardType.KVK) {
			}
		}
	}
}
