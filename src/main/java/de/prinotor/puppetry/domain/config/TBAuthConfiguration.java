/*
 * Holds five identity assertion strings for JAXB, one each for issue, renew, cancel, sign-in and
 * sign-token, plus a version attribute that starts at VERSION_CONSTANT. Each assertion is written
 * as an element named after its field. Values are stored exactly as given, null included, with no
 * checks. Callers read and write them only through the getters and setters.
 */
package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement()
public class TBAuthConfiguration {
    public static final String VERSION_CONSTANT = "1";

    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version = VERSION_CONSTANT;

    /**
     * identity assertion
     */
    @XmlElement(name = "issueIdentityAssertion")
    private String issueIdentityAssertion;

    /**
     * identity assertion
     */
    @XmlElement(name = "renewIdentityAssertion")
    private String renewIdentityAssertion;

    /**
     * identity assertion
     */
    @XmlElement(name = "cancelIdentityAssertion")
    private String cancelIdentityAssertion;

    /**
     * identity assertion
     */
    @XmlElement(name = "signInIdentityAssertion")
    private String signInIdentityAssertion;

    /**
     * identity assertion
     */
    @XmlElement(name = "signTokenIdentityAssertion")
    private String signTokenIdentityAssertion;

    /**
     * Passes null to each of the five setters, so every assertion starts null and version keeps
     * VERSION_CONSTANT. JAXB uses this constructor before it fills the fields from XML.
     */
    public TBAuthConfiguration() {
        this.setIssueIdentityAssertion(null);
        this.setRenewIdentityAssertion(null);
        this.setCancelIdentityAssertion(null);
        this.setSignInIdentityAssertion(null);
        this.setSignTokenIdentityAssertion(null);
    }

    /**
     * Assigns the fields directly and skips the setters. The arguments go in the order issue,
     * renew, cancel, sign-in, sign-token. All five are Strings, so two swapped arguments still
     * compile and land in the wrong fields.
     */
    public TBAuthConfiguration(final String issueIdentityAssertion, final String renewIdentityAssertion, final String cancelIdentityAssertion,
                               final String signInIdentityAssertion, final String signTokenIdentityAssertion) {
        super();
        this.issueIdentityAssertion = issueIdentityAssertion;
        this.renewIdentityAssertion = renewIdentityAssertion;
        this.cancelIdentityAssertion = cancelIdentityAssertion;
        this.signInIdentityAssertion = signInIdentityAssertion;
        this.signTokenIdentityAssertion = signTokenIdentityAssertion;
    }

    /**
     * Each getter returns null until a value is set by its setter, by the five-argument
     * constructor or by unmarshalling.
     */
    public String getIssueIdentityAssertion() {
        return this.issueIdentityAssertion;
    }

    public void setIssueIdentityAssertion(final String issueIdentityAssertion) {
        this.issueIdentityAssertion = issueIdentityAssertion;
    }

    public String getRenewIdentityAssertion() {
        return this.renewIdentityAssertion;
    }

    public void setRenewIdentityAssertion(final String renewIdentityAssertion) {
        this.renewIdentityAssertion = renewIdentityAssertion;
    }

    public String getCancelIdentityAssertion() {
        return this.cancelIdentityAssertion;
    }

    public void setCancelIdentityAssertion(final String cancelIdentityAssertion) {
        this.cancelIdentityAssertion = cancelIdentityAssertion;
    }

    public String getSignInIdentityAssertion() {
        return this.signInIdentityAssertion;
    }

    public void setSignInIdentityAssertion(final String signInIdentityAssertion) {
        this.signInIdentityAssertion = signInIdentityAssertion;
    }

    public String getSignTokenIdentityAssertion() {
        return this.signTokenIdentityAssertion;
    }

    public void setSignTokenIdentityAssertion(final String signTokenIdentityAssertion) {
        this.signTokenIdentityAssertion = signTokenIdentityAssertion;
    }

    /**
     * Returns "1" unless setVersion or an unmarshalled version attribute has replaced it.
     */
    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }
}
