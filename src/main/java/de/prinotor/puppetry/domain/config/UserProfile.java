/*
 * Holds a user profile for JAXB: a version attribute that starts at VERSION_CONSTANT and five
 * strings written as elements named after their fields. It has only getters and setters with no
 * checks, so any field may be null or empty.
 */
package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class UserProfile {
    public static final String VERSION_CONSTANT = "1";

    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version = VERSION_CONSTANT;

    /**
     * All five fields start null. JAXB leaves a null field out of the XML it writes, and it leaves
     * it null when the element is missing on read.
     */
    private String psName;
    private String psVersion;
    private String referenceNumberLEO;
    private String referenceNumberZLS;
    private String testerName;

    public UserProfile() {
        super();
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

    public String getPsName() {
        return this.psName;
    }

    public void setPsName(final String psName) {
        this.psName = psName;
    }

    public String getPsVersion() {
        return this.psVersion;
    }

    public void setPsVersion(final String psVersion) {
        this.psVersion = psVersion;
    }

    public String getReferenceNumberLEO() {
        return this.referenceNumberLEO;
    }

    public void setReferenceNumberLEO(final String referenceNumberLEO) {
        this.referenceNumberLEO = referenceNumberLEO;
    }

    public String getReferenceNumberZLS() {
        return this.referenceNumberZLS;
    }

    public void setReferenceNumberZLS(final String referenceNumberZLS) {
        this.referenceNumberZLS = referenceNumberZLS;
    }

    public String getTesterName() {
        return this.testerName;
    }

    public void setTesterName(final String testerName) {
        this.testerName = testerName;
    }
}
