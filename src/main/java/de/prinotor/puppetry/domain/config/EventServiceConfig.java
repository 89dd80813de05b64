package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access JAXB binds the private fields directly, so maxRetry and socketTimeOut keep
 * their initializer values of 3 and 1500 when the XML omits them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class EventServiceConfig {
    public static final String VERSION_CONSTANT = "1";
    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version;
    /**
     * defines, how many times should the client try to subscribe/unsubscribe to/from events when a bridge is
     * considered to be online again.
     */
    private int maxRetry = 3;

    private int socketTimeOut = 1500;

    public EventServiceConfig() {
        super();
    }

    /**
     * No range check is made; zero or a negative count is stored as given.
     */
    public void setMaxRetry(final int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public int getMaxRetry() {
        return this.maxRetry;
    }

    /**
     * @param socketTimeOut timeout for SOCKET shutdown MUST NOT exceed HTTP header rcvtimeout!
     */
    public void setSocketTimeOut(final int socketTimeOut) {
        // Stored as given; the limit against the HTTP header receive timeout is not enforced here.
        this.socketTimeOut = socketTimeOut;
    }

    /**
     * @return timeout for SOCKET shutdown, NOT exceeds HTTP header rcvtimeout!!
     */
    public int getSocketTimeOut() {
        return this.socketTimeOut;
    }
}
