/*
 * Shared base of the POP3 and SMTP accounts, holding login data, an on/off switch, a delay and a
 * list of stored mails. Because it is XmlTransient it has no XML type of its own, and JAXB places
 * its fields inside the element of each subclass.
 */
package de.prinotor.puppetry.domain.config.card.komle;

import de.prinotor.puppetry.domain.mail.StoredMail;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A mail account of a card: the user that logs in, whether it is enabled, the delay of its
 * answers and the mails stored for it.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractAccount {

	private String username;
	private String password;
	/**
	 * False unless set, so an account read without this element is disabled.
	 */
	private boolean enabled;
	/** seconds the mail server waits before it answers this account */
	private int delayForTest;

	/**
	 * The list sits in a wrapper element named after the field, with one storedMail child per
	 * entry. It starts empty, so getStoredMails returns null only after setStoredMails was given
	 * null.
	 */
	@XmlElementWrapper
	@XmlElement(name = "storedMail")
	private List<StoredMail> storedMails = new ArrayList<>();

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getDelayForTest() {
		return delayForTest;
	}

	public void setDelayForTest(int delayForTest) {
		this.delayForTest = delayForTest;
	}

	public List<StoredMail> getStoredMails() {
		return storedMails;
	}

	public void setStoredMails(List<StoredMail> storedMails) {
		this.storedMails = storedMails;
	}
}
