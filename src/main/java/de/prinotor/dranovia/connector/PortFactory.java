/*
 * Static factories that produce configured JAX-WS SOAP ports for the connector services and that
 * build event documents. Ports come either from the generic ServicePortBuilder, which is given a
 * service constructor and a port getter, or from one dedicated PortBuilder subclass per service,
 * returned by a public builder method at its first step. Both kinds create a fresh service and
 * port on each build and hand the port to PortBuilder.applySettings. The convenience port methods
 * all walk the same chain: endpoint, TLS factory, credentials, timeouts, build. Event documents
 * come from EventBuilder, which gathers topic, type, severity, subscription and message and copies
 * them into a new EventDocument.
 */
package de.prinotor.dranovia.connector;

import de.prinotor.commons.lang.annotation.NonNull;
import de.prinotor.commons.builder.Builder;
import de.prinotor.commons.builder.mandatory.EndpointStep;
import de.prinotor.commons.builder.optional.CredentialsStep;
import de.prinotor.commons.builder.optional.SslSocketFactoryStep;
import de.prinotor.commons.builder.optional.TimeoutStep;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.dranovia.commons.port.PortBuilder;
import de.prinotor.dranovia.commons.tls.DranoviaTLSSocketFactory;
import de.prinotor.dranovia.connector.builder.steps.EventTypeStep;
import de.prinotor.dranovia.connector.builder.steps.MessageStep;
import de.prinotor.dranovia.connector.builder.steps.ParameterStep;
import de.prinotor.dranovia.connector.eventmessage.SeverityStep;
import de.prinotor.dranovia.connector.builder.steps.SubscriptionStep;
import de.prinotor.dranovia.connector.eventmessage.TopicStep;
import de.prinotor.dranovia.connector.events.EventDefinition;
import de.prinotor.dranovia.connector.events.EventDocument;
import de.dranovia.ws.conn.amts.amtsservice.v1.AMTSService;
import de.dranovia.ws.conn.amts.amtsservice.v1.AMTSServicePortType;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7.AuthSignatureService;
import de.dranovia.ws.conn.authsignatureservice.wsdl.v7.AuthSignatureServicePortType;
import de.dranovia.ws.conn.cardservice.wsdl.v8.CardService;
import de.dranovia.ws.conn.cardservice.wsdl.v8.CardServicePortType;
import de.dranovia.ws.conn.cardterminalservice.wsdl.v1.CardTerminalService;
import de.dranovia.ws.conn.cardterminalservice.wsdl.v1.CardTerminalServicePortType;
import de.dranovia.ws.conn.certificateservice.wsdl.v6.CertificateService;
import de.dranovia.ws.conn.certificateservice.wsdl.v6.CertificateServicePortType;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.EncryptionService;
import de.dranovia.ws.conn.encryptionservice.wsdl.v6.EncryptionServicePortType;
import de.dranovia.ws.conn.eventservice.v7.Event;
import de.dranovia.ws.conn.eventservice.v7.EventSeverityType;
import de.dranovia.ws.conn.eventservice.v7.EventType;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventService;
import de.dranovia.ws.conn.eventservice.wsdl.v7.EventServicePortType;
import de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.DPEService;
import de.dranovia.ws.conn.nfds.dpeservice.wsdl.v1.DPEServicePortType;
import de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.NFDService;
import de.dranovia.ws.conn.nfds.nfdservice.wsdl.v1.NFDServicePortType;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureService;
import de.dranovia.ws.conn.signatureservice.wsdl.v7.SignatureServicePortType;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKService;
import de.dranovia.ws.conn.vsds.kvkservice.v4.KVKServicePortType;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDService;
import de.dranovia.ws.conn.vsds.vsdservice.v5.VSDServicePortType;

import java.net.URL;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.oasis_open.docs.ws_sx.ws_trust._200512.activeRequestor.LdpServiceActiveRequestor;
import org.oasis_open.docs.ws_sx.ws_trust._200512.localidpservice.LocalIdpService;
import org.oasis_open.docs.ws_sx.ws_trust._200512.localidpservice.STS;

