/*
 * Holds the settings of one fault-injection hook, bound to XML by field access: the target service
 * and operation, the connector error or interception to apply, the two delays and an on/off
 * switch. Only id is written as an XML attribute; the other fields become child elements named
 * after the fields. A hook made by the implicit constructor has a null id until
 * createPersistentServiceHook sets one on that same object.
 */
package de.prinotor.puppetry.domain.config.hook;

import de.prinotor.puppetry.domain.IdGenerator;
import de.prinotor.puppetry.domain.config.Interception;
import de.prinotor.puppetry.domain.config.connection.ConError;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Fault injection for one operation of a client's connector service: when active, the call is
 * delayed and intercepted as configured.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceHook {

	/**
	 * Changes the passed hook in place and returns the same object, so any id it already had, e.g.
	 * one read from XML, is replaced.
	 */
	public static ServiceHook createPersistentServiceHook(ServiceHook serviceHook) {
		serviceHook.id = IdGenerator.generateId();
		return serviceHook;
	}

	@XmlAttribute(name = "id", required = true)
	protected String id;

	private String label;
	private boolean active;
	private ConService service;
	/**
	 * The setters keep this independent of service: setServiceMethod does not change service, and
	 * setServiceError accepts any ConError, whether or not it is in the method's expected errors.
	 */
	private ConMethod serviceMethod;
	private ConError serviceError;
	private Interception interception;
	private String interceptionData;
	/** milliseconds to wait before the operation runs */
	private long delayBefore;
	/** milliseconds to wait before the operation answers */
	private long delayAfter;

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ConService getService() {
		return service;
	}

	public void setService(ConService service) {
		this.service = service;
	}

	public ConMethod getServiceMethod() {
		return serviceMethod;
	}

	public void setServiceMethod(ConMethod serviceMethod) {
		this.serviceMethod = serviceMethod;
	}

	public ConError getServiceError() {
		return serviceError;
	}

	public void setServiceError(ConError serviceError) {
		this.serviceError = serviceError;
	}

	public Interception getInterception() {
		return interception;
	}

	public void setInterception(Interception interception) {
		this.interception = interception;
	}

	public String getInterceptionData() {
		return interceptionData;
	}

	public void setInterceptionData(String interceptionData) {
		this.interceptionData = interceptionData;
	}

	public long getDelayBefore() {
		return delayBefore;
	}

	public void setDelayBefore(long delayBefore) {
		this.delayBefore = delayBefore;
	}

	public long getDelayAfter() {
		return delayAfter;
	}

	public void setDelayAfter(long delayAfter) {
		this.delayAfter = delayAfter;
	}
}
