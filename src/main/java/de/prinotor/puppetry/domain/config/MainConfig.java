package de.prinotor.puppetry.domain.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class MainConfig {
    public static final String VERSION_CONSTANT = "1";

    /**
     * The version does represent the actual version of the frameworks config schema and the persistance format.
     * Its not the same as the logic implementation version or the version of the entire jar.
     */
    @XmlAttribute
    private String version = VERSION_CONSTANT;

    private Connector connectorConfig;
    private AuthenticationStore authenticationStore;

    /**
     * Both parts are created here, so a new config, or one unmarshalled without those elements,
     * has non-null parts until a setter is given null.
     */
    public MainConfig() {
        super();
        this.connectorConfig = new Connector();
        this.authenticationStore = new AuthenticationStore();
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }


    public Connector getConnectorConfig() {
        return this.connectorConfig;
    }

    public void setConnectorConfig(final Connector connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    public AuthenticationStore getAuthenticationStore() {
        return this.authenticationStore;
    }

    public void setAuthenticationStore(final AuthenticationStore authenticationStore) {
        this.authenticationStore = authenticationStore;
    }
}