/**
 * Fabrikmethoden für den Aufbau von SOAP-Services.
 */
public class PortFactory {

    /*
     * Versioned SOAP endpoints
     */

    /**
     * Erstellt einen DPEServicePort.
     *
     */
    public static DPEServicePortType dpeServicePort(
            URL endpoint,
            Optional<DranoviaTLSSocketFactory> sslSocketFactory,
            Optional<String> username,
            Optional<String> password,
            int connectTimeout,
            int readTimeout) {
        
        // A new ServicePortBuilder per call, so no settings carry over between ports;
        // DPEService::new creates the service and getDPEServicePort extracts the port from it,
        // both only once build runs.
        return new ServicePortBuilder<>(
            DPEService::new,
            DPEService::getDPEServicePort
        )
        .endpoint(endpoint)
        .sslSocketFactory(sslSocketFactory)
        .credentials(username, password)
        .timeouts(connectTimeout, readTimeout)
        .build();
    }

    /**
     * Erstellt einen NFDServicePort.
     *
     */
    public static NFDServicePortType nfdServicePort(
            URL endpoint,
            Optional<DranoviaTLSSocketFactory> sslSocketFactory,
            Optional<String> username,
            Optional<String> password,
            int connectTimeout,
            int readTimeout) {
        
        // Same chain as dpeServicePort, only with the NFD service and its port getter.
        return new ServicePortBuilder<>(
            NFDService::new,
            NFDService::getNFDServicePort
        )
        .endpoint(endpoint)
        .sslSocketFactory(sslSocketFactory)
        .credentials(username, password)
        .timeouts(connectTimeout, readTimeout)
        .build();
    }

    /**
     * Erstellt einen AmtsServicePort.
     *
     */
    public static AMTSServicePortType amtsServicePort(
            URL endpoint,
            Optional<DranoviaTLSSocketFactory> sslSocketFactory,
            Optional<String> username,
            Optional<String> password,
            int connectTimeout,
            int readTimeout) {

        // Same chain, with the AMTS service and its port getter.
        return new ServicePortBuilder<>(
            AMTSService::new,
            AMTSService::getAMTSServicePort
        )
        .endpoint(endpoint)
        .sslSocketFactory(sslSocketFactory)
        .credentials(username, password)
        .timeouts(connectTimeout, readTimeout)
        .build();
    }

    /** Erstellt einen AuthSignatureServicePort. */
    public static AuthSignatureServicePortType authSignatureServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {

        // Same chain; the port type follows from the getAuthSignatureServicePort method passed as
        // the port function.
        return new ServicePortBuilder<>(
            AuthSignatureService::new,
            AuthSignatureService::getAuthSignatureServicePort
        )
        .endpoint(endpoint)
        .sslSocketFactory(sslSocketFactory)
        .credentials(username, password)
        .timeouts(connectTimeout, readTimeout)
        .build();
    }

    /** Erstellt einen StsPort. */
    public static STS stsPort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {

        // Returns the transport port of LocalIdpService, typed as the imported localidpservice
        // STS.
        return new ServicePortBuilder<>(
            LocalIdpService::new,
            LocalIdpService::getTransportPort
        )
        .endpoint(endpoint)
        .sslSocketFactory(sslSocketFactory)
        .credentials(username, password)
        .timeouts(connectTimeout, readTimeout)
        .build();
    }

