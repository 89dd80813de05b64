/*
 * SOAP endpoint for ExternalAuthenticate, which signs a hash supplied by the caller with the C.AUT
 * key of a plugged HBA or SMC-B. The call goes through the base class's entering and exiting like
 * every service call. In between it checks the context, finds the card, simulates PIN entry,
 * applies any error the card's QesData configures, accepts only the PKCS#1 signature type, and
 * signs. Every failure, hook errors included, is recorded in the call context and turned into the
 * service fault, and exiting runs in every case.
 */
package de.prinotor.puppetry.connector;

import de.prinotor.puppetry.controller.CallContext;
import de.prinotor.puppetry.controller.ContextValidator;
import de.prinotor.puppetry.controller.ErrorStatusFactory;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.controller.errors.ControllerException;
import de.prinotor.puppetry.controller.security.KeyProvider;
import de.prinotor.puppetry.controller.verification.SignatureType2;
import de.prinotor.puppetry.domain.ConnectorException;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.card.PINRef;
import de.prinotor.puppetry.domain.config.card.qes.QesData;
import de.prinotor.puppetry.domain.config.connection.ConError;
import de.prinotor.puppetry.domain.runtime.PluggedCard;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7.AuthSignatureServicePortType;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7.FaultMessage;
import de.dranovia.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.dranovia.ws.conn.connectorcontext.v2.ContextType;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticate;
import de.dranovia.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Optional;

import javax.jws.WebService;

import oasis.names.tc.dss._1_0.core.schema.Base64Signature;
import oasis.names.tc.dss._1_0.core.schema.ExtendedSignatureObject;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import static de.prinotor.puppetry.domain.config.connection.ConError.E4047_CARD_HANDLE_INVALID;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4058_INVALID_CALL_FOR_CARD_TYPE;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4085_ACCESS_NOT_ALLOWED;
import static de.prinotor.puppetry.domain.config.connection.ConError.E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT;
import static de.prinotor.puppetry.domain.config.hook.ConMethod.SIGN_DOCUMENT;

/**
 * SOAP endpoint of the authentication signature service: ExternalAuthenticate signs a binary
 * string, the hash of the data to authenticate, with the authentication key (C.AUT) of a plugged
 * HBA or SMC-B. The card's configured answer (QesData) may be an error instead.
 */
@WebService(endpointInterface = "de.dranovia.ws.conn.authsignatureservice.wsdl.v7.AuthSignatureServicePortType")
public class AuthSignatureWebService extends AbstractConnectorService implements ServiceEndpointVersionInfo, AuthSignatureServicePortType {

    public AuthSignatureWebService(PuppetryController controller) {
        super(controller);
    }

    /**
     * Name, description and version identify this endpoint through ServiceEndpointVersionInfo.
     */
    @Override
    public String getName() {
        return "AuthSignatureService";
    }

    @Override
    public String getAbstract() {
        return "Der Authentifizierungsdienst bietet Clientsystemen eine Schnittstelle zum Signieren von Binärstrings "
                + "zum Zweck der externen Authentisierung.";
    }

    @Override
    public Version getVersion() {
        return new Version(7, 4, 0);
    }

