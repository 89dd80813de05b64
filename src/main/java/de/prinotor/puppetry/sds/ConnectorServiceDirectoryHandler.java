/*
 * Serves a service directory as XML on HTTP GET at connector.sds, built from the entries
 * registered through addServiceInformation. Each request reads the connector configuration from
 * the controller and groups the registered entries by service name. The first entry of each name
 * gets future, current and deprecated versions in a random order, as far as the configured
 * SDSStatus enables them. Later entries with the same name add only a current version. Every
 * version gets an HTTPS endpoint, plus an HTTP endpoint when TLS is not mandatory, and the result
 * is marshalled with JAXB into a string. createRestHandler wraps this same instance in a Jersey
 * servlet, so each GET reads the map that add and clear modify.
 */
package de.prinotor.puppetry.sds;

import de.prinotor.puppetry.connector.ConnectorInfos;
import de.prinotor.puppetry.controller.PuppetryController;
import de.prinotor.puppetry.domain.ServiceEndpointVersionInfo;
import de.prinotor.puppetry.domain.config.Connector;
import de.prinotor.puppetry.domain.config.Version;
import de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism;
import de.prinotor.puppetry.domain.config.sds.SDSStatus;
import de.dranovia.ws.conn.servicedirectory.v3.ConnectorServices;
import de.dranovia.ws.conn.serviceinformation.v2.EndpointType;
import de.dranovia.ws.conn.serviceinformation.v2.ServiceType;
import de.dranovia.ws.conn.serviceinformation.v2.ServicesType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionType;
import de.dranovia.ws.conn.serviceinformation.v2.VersionsType;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/connector.sds")
public class ConnectorServiceDirectoryHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectorServiceDirectoryHandler.class);

    /**
     * Keyed by the uuid passed to addServiceInformation, which also becomes the endpoint path; a
     * second put with the same uuid replaces the earlier entry. Being a HashMap, its iteration
     * order, and so the order of services in the output, is not fixed.
     */
    private final Map<String, ServiceEndpointVersionInfo> servicelist =
            new HashMap<String, ServiceEndpointVersionInfo>();

    private final PuppetryController controller;

    public ConnectorServiceDirectoryHandler(PuppetryController controller) {
        this.controller = controller;
    }

    public void addServiceInformation(String serviceName, ServiceEndpointVersionInfo info) {
        this.servicelist.put(serviceName, info);
    }

    /**
     * After this, a GET returns a directory with an empty service list until entries are added
     * again.
     */
    public void clearServiceInformations() {
        this.servicelist.clear();
    }

    @GET
    @Produces("text/xml")
    public String printConnectorServices(@Context HttpServletRequest reqContext) {
        LOG.debug("SDS has been called using " + reqContext.getRequestURL());

        // The local address the request arrived on is preferred, so the advertised endpoints point
        // at the interface the client reached; the configured host is used only when that address
        // is null.
        String hostname = reqContext.getLocalAddr();
        if (hostname == null)
            hostname = controller.getConnector().getConnectorConfig().getHost();

        Connector config = this.controller.getConnector().getConnectorConfig();
        // A configuration without an SDSStatus is treated as SUPPORTED.
        SDSStatus sdsStatus = config.getSDSStatus() != null ? config.getSDSStatus() : SDSStatus.SUPPORTED;

        de.prinotor.puppetry.domain.config.auth.AuthenticationMechanism authMech = config
                .getAuthenticationMechanism();
        // An open service allows plain HTTP; otherwise TLS is mandatory and addVersion emits only
        // HTTPS endpoints.
        boolean tlsMandatory = !config.isServiceOpen();

        ConnectorServices retval = new ConnectorServices();

        retval.setProductInformation(ConnectorInfos.createKonnektorInfo(sdsStatus.getConnectorProductTypeVersion()));
        retval.setTLSMandatory(tlsMandatory);
        retval.setClientAutMandatory(authMech.isClientAutMandatory());

        ServicesType sts = new ServicesType();
        Map<String, ServiceType> services = new HashMap<String, ServiceType>();

        // Groups entries by service name: the map services holds the ServiceType already emitted
        // for each name during this request.
        for (String uuid : this.servicelist.keySet()) {
            ServiceEndpointVersionInfo sevinfo = this.servicelist.get(uuid);

            // A name already seen gets only a current version for this uuid, added to the existing
            // ServiceType, so one service can list several endpoints under one name.
            if (services.containsKey(sevinfo.getName())) {
                ServiceType sType = services.get(sevinfo.getName());
                VersionsType vts = sType.getVersions();
                addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
            } else {
                ServiceType sType = new ServiceType();
                sType.setAbstract(sevinfo.getAbstract());
                sType.setName(sevinfo.getName());

                VersionsType vts = new VersionsType();
                sType.setVersions(vts);

                // Emit the version entries in a random order
                int random = (int) (Math.random() * 6);
                // Math.random() * 6 truncated to int gives 0 to 5, one per ordering of the three
                // add calls; for example 0.55 * 6 = 3.3 selects case 3: current, future,
                // deprecated. Clients therefore cannot rely on the version order.
                switch (random) {
                case 0:
                    addDeprecated(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addFuture(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    break;
                case 1:
                    addDeprecated(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addFuture(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    break;
                case 2:
                    addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addDeprecated(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addFuture(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    break;
                case 3:
                    addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addFuture(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addDeprecated(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    break;
                case 4:
                    addFuture(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addDeprecated(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    break;
                case 5:
                default:
                    addFuture(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addCurrent(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    addDeprecated(hostname, sdsStatus, tlsMandatory, uuid, sevinfo, vts);
                    break;
                }

                sts.getService().add(sType);
                // Recording the name here sends later entries with the same name into the branch
                // above.
                services.put(sevinfo.getName(), sType);
            }
        }

        retval.setServiceInformation(sts);

        // convertToString returns null if marshalling fails; the call log is notified either way.
        String retvals = convertToString(retval);
        controller.getCallLogController().onServiceDirectoryRequested();
        return retvals;
    }

    public void addFuture(String hostname, SDSStatus sdsStatus, boolean tlsMandatory, String uuid,
            ServiceEndpointVersionInfo sevinfo, VersionsType versions) {
        // Only when the status enables future versions. The version is ten majors above the
        // registered one, so major 2 gives Version(12, 0, 0), with its target namespace derived
        // for that version and the host name suffixed with .invalid.
        if (sdsStatus.isFuture()) {
            Version version = new Version(sevinfo.getVersion().getMajor() + 10, 0, 0);
            addVersion(hostname + ".invalid", versions, version, sevinfo.getTargetNamespace(version),
                    sevinfo.getAbstract(), uuid, tlsMandatory);
        }
    }

    public void addCurrent(String hostname, SDSStatus sdsStatus, boolean tlsMandatory, String uuid,
            ServiceEndpointVersionInfo sevinfo, VersionsType versions) {
        if (sdsStatus.isCurrent()) {
            // changeHost may rewrite the host for this uuid; only the current version uses it,
            // while future and deprecated keep the raw hostname plus .invalid.
            hostname = sdsStatus.changeHost(hostname, uuid);
            addVersion(hostname, versions, sevinfo.getVersion(), sevinfo.getTargetNamespace(),
                    sevinfo.getAbstract(), uuid, tlsMandatory);
        }
    }

    public void addDeprecated(String hostname, SDSStatus sdsStatus, boolean tlsMandatory, String uuid,
            ServiceEndpointVersionInfo sevinfo, VersionsType versions) {
        if (sdsStatus.isDeprecated()) {
            // Always Version(0, 5, 0), whatever the registered version, on hostname plus .invalid.
            Version version = new Version(0, 5, 0);
            addVersion(hostname + ".invalid", versions, version, sevinfo.getTargetNamespace(version),
                    sevinfo.getAbstract(), uuid, tlsMandatory);
        }
    }

    private void addVersion(String hostname, VersionsType versions, Version v, String targetNamespace,
            String abz, String path, boolean tlsMandatory) {
        VersionType version = new VersionType();
        version.setAbstract(abz);
        version.setVersion(v.toString());
        version.setTargetNamespace(targetNamespace);

        // The HTTP endpoint uses the separate HTTP port and is added only when TLS is not
        // mandatory.
        if (!tlsMandatory) {
            int httpPort = controller.getConnector().getConnectorConfig().getHttpPort();

            EndpointType epHttp = new EndpointType();
            epHttp.setLocation("http://" + hostname + ":" + httpPort + "/" + path);
            version.setEndpoint(epHttp);
        }

        int httpsPort = controller.getConnector().getConnectorConfig().getPort();

        EndpointType epHttps = new EndpointType();
        // The TLS endpoint is set on every version, whatever tlsMandatory says.
        epHttps.setLocation("https://" + hostname + ":" + httpsPort + "/" + path);
        version.setEndpointTLS(epHttps);

        versions.getVersion().add(version);

    }

    private String convertToString(ConnectorServices cs) {
        try {

            // A new JAXBContext is created on every request.
            JAXBContext jaxbContext = JAXBContext.newInstance(ConnectorServices.class);
            StringWriter writer = new StringWriter();
            Marshaller m = jaxbContext.createMarshaller();

            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.marshal(cs, writer);

            return writer.toString();
        } catch (JAXBException ex) {
            LOG.error("Message", ex);
            // The failure is only logged; the caller receives null as the response body.
            return null;
        }
    }

    public ServletContextHandler createRestHandler() {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");

        final ResourceConfig rc = new ResourceConfig().register(this);
        ServletHolder sh = new ServletHolder(new ServletContainer(rc));
        // A non-negative init order makes Jetty initialise the Jersey servlet when the context
        // starts instead of on the first request.
        sh.setInitOrder(0);
        sh.setInitParameter("jersey.config.server.provider.packages",
                "org.codehaus.jackson.jaxrs;com.fasterxml.jackson.jaxrs.json");
        context.addServlet(sh, "/*");

        return context;
    }

}