    /** Erstellt einen StsPort. */
    public static org.oasis_open.docs.ws_sx.ws_trust._200512.activeRequestor.STS activeRequestorStsPort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {

        // The return type is written fully qualified because this STS shares its simple name with
        // the imported localidpservice STS.
        return new ServicePortBuilder<>(
            LdpServiceActiveRequestor::new,
            LdpServiceActiveRequestor::getTransportPort
        )
        .endpoint(endpoint)
        .sslSocketFactory(sslSocketFactory)
        .credentials(username, password)
        .timeouts(connectTimeout, readTimeout)
        .build();
    }

    
    /**
     * Exposes the dedicated builder at its first step, so a caller must set an endpoint before the
     * TLS, credentials and timeout steps become reachable; a new builder is returned on every
     * call.
     */
    public static final EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<SignatureServicePortType>>>>> signatureServiceBuilder() {
        return new SignatureServiceBuilder();
    } 
    /**
     * Runs the full signature builder chain with the given values in one call.
     */
    public static final  SignatureServicePortType signatureServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            // Each call returns the next step type, so the compiler only accepts the steps in this
            // order.
            return signatureServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }
    
    /**
     * Same pattern as signatureServiceBuilder, for the encryption service.
     */
    public static final EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<EncryptionServicePortType>>>>> encryptionServiceBuilder() {
        return new EncryptionServiceBuilder();
    } 
    public static final  EncryptionServicePortType encryptionServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return encryptionServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }
    
    /**
     * Same pattern, for the certificate service.
     */
    public static final  EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<CertificateServicePortType>>>>> certificateServiceBuilder() {
        return new CertificateServiceBuilder();
    } 
    public static final  CertificateServicePortType certificateServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return certificateServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }
    
    /**
     * Same pattern, for the event service.
     */
    public static final  EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<EventServicePortType>>>>> eventServiceBuilder() {
        return new EventServiceBuilder();
    } 
    public static final  EventServicePortType eventServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return eventServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }

    
    /**
     * Same pattern, for the card service.
     */
    public static final  EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<CardServicePortType>>>>> cardServiceBuilder() {
        return new CardServiceBuilder();
    } 
    public static final  CardServicePortType cardServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return cardServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }
    
    /**
     * Same pattern, for the card terminal service.
     */
    public static final  EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<CardTerminalServicePortType>>>>> cardTerminalServiceBuilder() {
        return new CardTerminalServiceBuilder();
    } 
    public static final  CardTerminalServicePortType cardTerminalServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return cardTerminalServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }

    /**
     * Same pattern, for the VSD service.
     */
    public static final  EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<VSDServicePortType>>>>> vsdServiceBuilder() {
        return new VsdServiceBuilder();
    } 
    public static final  VSDServicePortType vsdServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return vsdServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }

    /**
     * Same pattern, for the KVK service.
     */
    public static final  EndpointStep<SslSocketFactoryStep<CredentialsStep<TimeoutStep<Builder<KVKServicePortType>>>>> kvkServiceBuilder() {
        return new KvkServiceBuilder();
    } 
    public static final  KVKServicePortType kvkServicePort(
        URL endpoint,
        Optional<DranoviaTLSSocketFactory> sslSocketFactory,
        Optional<String> username,
        Optional<String> password,
        int connectTimeout,
        int readTimeout) {
            return kvkServiceBuilder()
            .endpoint(endpoint)
            .sslSocketFactory(sslSocketFactory)
            .credentials(username, password)
            .timeouts(connectTimeout, readTimeout)
            .build();

    }



    /**
     * Only the static members are meant to be used, so no instance can be created from outside.
     */
    private PortFactory() {
    }

    /**
     * Starts event building at the topic step; the step types fix the order topic, event type,
     * severity, subscription id, message, build.
     */
    public static final TopicStep<EventTypeStep<SeverityStep<SubscriptionStep<MessageStep<Builder<EventDocument>>>>>> eventMessageBuilder() {
        return new EventBuilder();
    } 

    /**
     * Builds an event from a definition: its code and the substitutions feed the topic step, type
     * and severity come from the definition, and the same substitutions are passed again to the
     * message step.
     */
    public static final  EventDocument buildEvent(
        @NonNull EventDefinition definintion,
        @NonNull String subscriptionId,
        Event.Message.@NonNull Parameter... substitutions){
            // substitute receives the definition's code together with the substitutions, in place
            // of resolve, which the other overload uses.
            return eventMessageBuilder()
            .substitute(definintion.getCode(), substitutions)
            .eventType(definintion.getEventType())
            .severity(definintion.getSeverity())
            .subscriptionId(subscriptionId)
            .parameters(substitutions)
            .build();

    }

    /**
     * Builds an event whose topic is the given template passed to resolve as it stands, with no
     * message parameters.
     */
    public static final  EventDocument buildEvent(
        @NonNull String template,
        @NonNull EventType eventType,
        @NonNull EventSeverityType severity,
        @NonNull String subscriptionId){
            // noParameters ends the message step without adding any parameter.
            return eventMessageBuilder()
            .resolve(template)
            .eventType(eventType)
            .severity(severity)
            .subscriptionId(subscriptionId)
            .noParameters()
            .build();

    }

    /*
     * Utility builders for subtypes
     */


    private static final class ServicePortBuilder<SERVICE extends Service, PORT> extends PortBuilder<PORT> {
        /**
         * Called on every build, so each port gets its own service instance.
         */
        final Supplier<SERVICE> serviceSupplier;
        /**
         * Extracts the port from the service just created, for example
         * DPEService::getDPEServicePort.
         */
        final Function<SERVICE, PORT> portFunction;

        ServicePortBuilder(
            Supplier<SERVICE> serviceSupplier,
            Function<SERVICE, PORT> portFunction
        ){
            // Both functions are only stored here; nothing is created until build runs.
            this.portFunction = portFunction;
            this.serviceSupplier = serviceSupplier;
        }

        @Override
        public PORT build() {
            var service = serviceSupplier.get();
            // Service and port are new for each build, so repeated builds give independent ports.
            var port    = portFunction.apply(service);

            // JAX-WS port proxies implement BindingProvider, which applySettings needs; a port not
            // implementing it would fail here with a ClassCastException.
            applySettings((BindingProvider)port);
            
            // The returned port already carries the settings, because applySettings changes the
            // provider in place.
            return port;
        }

    }

    /**
     * Fixed to SignatureService; build creates a fresh service and port on each call and
     * configures the port from the inherited fields set by the steps.
     */
    private static final class SignatureServiceBuilder extends PortBuilder<SignatureServicePortType> {
        @Override
        public SignatureServicePortType build(){
            var signaturePort = new SignatureService().getSignatureServicePort();
            applySettings((BindingProvider)signaturePort);
            return signaturePort;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the encryption service.
     */
    private static final class EncryptionServiceBuilder extends PortBuilder<EncryptionServicePortType> {
        @Override
        public EncryptionServicePortType build(){
            var              p = new EncryptionService().getEncryptionServicePort();
            applySettings((BindingProvider)p);
            return p;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the certificate service.
     */
    private static final class CertificateServiceBuilder extends PortBuilder<CertificateServicePortType> {
        @Override
        public CertificateServicePortType build(){
            var              p = new CertificateService().getCertificateServicePort();
            applySettings((BindingProvider)p);
            return p;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the event service.
     */
    private static final class EventServiceBuilder extends PortBuilder<EventServicePortType> {
        @Override
        public EventServicePortType build(){
            var              p = new EventService().getEventServicePort();
            applySettings((BindingProvider)p);
            return p;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the card service.
     */
    private static final class CardServiceBuilder extends PortBuilder<CardServicePortType> {
        @Override
        public CardServicePortType build(){
            var              p = new CardService().getCardServicePort();
            applySettings((BindingProvider)p);
            return p;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the card terminal service.
     */
    private static final class CardTerminalServiceBuilder extends PortBuilder<CardTerminalServicePortType> {
        @Override
        public CardTerminalServicePortType build(){
            var              p = new CardTerminalService().getCardTerminalServicePort();
            applySettings((BindingProvider)p);
            return p;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the VSD service.
     */
    private static final class VsdServiceBuilder extends PortBuilder<VSDServicePortType> {
        @Override
        public VSDServicePortType build(){
            var              vsdServicePort = new VSDService().getVSDServicePort();
            applySettings((BindingProvider)vsdServicePort);

            return vsdServicePort;
            
        }
    }

    /**
     * Same as SignatureServiceBuilder, for the KVK service.
     */
    private static final class KvkServiceBuilder extends PortBuilder<KVKServicePortType> {
        @Override
        public KVKServicePortType build(){
            var              kvkServicePort = new KVKService().getKVKServicePort();
            applySettings((BindingProvider)kvkServicePort);

            return kvkServicePort;
            
        }
    }

    /**
     * Implements every event step interface itself, so each step returns this and the same
     * instance carries state from resolve through build.
     */
    private static final class EventBuilder implements Builder<EventDocument>, MessageStep<Builder<EventDocument>>,SeverityStep<SubscriptionStep<MessageStep<Builder<EventDocument>>>>,EventTypeStep<SeverityStep<SubscriptionStep<MessageStep<Builder<EventDocument>>>>>,SubscriptionStep<MessageStep<Builder<EventDocument>>>,TopicStep<EventTypeStep<SeverityStep<SubscriptionStep<MessageStep<Builder<EventDocument>>>>>> { 

        /**
         * Set by resolve; like type, severity and subscriptionId it has no default and stays null
         * until its step runs.
         */
        private @NonNull String         topic;
        private @NonNull EventType      type;
        private @NonNull EventSeverityType severity;
        private @NonNull String         subscriptionId;
        /**
         * Starts as an empty message so that parameter can add to it without message being called
         * first.
         */
        private Event.@NonNull Message     message = new Event.Message();

        @Override
        public @NonNull EventTypeStep<SeverityStep<SubscriptionStep<MessageStep<Builder<EventDocument>>>>> resolve(@NonNull String topic) {
            // Stores the topic after Validator2's null check, which passes the value through for
            // assignment.
            this.topic = Validator2.NullPointerValidator.notNull(topic);
            return this;
        }

        @Override
        public @NonNull SeverityStep<SubscriptionStep<MessageStep<Builder<EventDocument>>>> eventType(@NonNull EventType eventType) {
            this.type = Validator2.NullPointerValidator.notNull(eventType);
            return this;
        }

        @Override
        public @NonNull SubscriptionStep<MessageStep<Builder<EventDocument>>> severity(
            @NonNull EventSeverityType severity) {
            this.severity = Validator2.NullPointerValidator.notNull(severity);
            return this;
        }

        @Override
        public @NonNull MessageStep<Builder<EventDocument>> subscriptionId(
            @NonNull String subscriptionId) {
            this.subscriptionId = Validator2.NullPointerValidator.notNull(subscriptionId);
            return this;
        }

        @Override
        public @NonNull Builder<EventDocument> message(Event.@NonNull Message messageBody) {
            // Replaces the whole message object, so any parameters added earlier through parameter
            // are dropped.
            this.message = Validator2.NullPointerValidator.notNull(messageBody);
            return this;
        }


        /**
         * Returns this as a ParameterStep, so a caller can add further parameters before calling
         * done.
         */
        @Override
        public @NonNull ParameterStep<Builder<EventDocument>> parameter(
            Event.Message.@NonNull Parameter parameter) {
            // Appends to the parameter list of the current message, after a null check on the
            // parameter.
            this.message.getParameter().add(Validator2.NullPointerValidator.notNull(parameter));
            return this;
        }

        @Override
        public @NonNull Builder<EventDocument> done() {
                // Ends the parameter step without further changes and leads on to build.
                return this;
        }


        @Override
        public @NonNull EventDocument build() {
            // A new document is created on each build and filled from the fields collected by the
            // steps.
            var doc = new EventDocument();

            // The message carries any parameters added through parameter, or is the one passed to
            // message.
            doc.setMessage(message);
            doc.setSeverity(this.severity);
            doc.setSubscriptionID(this.subscriptionId);
            doc.setTopic(this.topic);
            doc.setType(this.type);

            return doc;
        }
    } 
}
