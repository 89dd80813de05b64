package de.prinotor.puppetry.controller.config.migration.domain.v1;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.config.migration.domain.v4.Terminal;
import de.prinotor.puppetry.domain.config.auth.AuthenticationData;
import de.prinotor.puppetry.domain.config.hook.ServiceHook;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Client config definition.
 */
@XmlRootElement
public class Client {

    /**
     * Required XML attribute. There is no setter, so it is set only by JAXB or the private
     * constructor.
     */
    @XmlAttribute(name = "id", required = true)
    protected String id;

    private String label;
    private String clientSystemId;
    private String principalId;
    private String workplaceId;
    private boolean active;
    /**
     * Defaults to false for clients built here.
     */
    private boolean isProtected;

    @XmlElementWrapper
    @XmlElement(name = "terminal")
    private List<Terminal> terminals = new ArrayList<>();
    /**
     * Kept as its own flag beside authenticationData.
     */
    private boolean authenticationDataOverride;
    private AuthenticationData authenticationData;

    @XmlElementWrapper
    @XmlElement(name = "serviceHook")
    private List<ServiceHook> serviceHooks = new ArrayList<>();

    // empty constructor for JAXB
    public Client() {

    }


    private Client(String id) {
        this.id = id;
    }


    public String getId() {
        return id;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getClientSystemId() {
        return clientSystemId;
    }

    public void setClientSystemId(String clientSystemId) {
        this.clientSystemId = clientSystemId;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public String getWorkplaceId() {
        return workplaceId;
    }

    public void setWorkplaceId(String workplaceId) {
        this.workplaceId = workplaceId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Never returns null. The first read with no data stores a new empty AuthenticationData on
     * this client, so later reads and marshalling see that object.
     */
    public AuthenticationData getAuthenticationData() {
        if (this.authenticationData == null)
            this.authenticationData = new AuthenticationData();
        return authenticationData;
    }

    public void setAuthenticationData(AuthenticationData authenticationData) {
        this.authenticationData = authenticationData;
    }

    public boolean isAuthenticationDataOverride() {
        return authenticationDataOverride;
    }

    public void setAuthenticationDataOverride(boolean authenticationDataOverride) {
        this.authenticationDataOverride = authenticationDataOverride;
    }

    public List<Terminal> getTerminals() {
        return terminals;
    }

    /**
     * Terminals bind through the annotated field. This setter is excluded from binding and may
     * replace the list with null.
     */
    @XmlTransient
    public void setTerminals(List<Terminal> terminals) {
        this.terminals = terminals;
    }

    public List<ServiceHook> getServiceHooks() {
        return serviceHooks;
    }

    /**
     * These mutators need a non-null list. Only getServiceHook tolerates a null one after
     * setServiceHooks(null).
     */
    public void addServiceHook(ServiceHook serviceHook) {
        this.serviceHooks.add(serviceHook);
    }

    public void removeServiceHook(ServiceHook serviceHook) {
        this.serviceHooks.remove(serviceHook);
    }

    public void clearServiceHooks() {
        this.serviceHooks.clear();
    }

    /**
     * Will return the Hook with the specified identifier.
     * If the collection of Hooks is null or no Hook has the identifier this method will return <code>Optional.empty()</code>.
     *
     * @param id The identifier of the Hook to return.
     * @return An Optional with the Hook that has the specified identifier if it exists.
     */
    public Optional<ServiceHook> getServiceHook(String id) {
        Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(id, "Parameter id must not be null!");
        if (this.serviceHooks != null) {
            // findFirst keeps list order even on a parallel stream, so with duplicate ids the
            // earliest hook wins. A hook whose id is null throws NullPointerException.
            return this.serviceHooks.parallelStream().filter(hook -> hook.getId().equals(id)).findFirst();
        } else {
            return Optional.empty();
        }
    }

    @XmlTransient
    public void setServiceHooks(List<ServiceHook> serviceHooks) {
        this.serviceHooks = serviceHooks;
    }

    /**
     * Will add the Terminal to this client.
     *
     * @param terminal The Terminal to add.
     * @return True if the collection of Terminals was changed.
     */
    public boolean addTerminal(Terminal terminal) {
        // Goes through the getter, so it changes the same list that getTerminals returns. The
        // result is whatever that list's add reports.
        return getTerminals().add(terminal);
    }

    /**
     * Will remove the Terminal of this client.
     *
     * @param terminal The Terminal to remove.
     * @return True if the collection of Terminals was changed.
     */
    public boolean removeTerminal(Terminal terminal) {
        // Removes only the first terminal equal to the argument.
        return getTerminals().remove(terminal);
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean aProtected) {
        isProtected = aProtected;
    }
}
