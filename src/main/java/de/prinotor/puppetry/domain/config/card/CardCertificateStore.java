package de.prinotor.puppetry.domain.config.card;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Holder of the certificates issued for a card. The cards' certificates are issued when needed, so
 * nothing is kept here yet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CardCertificateStore {
}
