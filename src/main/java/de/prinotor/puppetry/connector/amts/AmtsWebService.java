/*
 * Serves the eMP/AMTS operations on the card data of a plugged health card. Each of the five
 * service operations builds a CallContext, calls entering, runs authenticate and
 * checkInitialPinStatus, then reads or changes the consent and medication-plan bytes stored on the
 * PluggedCard, and calls exiting in a finally block. writeConsent must have stored consent before
 * writeMP or readMP can succeed, and deleteConsent clears both byte arrays. A ConnectorException,
 * ControllerException or InterruptedException marks the call context failed and is turned into a
 * FaultMessage by ErrorStatusFactory.
 */
package de.prinotor.puppetry.connector.amts;

import de.prinotor.matcher.hamcrest.MatcherConditions;
import de.prinotor.matcher.xsd.XsdMatchers;
import de.prinotor.puppetry.connector.AbstractConnectorService;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.amts.AmtsDocumentConverter;
import de.prinotor.puppetry.controller.amts.EinwilligungVersion;
import de.prinotor.puppetry.controller.amts.SchemaVersion;
import de.prinotor.puppetry.controller.config.ConfigXmlIo;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.Admission;
import de.prinotor.puppetry.domain.config.card.Card;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.PINStatus;
import de.prinotor.puppetry.domain.config.card.amts.AMTS;
import de.prinotor.puppetry.domain.config.card.amts.AMTSSperrstatus;
import de.prinotor.puppetry.domain.config.card.amts.AmtsAntwortverhalten;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.validation.ValidationResult;
import de.prinotor.puppetry.domain.validation.amts.MpValidator;
import de.dranovia.ws.conn.amts.amtsservice.v1.AMTSServicePortType;
import de.dranovia.ws.conn.amts.amtsservice.v1.DeleteConsent;
import de.dranovia.ws.conn.amts.amtsservice.v1.DeleteConsentResponse;
import de.dranovia.ws.conn.amts.amtsservice.v1.FaultMessage;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadConsent;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadConsentResponse;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadMP;
import de.dranovia.ws.conn.amts.amtsservice.v1.ReadMPResponse;
import de.dranovia.ws.conn.amts.amtsservice.v1.WriteConsent;
import de.dranovia.ws.conn.amts.amtsservice.v1.WriteConsentResponse;
import de.dranovia.ws.conn.amts.amtsservice.v1.WriteMP;
import de.dranovia.ws.conn.amts.amtsservice.v1.WriteMPResponse;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.fa.amtss.amts_document.v1.MP;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;

import javax.jws.WebService;
import javax.xml.bind.JAXBException;

import lombok.SneakyThrows;

import org.apache.commons.lang.ArrayUtils;
import org.assertj.core.api.Assertions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Dienste stellen Funktionen  für den Zugriff der eMP/AMTS-Daten der eGK bereit.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.amts.amtsservice.v1.AMTSServicePortType")
public class AmtsWebService extends AbstractConnectorService implements AMTSServicePortType {

    /**
     * authenticate rejects any EHC whose card type is not in this set with E6051.
     */
    private static final EnumSet<CardType> EHC_CARD_TYPES = EnumSet.of(CardType.EHC, CardType.EHC_G21);
    /**
     * Only these two states make the boolean Sperrstatus flag in every response true; any other
     * value, including null, gives false without failing the call.
     */
    private static final EnumSet<AMTSSperrstatus> VALID_SPERRSTATUS = EnumSet.of(AMTSSperrstatus.OFFLINEPRUEFUNG_GUELTIG,
            AMTSSperrstatus.ONLINEPRUEFUNG_GUELTIG_ODER_NICHT_ERMITTELBAR);
    /**
     * Admissions of the HPC accepted by checkHbaAdmission for the writing and deleting operations;
     * any other admission, or a null one, fails with E4085_ACCESS_NOT_ALLOWED.
     */
    private static final EnumSet<Admission> ALLOWED_ADMISSIONS = EnumSet.of(Admission.ARZT, Admission.ZAHNARZT,
            Admission.MITARBEITER_APHOTEKE, Admission.MITARBEITER_ARZT, Admission.MITARBEITER_KRANKENHAUS,
            Admission.MITARBEITER_ZAHNARZT, Admission.APOTHEKER);


