package de.prinotor.puppetry.controller.config.migration.domain.v4;

import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.domain.IdGenerator;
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
     * Builds a client whose only set field is a newly generated id.
     */
    public static Client createPersistentClient() {
        return new Client(IdGenerator.generateId());
    }

    // assigns a newly generated id to the given client
    public static Client createPersistentClient(Client client) {
        // Overwrites any existing id and changes the passed instance itself, which is also what is
        // returned. A null client throws NullPointerException.
        client.id = IdGenerator.generateId();
        return client;
    }

    /**
     * Required XML attribute. It is set only by JAXB, the private constructor or
     * createPersistentClient.
     */
    @XmlAttribute(name = "id", required = true)
    protected String id;

    /**
     * The field is excluded from binding. It starts as true, unlike the v1 class where it starts
     * as false.
     */
    @XmlTransient
    private boolean isProtected = true;

    private String label;
    private String clientSystemId;
    private String principalId;
    private String workplaceId;
    private boolean active;

    @XmlElementWrapper
    @XmlElement(name = "terminal")
    private List<Terminal> terminals = new ArrayList<>();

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

    public List<Terminal> getTerminals() {
        return terminals;
    }

    /**
     * Excluded from binding; terminals bind through the annotated field. This setter may store
     * null.
     */
    @XmlTransient
    public void setTerminals(List<Terminal> terminals) {
        this.terminals = terminals;
    }

    public List<ServiceHook> getServiceHooks() {
        return serviceHooks;
    }

    /**
     * These mutators need a non-null list. Only getServiceHook handles a null one.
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
            // findFirst keeps list order even on a parallel stream, so among duplicate ids the
            // first hook in the list wins. A hook with a null id throws NullPointerException.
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
        // Same list as getTerminals. Returns that list's add result.
        return getTerminals().add(terminal);
    }

    /**
     * Will remove the Terminal of this client.
     *
     * @param terminal The Terminal to remove.
     * @return True if the collection of Terminals was changed.
     */
    public boolean removeTerminal(Terminal terminal) {
        // Removes only the first equal terminal.
        return getTerminals().remove(terminal);
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean aProtected) {
        isProtected = aProtected;
    }
}
