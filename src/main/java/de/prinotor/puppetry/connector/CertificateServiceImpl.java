/*
 * Serves the certificate web service: it lists card certificate expirations, reads card
 * certificates and verifies certificates. Every operation follows the same sequence: build a
 * CallContext, call entering, validate the context, do the work, set an OK status, then mark the
 * context succeeded or failed, with exiting in finally. checkCertificateExpiration builds the list
 * from the connector's plugged cards, sends an expiration event for each card that has not yet
 * expired, and adds an entry for the certificate in the TLS helper's store when no card handle is
 * given. Reading and verifying are passed on to the card certificate service. Exceptions are
 * mapped to FaultMessage by ErrorStatusFactory.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.dranovia.connector.events.CertEventType;
import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.qes.OID;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.config.hook.ConMethod;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.prinotor.puppetry.domain.runtime.RuntimeClient;
import de.dranovia.ws.conn.certificateservice.v6.CertificateExpirationType;
import de.dranovia.ws.conn.certificateservice.v6.CryptType;
import de.dranovia.ws.conn.certificateservice.v6.ReadCardCertificate;
import de.dranovia.ws.conn.certificateservice.v6.VerifyCertificateResponse;
import de.dranovia.ws.conn.certificateservice.wsdl.v6.CertificateServicePortType;
import de.dranovia.ws.conn.certificateservice.wsdl.v6.FaultMessage;
import de.dranovia.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.dranovia.ws.conn.connectorcommon.v5.Status;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;

import java.io.IOException;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.jws.WebService;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "de.dranovia.ws.conn.certificateservice.wsdl.v6.CertificateServicePortType")
public class CertificateServiceImpl extends AbstractConnectorService implements ServiceEndpointVersionInfo, CertificateServicePortType {

    private static final Logger logger = LoggerFactory.getLogger(CertificateServiceImpl.class);

    public CertificateServiceImpl(PuppetryController controller) {
        super(controller);
    }

    @Override
    public String getName() {
        return "CertificateService";
    }

    @Override
    public String getAbstract() {
        // Returns a fixed German-language description of the service.
        return "Der Zertifikatsdienst bietet eine Schnittstelle zur Überprüfung der Gültigkeit von Zertifikaten an. " +
                "Dies geschieht auf Grundlage des durch den Vertrauensanker TSL-CA-SignerZertifikat und eine aktuelle, gültige TSL aufgespannten Vertrauensraums sowie unter " +
                "Berücksichtigung von aktuellen Statusinformationen (OCSP, CRL). " +
                "Die Zertifikatsprüfung wird sowohl für nonQES- als auch für QES-Zertifikate unterstützt.";
    }

    @Override
    public Version getVersion() {
        return new Version(6, 0, 0);
    }

    @Override
    public void checkCertificateExpiration(String cardHandle, ContextType context, CryptType cryptType, Holder<Status> status, Holder<List<CertificateExpirationType>> expirationList) throws FaultMessage {
        // No terminal id is known for this call; the card handle, when given, is recorded.
        CallContext callContext = new CallContext(ConMethod.CHECK_CERTIFICATE_EXPIRATION, context, Optional.empty(), Optional.ofNullable(cardHandle),
                cardHandle, context, status, expirationList);
        try {
            entering(callContext);

            // Passing the card handle makes the validator receive a present handle and a true
            // flag.
            logOperation(context, cardHandle, ConMethod.CHECK_CERTIFICATE_EXPIRATION);

            // Only the first client returned for the context is used. An empty list makes get(0)
            // throw IndexOutOfBoundsException, which the RuntimeException catch turns into a
            // fault.
            RuntimeClient crt = getController().getConnector().findClientByIds(context.getMandantId(), context.getClientSystemId(), Optional.of(context.getWorkplaceId())).get(0);
            expirationList.value = new ArrayList<>();
            // With a handle only that card is listed, and an unknown handle fails with E4047.
            // Without one, every card of the mandant and client system is listed, whatever its
            // workplace, followed by the gSMC-K entry.
            if (cardHandle != null) {
                Optional<PluggedCard> card = getController().getConnector().findCard(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(),
                        cardHandle, Optional.empty());
                if (card.isPresent()) {
                    addCardExpiration(card.get(), expirationList, crt);
                } else {
                    throw new ConnectorException(ConError.E4047_CARD_HANDLE_INVALID);
                }
            } else {
                for (PluggedCard card : getController().getConnector()
                        .findCards(context.getMandantId(), context.getClientSystemId(), Optional.empty(),
                                Optional.empty(), Optional.empty(), Collections.emptyList())) {
                    addCardExpiration(card, expirationList, crt);
                }
                addGsmcKExpiration(expirationList);
            }
            // An empty list is replaced by null so that the response carries no list at all.
            if (expirationList.value.isEmpty()) {
                expirationList.value = null;
            }

            status.value = ErrorStatusFactory.okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException | ControllerException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.certificateServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    /**
     * A missing keystore entry or certificate throws ConnectorException E4001, which is not caught
     * here and fails the whole call. A RuntimeException, by contrast, is only logged as a warning,
     * and the entry is left out.
     */
    private void addGsmcKExpiration(Holder<List<CertificateExpirationType>> expirationList) throws ConnectorException {
        try {
            X509Certificate cert = (X509Certificate) getController().getTlsHelper().loadCertificateStore().firstEntry()
                    .orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL,
                            "No keystore entries found!"))
                    .getCertificate()
                    .orElseThrow(() -> new ConnectorException(ConError.E4001_INTERNAL,
                            "No X509Certificate found!"));
            XMLGregorianCalendar time = ConnectorInfos.toXmlDate(cert.getNotAfter(), true);
            // The ICCSN is taken from the card service instead of from a plugged card.
            String iccsn = getController().getCardService().generateIccsn();
            // The terminal id and card handle are empty strings because this entry belongs to no
            // plugged card.
            CertificateExpirationType expiration =
                    new CertificateExpirationType("", "", iccsn, "cn=gSMC-K Puppetry", "10", time);
            expirationList.value.add(expiration);

        } catch (RuntimeException e) {
            logger.warn("Could not add gSMC-K to expirationList", e);
        }

    }

    private void addCardExpiration(PluggedCard card, Holder<List<CertificateExpirationType>> expirationList, RuntimeClient crt) throws ControllerException {
        String ctId = card.getCtId();
        String cardHandle = card.getCardHandle();
        String iccsn = card.getCard().getIccsn();
        // A card without holder name, such as a terminal's SMC-KT, is listed with an empty name.
        String cn = Objects.toString(card.getCard().getCardHolderName(), "");
        // The absolute value of the name's hashCode is used as a decimal string; an empty name has
        // hashCode 0 and so gives "0".
        String hash = "" + Math.abs(cn.hashCode());
        Date expDate = card.getCard().getCertExpirationDate();
        XMLGregorianCalendar time = ConnectorInfos.toXmlDate(expDate, true);
        // The event is sent only when the expiration date lies in the future, with the date as
        // epoch milliseconds in a string. Cards that have already expired are still listed but
        // produce no event.
        if (expDate.after(new Date())) {
            String cardType = card.getCard().getCardType().external();
            String millis = "" + expDate.getTime();
            getController().getEventServiceController().sendEventValues(CertEventType.CERT_CARD_EXPIRATION, Optional.of(crt.getClientConfig()),
                    cardType, iccsn, cardHandle, cn, millis);
        }
        CertificateExpirationType expiration =
                new CertificateExpirationType(ctId, cardHandle, iccsn, cn, hash, time);
        expirationList.value.add(expiration);
    }

    @Override
    public void readCardCertificate(String cardHandle,
            ContextType context,
            ReadCardCertificate.CertRefList certRefList,
            CryptType cryptType,
            Holder<Status> status,
            Holder<X509DataInfoListType> x509DataInfoList) throws FaultMessage {
        CallContext callContext = new CallContext(ConMethod.READ_CARD_CERTIFICATE, context, Optional.empty(), Optional.ofNullable(cardHandle),
                cardHandle, context, certRefList, status, x509DataInfoList);
        try {
            entering(callContext);

            logOperation(context, ConMethod.READ_CARD_CERTIFICATE);
            // The card handle and certificate references are passed straight on to the card
            // certificate service. Validation runs without a card handle, so the validator sees an
            // empty handle and a false flag.
            x509DataInfoList.value = getController().getCardCertificateService().readCardCertificateByContext(context, cardHandle, certRefList);
            status.value = ErrorStatusFactory.okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.certificateServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    @Override
    public void verifyCertificate(ContextType context,
            byte[] certificate,
            XMLGregorianCalendar validAt,
            Holder<Status> status,
            Holder<VerifyCertificateResponse.VerificationStatus> verificationStatus,
            Holder<VerifyCertificateResponse.RoleList> roleList) throws FaultMessage {
        CallContext callContext = new CallContext(ConMethod.VERIFY_CERTIFICATE, context, certificate, validAt,
                status, verificationStatus, roleList);
        try {
            entering(callContext);

            logOperation(context, ConMethod.VERIFY_CERTIFICATE);
            // A missing validAt means the certificate is checked against the current time.
            Date validAsDate = validAt != null ? validAt.toGregorianCalendar().getTime() : new Date();
            roleList.value = new VerifyCertificateResponse.RoleList();
            // The service fills oidList as an out-parameter, and each OID's reference becomes one
            // role. roleList is set even when no roles come back, so the response always has one.
            List<OID> oidList = new ArrayList<>();
            verificationStatus.value = getController().getCardCertificateService().verifyCertificate(context, validAsDate, oidList);
            for (OID oid : oidList) {
                roleList.value.getRole().add(oid.getOidReference());
            }
            status.value = ErrorStatusFactory.okStatus();
            callContext.succeeded();
        } catch (RuntimeException | ConnectorException e) {
            callContext.failed(e);
            throw ErrorStatusFactory.certificateServiceFault(this, e);
        } finally {
            exiting(callContext);
        }
    }

    /**
     * Overload for operations without a card handle; it passes null to the three-argument form.
     */
    protected void logOperation(ContextType context, ConMethod method) {
        logOperation(context, null, method);
    }

    /**
     * Validates the caller context instead of logging it: no terminal id is passed, and the card
     * handle flag is true only when a handle is given.
     */
    protected void logOperation(ContextType context, String cardHandle, ConMethod method) {
        new ContextValidator(getController()).validateContext(context.getMandantId(), context.getClientSystemId(), context.getWorkplaceId(),
                Optional.ofNullable(context.getUserId()), // UserId
                Optional.empty(),
                Optional.ofNullable(cardHandle), // card handle
                Optional.of(cardHandle != null),
                Optional.empty(),
                method);
    }
}