    /**
     * Instantiates a new AmtsWebService
     *
     * @param controller the puppetry controller
     * @see de.prinotor.puppetry.connector.AbstractConnectorService
     */
    public AmtsWebService(PuppetryController controller) {
        super(controller);
    }

    private static final Logger LOG = LoggerFactory.getLogger(AmtsWebService.class);

    @Override
    public String getName() {
        return "AMTSService";
    }

    @Override
    public String getAbstract() {
        return "Dienste zum Zugriff der eMP/AMTS-Daten der eGK";
    }

    @Override
    public Version getVersion() {
        return new Version(1, 0, 0);
    }

    @Override
    public String getTargetNamespace(Version version) {
        // For version 1.0.0 this yields the service name under "/amts/" followed by "/v1.0", since
        // the patch number is not part of the namespace.
        return "http://ws.dranovia.de/conn/amts/" + getName() + "/v" + version.getMajor() + "." + version.getMinor();
    }

    /**
     * Passes only the mandant, client system, workplace, optional user id and the given card
     * handle to the ContextValidator; the other optional checks are left empty.
     */
    protected void validateContext(ContextType context, String ehcHandle, ConMethod method) throws ConnectorException {
        final ContextValidator validator = new ContextValidator(getController());
        validator.validateContext(
                context.getMandantId(),
                context.getClientSystemId(),
                context.getWorkplaceId(),
                Optional.ofNullable(context.getUserId()),
                Optional.empty(),
                Optional.ofNullable(ehcHandle),
                Optional.empty(),
                Optional.empty(),
                method);
    }

    @SneakyThrows
    private PluggedCard authenticate(ContextType context, String ehcHandle, String hbaHandle, String sPin, ConMethod method) {
        // The same context is validated twice, first with the EHC handle and then with the HPC
        // handle, so a failure can be reported as E4008 or E6049 depending on which handle caused
        // it.
        try {
            validateContext(context, ehcHandle, method);
        } catch (ConnectorException ex) {
            LOG.error("Fehler beim lesen der EHC");
            throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED, ex);
        }
        try {
            validateContext(context, hbaHandle, method);
        } catch (ConnectorException ex) {
            LOG.error("Fehler beim lesen der HPC");
            throw new ConnectorException(ConError.E6049, ex);
        }

