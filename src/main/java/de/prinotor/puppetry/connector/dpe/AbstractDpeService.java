/*
 * Shared base for the DPE web service. It finds plugged cards through the controller's connector,
 * using the mandant, client system and workplace of the call context, and checks before an
 * operation that the eHC and the HPC can be reached and used. checkCardsReadable first validates
 * the context once for each card handle through requestCardAccess, and only then looks both cards
 * up with findPluggedCard. The subclass supplies getName, which becomes part of the target
 * namespace.
 */
package de.prinotor.puppetry.connector.dpe;

import de.prinotor.puppetry.connector.AbstractConnectorService;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.util.EnumSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDpeService extends AbstractConnectorService{
	
	/**
	 * Only these eHC types pass checkCardsReadable. A card with no type yields null here, which
	 * EnumSet.contains rejects, so it also ends in E113.
	 */
	private static final EnumSet<CardType> ALLOWED_CARD_TYPES = EnumSet.of(CardType.EHC, CardType.EHC_G21);
	/**
	 * Used as the detail text of the E5501 error when a read card's verification result is
	 * anything other than VALID.
	 */
	static final String MORE_INFO_MESSAGE = "Weitere Informationen k\u00f6nnen dem Pru\u0308fprotokoll (Element VerificationResult) entnommen werden.";
	private static final Logger LOG = LoggerFactory.getLogger(AbstractDpeService.class);
	
	public AbstractDpeService(PuppetryController controller) {
		super(controller);
	}	

	
	/**
	 * An empty result means the connector has no card for this handle in the context's mandant,
	 * client system and workplace; each caller maps that to its own error code.
	 */
	Optional<PluggedCard> findPluggedCard(ContextType context, String ehcHandle) {
		return this.getController().getConnector().findCard(context.getMandantId(), 
				context.getClientSystemId(), 
				context.getWorkplaceId(), 
				ehcHandle, 
				Optional.empty());
	}
	
	/**
	 * Checks that both cards are accessible in the given context, that the eHC has an allowed card type
	 * and that the basic PIN of the HPC is in a usable state.
	 */
	public void checkCardsReadable(final ContextType context, final String ehcHandle, final String hpcHandle, final ConMethod method) throws ConnectorException {

			// Context failures are rethrown as a card-specific error with the original as cause:
			// E5014 for the eHC, E5015 for the HPC.
			try { requestCardAccess(context, ehcHandle, method); } 
			catch (ConnectorException e) { 
				LOG.error("Fehler beim lesen der EHC");
				throw new ConnectorException(ConError.E5014_NO_EGK_ACCESS, e); 
			}
			
			try { requestCardAccess(context, hpcHandle, method); } 
			catch (ConnectorException e) { 
				LOG.error("Fehler beim lesen der HPC");
				throw new ConnectorException(ConError.E5015_NO_SMC_ACCESS, e); 
			}
					
			// == get the eGK to check its type
			Optional<PluggedCard> egkOpt = findPluggedCard(context, ehcHandle);
			if (!egkOpt.isPresent()) 	{ throw new ConnectorException(ConError.E5014_NO_EGK_ACCESS); }
			if (!egkOpt.get().isEHC()) 	{ throw new ConnectorException(ConError.E113_READ_VSD_FROM_UNKNOWN_CARD); }
			
			// == Check for allowed card type ===================================..
			CardType ct = egkOpt.map(PluggedCard::getCard).map(Card::getCardType).orElse(null);
			if (!ALLOWED_CARD_TYPES.contains(ct)) { throw new ConnectorException(ConError.E113_READ_VSD_FROM_UNKNOWN_CARD); }
	
			// == SMC-B: basic PIN must not be in an error state
			Optional<PluggedCard> smcbOpt = findPluggedCard(context, hpcHandle);
			// An HPC the lookup cannot find passes this check; only a found card whose basic PIN
			// status differs from NO_ERROR is rejected here.
			if (smcbOpt.isPresent() && smcbOpt.get().getPinStatus(smcbOpt.get().getBasicPINRef()) != PINStatus.NO_ERROR) {
				throw new ConnectorException(ConError.E5001_NOT_ACTIVE);
			}
	}


	/** Validates the call context for the given card handle. */
	protected void requestCardAccess(final ContextType context, final String cardHandle, final ConMethod method) throws ConnectorException {
		// The user id and card handle are wrapped with ofNullable, so a missing user id reaches
		// the validator as an empty Optional and not as null.
		new ContextValidator(this.getController()).validateContext(context.getMandantId(), context.getClientSystemId(),
				context.getWorkplaceId(), Optional.ofNullable(context.getUserId()),
				Optional.empty(), Optional.ofNullable(cardHandle),
				Optional.empty(), Optional.empty(), method);

	}

	/** Namespace-Aufbau :=	http://ws.dranovia.de/conn/nfds/" + connectorName + "/WSDL/v" + Major + "." + Minor */
	@Override
	public String getTargetNamespace(Version v) {
		// Only major and minor are used, so a service named DPEService at version 1.0.0 ends in
		// DPEService/WSDL/v1.0 and the patch level is dropped.
		return "http://ws.dranovia.de/conn/nfds/" + getName() + "/WSDL/v" + v.getMajor() + "." + v.getMinor();
	}
	
	
}
