/*
 * Simulates the VSD service that reads insured-person master data from an electronic health card.
 * readVSD checks the call context and both card handles, then resolves the health card and an
 * SMC-B or HBA card, which must have an error-free basic PIN. If the card configures a PN, that
 * config drives a staged update with delays, progress events, injected errors and card removals.
 * Any configured XML data is then returned gzipped. The call is bracketed by entering and exiting,
 * with succeeded or failed recorded in between. The health card's EHCStateData is changed by
 * reads, so its toggle flag carries over between calls.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.commons.logging.slf4j.format.Formatter;
import de.prinotor.dranovia.connector.events.VsdmEvent;
import de.prinotor.puppetry.connector.encoding.GzipCodec;
import de.prinotor.puppetry.connector.flop.FlopDataTransformer;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.vsdm.SchemaVersion;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.ehc.EHCStateData;
import de.prinotor.puppetry.domain.config.card.ehc.PN;
import de.prinotor.puppetry.domain.config.card.ehc.XMLData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.vsds.vsdservice.v5.FaultMessage;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDServicePortType;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDStatusType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import javax.jws.WebService;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.ws.Holder;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.configuration.ConfigurationException;
import org.xml.sax.SAXException;

/**
 * Published as the implementation of VSDServicePortType; the ServiceEndpointVersionInfo methods
 * below supply its name, description, version and namespace.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.vsds.vsdservice.v5.VSDServicePortType")
public class VsdServiceEndpoint extends AbstractConnectorService implements ServiceEndpointVersionInfo, VSDServicePortType {

    /**
     * The controller goes to the base class, and every later lookup reaches it through
     * getController.
     */
    public VsdServiceEndpoint(PuppetryController controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "VSDService";
    }

    @Override
    public String getAbstract() {
        return "Lesen der Versichertenstammdaten von der eGK. Gegebenenfalls erfolgt vor dem Lesen ein Update der Karte. Dies geschieht, sofern ein Aktualisierungsauftrag vorhanden ist, die Verbindung zur TI besteht und der Eingangsparameter \"Onlinepr\u00fcfung durchf\u00fchren\" gesetzt ist oder eine andere Vorbedingung eingetreten ist";
    }

    @Override
    public Version getVersion() {
        return new Version(5, 2, 0);
    }

    /**
     * Appends the service name and only the major and minor parts of the version to a fixed
     * prefix, so version 5.2.0 ends in "/VSDService/v5.2".
     */
    @Override
    public String getTargetNamespace(Version version) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://ws.dranovia.de/conn/vsds/");
        sb.append(getName());
        sb.append("/v");
        sb.append(version.getMajor());
        sb.append(".");
        sb.append(version.getMinor());
        return sb.toString();
    }

    @Override
    public void readVSD(String contextEhcCardHandle, String contextSmcbCardHandle, boolean checkOnline, boolean readPn, ContextType contextType, Holder<byte[]> holderPd, Holder<byte[]> holderVd, Holder<byte[]> holderGVD, Holder<VSDStatusType> holderStatus, Holder<byte[]> holderPn) throws FaultMessage {
        // The two handles are passed as a list, and every argument, the holders included, is
        // passed as an array, so the call record sees the full input.
        CallContext callContext = new CallContext(ConMethod.READ_VSD, contextType, Arrays.asList(contextEhcCardHandle, contextSmcbCardHandle), new Object[]{contextEhcCardHandle, contextSmcbCardHandle, checkOnline, readPn, contextType, holderPd, holderVd, holderGVD, holderStatus, holderPn});
        try {
            // Runs inside the try, so a failed context validation in auditCall still reaches
            // callContext.failed and is turned into a fault.
            entering(callContext);
            auditCall(contextType, contextEhcCardHandle, ConMethod.READ_VSD);
            auditCall(contextType, contextSmcbCardHandle, ConMethod.READ_VSD);

            // findCard is scoped by mandant, client system and workplace, so a handle outside that
            // context yields E4047 just like an unknown one.
            PluggedCard ehcCard = this.getController().getConnector()
                    .findCard(contextType.getMandantId(), contextType.getClientSystemId(), contextType.getWorkplaceId(), contextEhcCardHandle, Optional.empty())
                    .orElseThrow(() -> new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID));
            // A non-health card gets E4209 with its external type name if its type is known, and
            // E113 otherwise.
            if (!ehcCard.isEHC()) {
                if (ehcCard.isKnown()) {
                    throw new ConnectorException(ConError.E4209_CARD_TYPE_INVALID, Formatter.format(ConError.E4209_CARD_TYPE_INVALID.getErrorText(), ehcCard.getCard().getCardType().external()));
                } else {
                    throw new ConnectorException(ConError.E113_READ_VSD_FROM_UNKNOWN_CARD);
                }
            }
            final EHC ehc = ehcCard.getEHC();

            PluggedCard smcbCard = this.getController().getConnector()
                    .findCard(contextType.getMandantId(), contextType.getClientSystemId(), contextType.getWorkplaceId(), contextSmcbCardHandle, Optional.empty())
                    .orElseThrow(() -> new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID));
            // The second handle must name an SMC-B or an HBA; any other card type gets E4209.
            if (!smcbCard.isSMCB() && !smcbCard.isHBA()) {
                throw new ConnectorException(ConError.E4209_CARD_TYPE_INVALID, Formatter.format(ConError.E4209_CARD_TYPE_INVALID.getErrorText(), smcbCard.getCard().getCardType().external()));
            }
            // Any basic PIN status other than NO_ERROR, not only a blocked one, rejects the call
            // with E3041.
            if (smcbCard.getPinStatus(smcbCard.getBasicPINRef()) != PINStatus.NO_ERROR) {
                throw new ConnectorException(ConError.E3041_SM_B_NOT_ACTIVE);
            }

            // Takes the first matching client; an empty result throws a RuntimeException, which
            // the catch below converts into a fault.
            RuntimeClient rc = this.getController().getConnector()
                    .findClientByIds(contextType.getMandantId(), contextType.getClientSystemId(), Optional.of(contextType.getWorkplaceId()))
                    .get(0);

            PN pn = ehc.getStatus().getPn();
            Date pnReadDate = null;
            boolean online = this.getController().getConnector().getConnectorConfig().isOnline();
            // Without a PN config the whole update simulation is skipped and the data is read
            // straight away.
            if (pn != null) {
                if (pn.removeCardBeforeValidateCard()) {
                    removeCard(pn, ehcCard);
                    throw new ConnectorException(pn.getErrorCode().get());
                }
                // The sleeps only imitate card and network timing; an interrupt ends up in the
                // InterruptedException catch and becomes a fault.
                Thread.sleep(1000);
                if (pn.isThrowError(online, checkOnline)) {
                    throw new ConnectorException(pn.getErrorCode().get());
                }
                // The else branch belongs to this outer test, so offline or non-checking calls
                // wait one second. Online checking calls with only updatePossible set skip both
                // the wait and the update.
                if (online && checkOnline && (pn.isHasUpdates() || pn.isUpdatePossible())) {
                    if (pn.isHasUpdates()) {
                        notifyProgress(VsdmEvent.VSDM_PROGRESS_UPDATE, rc, ehcCard);
                        Thread.sleep(2000);
                        if (pn.removeCardDuringUpdate()) {
                            removeCard(pn, ehcCard);
                            Thread.sleep(500);
                            throw new ConnectorException(pn.getErrorCode().get());
                        }
                        Thread.sleep(2000);
                        if (pn.isUpdatePossible()) {
                            // The date is taken only when the update is also possible; it later
                            // replaces the card's stored last-update date in the status.
                            pnReadDate = new Date();
                        }
                        if (pn.isThrowErrorAfterUpdate()) {
                            throw new ConnectorException(pn.getErrorCode().get());
                        }
                    }
                } else {
                    Thread.sleep(1000);
                }
                // This check runs on every path through the PN block, after any update, so the
                // card can be pulled just before the data read.
                if (pn.removeCardBeforeReadVSD()) {
                    removeCard(pn, ehcCard);
                    throw new ConnectorException(pn.getErrorCode().get());
                }
            }

            XMLData xmlData = ehc.getXmlData();
            // Without XML data the holders are left untouched and the call still counts as
            // succeeded.
            if (xmlData != null) {
                notifyProgress(VsdmEvent.VDSM_PROGRESS_READVSD, rc, ehcCard);
                Thread.sleep(300);

                byte[] pd = xmlData.getPd();
                byte[] vd = xmlData.getVd();
                byte[] gvd = xmlData.getGvd();

                // with toggling enabled, every second read returns the transformed data
                EHCStateData stateData = ehc.getStatus();
                // Example: with the flag false, a read returns the stored data and sets the flag.
                // The next read clears it and returns the transformed pd, vd and gvd.
                if (stateData.isToggleData()) {
                    if (stateData.isRetrievedData()) {
                        stateData.setRetrievedData(false);
                        pd = FlopDataTransformer.replaceStreet(pd);
                        vd = FlopDataTransformer.setPeriod(vd);
                        gvd = FlopDataTransformer.toggleStatus(gvd);
                    } else {
                        stateData.setRetrievedData(true);
                    }
                }

                if (readPn) {
                    // Unless the PN is overridden, the mapper first updates the card's PN from the
                    // online flag; a null result afterwards is reported as E3040.
                    if (!xmlData.isPnOverride()) {
                        SchemaVersion.getDefault().getMapper().updatePn(ehc, online);
                    }
                    byte[] pnBytes = xmlData.getPn();
                    if (pnBytes == null) {
                        throw new ConnectorException(ConError.E3040_NO_PN);
                    }
                    holderPn.value = GzipCodec.gzip(pnBytes);
                }

                // Each data block is gzipped separately, while the stored card data stays
                // uncompressed.
                holderPd.value = GzipCodec.gzip(pd);
                holderVd.value = GzipCodec.gzip(vd);
                holderGVD.value = GzipCodec.gzip(gvd);

                // The status date is the simulated update time if one was set above, and the
                // card's stored last-update date otherwise.
                Date d = (pnReadDate != null ? pnReadDate : ehc.getData().getLastUpdate());
                // Status code "0" is always sent, with the schema version taken from the card
                // data.
                holderStatus.value = new VSDStatusType("0", ConnectorInfos.toXmlDate(d, false), ehc.getData().getSchemaVersion());
            }

            callContext.succeeded();
        } catch (RuntimeException | ConnectorException | ConfigurationException | ControllerException | InterruptedException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.vsdServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    /**
     * Sends the card and terminal details of the plugged card to the event service, addressed to
     * the caller's client config; the slot id is sent as a string.
     */
    public void notifyProgress(VsdmEvent event, RuntimeClient client, PluggedCard pluggedCard) throws ControllerException {
        Card card = pluggedCard.getCard();
        String cardHandle = pluggedCard.getCardHandle();
        String iccsn = card.getIccsn();
        String ctId = pluggedCard.getCtId();
        String slotId = "" + pluggedCard.getSlotId();
        String cardHolderName = card.getCardHolderName();
        String insuredId = card.getInsuredId();

        this.getController().getEventServiceController().sendEventValues(event, Optional.of(client.getClientConfig()), cardHandle, iccsn, ctId, slotId, cardHolderName, insuredId);
    }

    /**
     * The card is removed through the mail service, passing true as its flag.
     */
    protected void removeCard(PN pn, PluggedCard card) throws ConfigurationException {
        this.getController().getMailService().removeCard(card, true);
    }

    /**
     * A new validator is built for each call; a null user id or card handle becomes an empty
     * Optional rather than an error here.
     */
    protected void auditCall(ContextType contextType, String cardHandle, ConMethod method) {
        final ContextValidator validator = new ContextValidator(getController());
        validator.validateContext(contextType.getMandantId(), contextType.getClientSystemId(), contextType.getWorkplaceId(), Optional.ofNullable(contextType.getUserId()), Optional.empty(), Optional.ofNullable(cardHandle), Optional.empty(), Optional.empty(), method);
    }

}