        // Card presence, EHC kind and card type are checked in this order, so a missing card gives
        // E4008, a non-EHC card E113 and an EHC of another type E6051.
        Optional<PluggedCard> ehcCard = findCard(context, ehcHandle);
        if (!ehcCard.isPresent()) {
            throw new ConnectorException(ConError.E4008_CARD_NOT_PLUGGED);
        }
        if (!ehcCard.get().isEHC()) {
            throw new ConnectorException(ConError.E113_READ_VSD_FROM_UNKNOWN_CARD);
        }
        CardType cardType = ehcCard.map(PluggedCard::getCard).map(Card::getCardType).orElse(null);
        if (!EHC_CARD_TYPES.contains(cardType)) {
            throw new ConnectorException(ConError.E6051);
        }
        Optional<PluggedCard> hbaCard = findCard(context, hbaHandle);
        // A missing HPC is not an error here; checkHbaAdmission reports it as E6049 for the
        // operations that call it, while readConsent and readMP proceed without an HPC.
        if (hbaCard.isPresent()) {
            if (hbaCard.get().getPinStatus(hbaCard.get().getBasicPINRef()) != PINStatus.NO_ERROR) {
                throw new ConnectorException(ConError.E4063);
            }
        }
        PluggedCard card = ehcCard.get();
        // cards without an eMP/AMTS application and without AMTS data get a default configuration
        if (card.getEHC().getApplication() != Application.EMP_AMTS && card.getEHC().getAmts() == null) {
            AMTS amts = new AMTS();
            amts.setAntwortverhalten(AmtsAntwortverhalten.ERFOLGSFALL);
            amts.setAnwendungsstatus(true);
            card.getEHC().setAmts(amts);
        }
        AMTS amts = card.getEHC().getAmts();
        // Missing AMTS data or an unset application status counts as inactive.
        if (amts == null || !Optional.ofNullable(amts.getAnwendungsstatus()).orElse(false)) {
            throw new ConnectorException(ConError.E6064);
        }
        // A null MRPIN flag counts as false and fails with E6056.
        boolean mrpin = Optional.ofNullable(amts.getMrpin()).orElse(false);
        if (!mrpin) {
            throw new ConnectorException(ConError.E6056);
        }
        // fromValue returns null for an unknown or null string, which leaves the AMTS PIN
        // reference; only the exact value "Vertreter-PIN" selects the representative PIN.
        PinType requestedPin = PinType.fromValue(sPin);
        PINRef pinRef = PINRef.EHC_AMTS_G2;
        if (requestedPin == PinType.VERTRETER_PIN) {
            pinRef = PINRef.EHC_AMTS_REP;
        }
        // PIN verification runs only when the selected PIN is enabled on the card; a disabled PIN
        // is not verified at all.
        if (card.isPinEnabled(pinRef)) {
            if (!verifyPIN(card, context, pinRef)) {
                throw new ConnectorException(ConError.E6056);
            }
        }
        // The configured response behaviour runs last, so a configured error is only raised for a
        // card that passed every earlier check.
        final AmtsAntwortverhalten answer = amts.getAntwortverhalten();
        if (answer.getOptConError().isPresent()) {
            throw new ConnectorException(answer.getOptConError().get());
        }
        // Returns the EHC, whose AMTS data is non-null and active from here on, which the callers
        // rely on when they read the AMTS object.
        return card;
    }

    @Override
    public DeleteConsentResponse deleteConsent(DeleteConsent parameters) throws FaultMessage {
        final ConMethod method = ConMethod.DELETE_CONSENT;
        final ContextType context = parameters.getContext();
        final String ehcHandle = parameters.getEhcHandle();
        final String hbaHandle = parameters.getHpcHandle();

        final CallContext callContext = new CallContext(method,
                context,
                Arrays.asList(ehcHandle, hbaHandle),
                ehcHandle, hbaHandle);
        // entering runs inside the try so that the finally block calls exiting even when entering
        // or any later step throws.
        try {
            entering(callContext);
            final PluggedCard card = authenticate(context, ehcHandle, hbaHandle, PinType.AMTS_PIN.getValue(), method);
            checkInitialPinStatus(card);
            checkHbaAdmission(context, hbaHandle);

            //AMTS
            final AMTS amts = card.getEHC().getAmts();
            // Deleting requires stored consent; an empty or null consent array fails with E6061
            // and leaves the MP data untouched.
            if (ArrayUtils.isEmpty(card.getConsentData())) {
                throw new ConnectorException(ConError.E6061);
            }
            // Medication-plan data is removed together with the consent, so a later readMP fails
            // with E6061 on the missing consent.
            card.setConsentData(null);
            card.setMpData(null);

            final boolean sperrstatus = isSperrstatusValid(amts);
            final Status status = new Status("OK", null);
            callContext.succeeded();
            return new DeleteConsentResponse(status, sperrstatus);
        } catch (InterruptedException | ConnectorException | ControllerException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.amtsServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    @Override
    public ReadConsentResponse readConsent(ReadConsent parameters) throws FaultMessage {
        final ConMethod method = ConMethod.READ_CONSENT;
        final ContextType context = parameters.getContext();
        final String ehcHandle = parameters.getEhcHandle();
        final String hbaHandle = parameters.getHpcHandle();

        final CallContext callContext = new CallContext(method,
                context,
                Arrays.asList(ehcHandle, hbaHandle),
                ehcHandle, hbaHandle);
        try {
            entering(callContext);
            final PluggedCard card = authenticate(context, ehcHandle, hbaHandle, PinType.AMTS_PIN.getValue(), method);
            checkInitialPinStatus(card);
            //AMTS
            final AMTS amts = card.getEHC().getAmts();
            // Same consent check as deleteConsent; readConsent does not check the HPC admission.
            if (ArrayUtils.isEmpty(card.getConsentData())) {
                throw new ConnectorException(ConError.E6061);
            }
            final Status status = new Status("OK", null);
            final boolean sperrstatus = isSperrstatusValid(amts);
            final byte[] consentData = card.getConsentData();
            callContext.succeeded();
            return new ReadConsentResponse(status, consentData, sperrstatus);
        } catch (InterruptedException | ControllerException | ConnectorException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.amtsServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    @Override
    public ReadMPResponse readMP(ReadMP parameters) throws FaultMessage {
        final ConMethod method = ConMethod.READ_MP;
        final ContextType context = parameters.getContext();
        final String ehcHandle = parameters.getEhcHandle();
        final String hpcHandle = parameters.getHpcHandle();

        final CallContext callContext = new CallContext(method,
                context,
                Arrays.asList(ehcHandle, hpcHandle),
                ehcHandle, hpcHandle);
        try {
            entering(callContext);
            // Unlike the consent operations, the PIN type comes from the request, so the
            // representative PIN can be used here.
            final PluggedCard card = authenticate(context, ehcHandle, hpcHandle, parameters.getUsingPIN(), method);
            checkInitialPinStatus(card);
            //AMTS
            final AMTS amts = card.getEHC().getAmts();
            final byte[] consentData = card.getConsentData();
            // Consent is checked before MP data, so a card without either reports E6061; one with
            // consent but no MP data reports E6068.
            if (consentData == null || ArrayUtils.isEmpty(consentData)) {
                throw new ConnectorException(ConError.E6061);
            }
            final byte[] mpData = card.getMpData();
            if (mpData == null || ArrayUtils.isEmpty(mpData)) {
                throw new ConnectorException(ConError.E6068);
            }
            final Status status = new Status("OK", null);
            // When the AMTS data has no usage value, DEFAULT_USAGE (20) is returned.
            final int usage = Optional.ofNullable(amts.getUsage()).orElse(DEFAULT_USAGE);
            final boolean sperrstatus = isSperrstatusValid(amts);
            callContext.succeeded();
            return new ReadMPResponse(status, mpData, sperrstatus, usage);
        } catch (InterruptedException | ConnectorException | ControllerException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.amtsServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    /**
     * Maps the EHC's initial PIN status to an error; any status not named here passes without an
     * exception.
     */
    private void checkInitialPinStatus(PluggedCard card) throws ConnectorException {
        switch (card.getEHC().getInitialPinStatus()) {
            case LEER_PIN:
            case TRANSPORT_PIN:
                throw new ConnectorException(ConError.E4065);
            case WRONG_TRANSPORT_PIN:
            case RETRY_COUNTER:
                throw new ConnectorException(ConError.E6049, "Die Smartcard (" + card.getCard().getCardType() + ") ist nicht freigeschaltet");
            case PASSWORD_DISABLED:
            case PASSWORD_DISABLED_WRONG_PIN:
            case WRONG_PIN:
                throw new ConnectorException(ConError.E4063);
        }
    }

    @Override
    public WriteConsentResponse writeConsent(WriteConsent parameters) throws FaultMessage {
        final ConMethod method = ConMethod.WRITE_CONSENT;
        final ContextType context = parameters.getContext();
        final String ehcHandle = parameters.getEhcHandle();
        final String hpcHandle = parameters.getHpcHandle();

        final CallContext callContext = new CallContext(method,
                context,
                Arrays.asList(ehcHandle, hpcHandle),
                ehcHandle, hpcHandle);
        try {
            entering(callContext);
            final PluggedCard card = authenticate(context, ehcHandle, hpcHandle, PinType.AMTS_PIN.getValue(), method);
            checkInitialPinStatus(card);
            checkHbaAdmission(context, hpcHandle);
            //AMTS
            final AMTS amts = card.getEHC().getAmts();
            // The consent bytes are schema-checked before being stored, so invalid data never
            // replaces the consent already on the card.
            byte[] consentData = parameters.getConsentData();
            checkConsentData(consentData);
            card.setConsentData(consentData);
            final boolean sperrstatus = isSperrstatusValid(amts);
            final Status status = new Status("OK", null);
            callContext.succeeded();
            return new WriteConsentResponse(status, sperrstatus);
        } catch (InterruptedException | ControllerException | ConnectorException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.amtsServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    @SneakyThrows
    private void checkHbaAdmission(ContextType context, String hbaHandle) {
        // A missing HPC fails with E6049 before its admission is read.
        PluggedCard hbaCard = findCard(context, hbaHandle).orElseThrow(() -> new ConnectorException(ConError.E6049));
        Admission griffbereiche = hbaCard.getHBAOrSMCB().getAdmission();
        if (!ALLOWED_ADMISSIONS.contains(griffbereiche)) {
            throw new ConnectorException(ConError.E4085_ACCESS_NOT_ALLOWED);
        }
    }

    /**
     * Decodes the bytes as ISO-8859-1, which maps every byte to one character, and checks the text
     * against the version 1.0 consent XSD; any failure, including a null array, becomes E6060.
     */
    @SneakyThrows
    private void checkConsentData(byte[] consentData) {
        try {
            final String consentDataStr = new String(consentData, StandardCharsets.ISO_8859_1);
            Assertions.assertThat(consentDataStr).is(MatcherConditions.toMatch(
                    XsdMatchers.matchesXsdResource(EinwilligungVersion.V1_0.getXsdResource())));
        } catch (AssertionError e) {
            throw new ConnectorException(ConError.E6060, e);
        } catch (Exception e) {
            throw new ConnectorException(ConError.E6060, e);
        }
    }

    /**
     * Validates MP data in four steps that each fail before the next: schema check against V1_6
     * (E6058), JAXB unmarshalling (E6058), MpValidator warnings (E6058 with the warning text) and
     * a version-id check against the EHC (E6057).
     */
    @SneakyThrows
    private void checkMpData(byte[] mpData, EHC ehc) {
        try {
            final String mpDataStr = new String(mpData, StandardCharsets.ISO_8859_1);
            Assertions.assertThat(mpDataStr).is(MatcherConditions.toMatch(
                    XsdMatchers.matchesXsdResource(SchemaVersion.V1_6.getSchemaResource())));
        } catch (AssertionError e) {
            throw new ConnectorException(ConError.E6058, e);
        } catch (Exception e) {
            throw new ConnectorException(ConError.E6058, e);
        }
        MP mp;
        try {
            mp = ConfigXmlIo.unmarshalBytesWithCharset(MP.class, mpData, StandardCharsets.ISO_8859_1);
        } catch (JAXBException e) {
            throw new ConnectorException(ConError.E6058, e);
        }

        // The unmarshalled XML is converted to the JSON model because MpValidator works on that
        // model.
        final de.prinotor.puppetry.domain.config.card.amts.json.MP mpJson = new AmtsDocumentConverter().fromXml(mp);

        final ValidationResult result = new MpValidator().validate(mpJson);
        // Warnings are treated as errors: any warning rejects the whole plan.
        if (result.hasWarnings()) {
            final String warnings = result.getWarningsAsString();
            throw new ConnectorException(ConError.E6058, warnings);
        }

        if (MpValidator.versIDhasError(mpJson, ehc)) {
            throw new ConnectorException(ConError.E6057);
        }
    }

    @Override
    public WriteMPResponse writeMP(WriteMP parameters) throws FaultMessage {
        final ConMethod method = ConMethod.WRITE_MP;
        final ContextType context = parameters.getContext();
        final String ehcHandle = parameters.getEhcHandle();
        final String hpcHandle = parameters.getHpcHandle();

        final CallContext callContext = new CallContext(method,
                context,
                Arrays.asList(ehcHandle, hpcHandle),
                ehcHandle, hpcHandle);
        try {
            entering(callContext);
            final PluggedCard card = authenticate(context, ehcHandle, hpcHandle, parameters.getUsingPIN(), method);
            checkInitialPinStatus(card);
            checkHbaAdmission(context, hpcHandle);
            //AMTS
            final AMTS amts = card.getEHC().getAmts();
            // writeMP requires consent already written by writeConsent; without it E6061 is raised
            // before the MP data is looked at.
            final byte[] consentData = card.getConsentData();
            if (consentData == null || ArrayUtils.isEmpty(consentData)) {
                throw new ConnectorException(ConError.E6061);
            }
            final byte[] mpData = parameters.getMPData();
            checkMpData(mpData, card.getEHC());
            // The data is stored only after checkMpData has accepted it, so a rejected plan leaves
            // the previous MP data on the card.
            card.setMpData(parameters.getMPData());
            final boolean sperrstatus = isSperrstatusValid(amts);
            final Status status = new Status("OK", null);
            callContext.succeeded();
            return new WriteMPResponse(status, sperrstatus);
        } catch (InterruptedException | ControllerException | ConnectorException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.amtsServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    private boolean isSperrstatusValid(AMTS amts) {
        return VALID_SPERRSTATUS.contains(amts.getSperrstatus());
    }

    /**
     * Looks a card up by the context's mandant, client system and workplace plus the handle; the
     * result is empty when no such card is found.
     */
    private Optional<PluggedCard> findCard(ContextType internalContext, String cardHandle) {
        return getController().getConnector().findCard(
                internalContext.getMandantId(),
                internalContext.getClientSystemId(),
                internalContext.getWorkplaceId(),
                cardHandle, Optional.empty());
    }


    private static final Integer DEFAULT_USAGE = 20;


}