    @Override
    public ExternalAuthenticateResponse externalAuthenticate(ExternalAuthenticate parameters) throws FaultMessage {
        // The hookable operations know no ExternalAuthenticate of their own: the call is logged and
        // authorised as the signature service's SignDocument.
        CallContext ctx = new CallContext(SIGN_DOCUMENT, parameters.getContext(), Optional.empty(),
                Optional.ofNullable(parameters.getCardHandle()), parameters);
        // Created before the try, so the finally block can hand it to exiting even when the call
        // fails; a failed call stores it empty.
        ExternalAuthenticateResponse response = new ExternalAuthenticateResponse();
        try {
            // A hook's error leaves here as a ConnectorException and is handled by the catch below
            // like any other failure.
            entering(ctx);
            checkContext(parameters.getContext(), parameters.getCardHandle());

            // An unknown handle fails with E4047, before the card type is checked.
            PluggedCard card = getController().getConnector().findCardByHandle(parameters.getCardHandle())
                    .orElseThrow(() -> new ConnectorException(E4047_CARD_HANDLE_INVALID));
            if (!card.isSMCB() && !card.isHBA()) {
                throw new ConnectorException(E4058_INVALID_CALL_FOR_CARD_TYPE);
            }

            // The authentication key of an SMC-B is unlocked by PIN.SMC, the one of an HBA by PIN.CH.
            if (!verifyPIN(card, parameters.getContext(), card.isSMCB() ? PINRef.SMC_BASIC : PINRef.HBA_BASIC)) {
                // A PIN that verifyPIN rejects ends the call with E4085; both PIN events have
                // already been sent by then.
                throw new ConnectorException(E4085_ACCESS_NOT_ALLOWED);
            }

            // This is the card's configured answer. A missing QesData, a missing
            // ExternalAuthenticate entry or a missing error all mean no error, and the call goes
            // on to sign.
            ConError conError = Optional.ofNullable(card.getHBAOrSMCB().getQesData())
                    .map(QesData::getExternalAuthenticate)
                    .map(de.prinotor.puppetry.domain.config.card.qes.ExternalAuthenticate::getConError)
                    .orElse(null);
            if (conError != null) {
                throw new ConnectorException(conError);
            }

            // The card keys are RSA keys: only PKCS#1 signatures, which is also the default.
            String signatureType = Optional.ofNullable(parameters.getOptionalInputs())
                    .map(ExternalAuthenticate.OptionalInputs::getSignatureType)
                    .orElse(SignatureType2.PKCS1.getUri());
            // Missing optional inputs or a missing signature type both fall back to the PKCS#1 URI
            // and pass this check.
            if (!SignatureType2.PKCS1.getUri().equals(signatureType)) {
                throw new ConnectorException(E4111_INVALID_SIGNATURE_TYPE_OR_SIGNATURE_VARIANT);
            }

            // The hash bytes are signed as given; their length alone decides which digest the
            // signature names (see sign).
            byte[] signature = sign(KeyProvider.getPrivateKey(card, CertRefEnum.C_AUT), parameters.getBinaryString());

            // The signature type URI is returned in the result next to the raw signature bytes.
            response.setSignatureObject(new ExtendedSignatureObject().withBase64Signature(new Base64Signature(signature, signatureType)));
            response.setStatus(ErrorStatusFactory.okStatus());
            ctx.succeeded();
        } catch (RuntimeException | ConnectorException | InterruptedException | ControllerException | GeneralSecurityException | IOException e) {
            // Marks the call as failed, with its cause, before the cause is mapped to the service
            // fault.
            ctx.failed(e);
            throw ErrorStatusFactory.authSignatureServiceFault(this, e);
        } finally {
            // Runs on success and on failure alike, so a hook's delay after the call also applies
            // to failing calls.
            exiting(ctx, response);
        }

        return response;
    }

    /**
     * RSASSA-PKCS1-v1_5 signature of a hash: the hash algorithm follows from its length (48 bytes
     * SHA-384, 64 bytes SHA-512, otherwise SHA-256).
     */
    private static byte[] sign(PrivateKey key, byte[] hash) throws GeneralSecurityException, IOException {
        // For example, a 32-byte hash gets id_sha256, 48 bytes get id_sha384 and 64 bytes get
        // id_sha512. Any other length, such as 20 bytes, is still labelled SHA-256. The algorithm
        // parameters are an explicit DER NULL.
        AlgorithmIdentifier digest = new AlgorithmIdentifier(
                hash.length == 48 ? NISTObjectIdentifiers.id_sha384
                        : hash.length == 64 ? NISTObjectIdentifiers.id_sha512 : NISTObjectIdentifiers.id_sha256,
                DERNull.INSTANCE);
        // NONEwithRSA applies PKCS#1 v1.5 padding to the given bytes without hashing them, which
        // is why the DigestInfo is built by hand.
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(key);
        // The DER DigestInfo holds the algorithm identifier followed by the hash as an OCTET
        // STRING; this block is what the key signs.
        signer.update(new DigestInfo(digest, hash).getEncoded());
        return signer.sign();
    }

    /**
     * The card handle is given, and flagged as present.
     */
    protected void checkContext(ContextType context, String cardHandle) {
        // The context is validated as a SignDocument call, the same method the call context is
        // logged under.
        ContextValidator validator = new ContextValidator(getController());
        // A null context throws a NullPointerException here, which externalAuthenticate catches as
        // a RuntimeException and turns into a fault.
        validator.validateContext(context.getMandantId(),
                context.getClientSystemId(),
                context.getWorkplaceId(),
                Optional.ofNullable(context.getUserId()),
                Optional.empty(),
                Optional.ofNullable(cardHandle),
                Optional.of(cardHandle != null),
                Optional.empty(),
                SIGN_DOCUMENT);
    }
}
