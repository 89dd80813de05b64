/*
 * Groups the two mail accounts and the directory entry of one card. All three start as null and
 * are set independently, so callers must check each before use, and nothing links the directory
 * mails to the account user names.
 */
package de.prinotor.puppetry.domain.config.card.komle;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The KOM-LE data of an SMC-B or HBA: its mail accounts and its directory entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class KomLeData {

	private POP3Account pop3Account;
	private SMTPAccount smtpAccount;
	private VZDData vzdData;

	public POP3Account getPop3Account() {
		return pop3Account;
	}

	public void setPop3Account(POP3Account pop3Account) {
		this.pop3Account = pop3Account;
	}

	public SMTPAccount getSmtpAccount() {
		return smtpAccount;
	}

	public void setSmtpAccount(SMTPAccount smtpAccount) {
		this.smtpAccount = smtpAccount;
	}

	public VZDData getVzdData() {
		return vzdData;
	}

	public void setVzdData(VZDData vzdData) {
		this.vzdData = vzdData;
	}
}
