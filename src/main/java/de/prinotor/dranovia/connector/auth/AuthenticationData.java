package de.prinotor.dranovia.connector.auth;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Collective class that holds authentication data of a connector connection. Currently includes
 * support for:
 * <ul>
 * <li>Basic Authentication</li>
 * <li>TLS Truststore and Client Certificates</li>
 * </ul>
 * Intended to be serialized using JAXB.
 */
@XmlRootElement
public class AuthenticationData {

  /**
   * Any of the three parts may be null. Both comparisons below treat a null part as matching only
   * a null part.
   */
  private KeyStoreData truststore;
  private BasicAuthData basicAuthData;
  private KeyStoreData keystore;

  public KeyStoreData getTruststore() {
    return truststore;
  }

  public void setTruststore(KeyStoreData truststore) {
    this.truststore = truststore;
  }

  public BasicAuthData getBasicAuthData() {
    return basicAuthData;
  }

  public void setBasicAuthData(BasicAuthData basicAuth) {
    this.basicAuthData = basicAuth;
  }

  public KeyStoreData getKeystore() {
    return keystore;
  }

  public void setKeystore(KeyStoreData keystore) {
    this.keystore = keystore;
  }

  /**
   * Returns: <code> true </code> if given auth data matches this data ignoring the password.
   *
   * @param obj AuthenticationData to compare.
   * @return <code> true </code> if given data exactly equals data of this object ignoring the used
   *     passwords.
   */
  public boolean equalsIgnorePassword(AuthenticationData obj) {

    if (obj == null) {
      return false;
    }

    // This class holds no password itself, so skipping passwords is left to each part's
    // equalsIgnorePassword.
    if (basicAuthData == null) {
      if (obj.basicAuthData != null) {
        return false;
      }
    } else if (!basicAuthData.equalsIgnorePassword(obj.basicAuthData)) {
      return false;
    }

    if (keystore == null) {
      if (obj.keystore != null) {
        return false;
      }
    } else if (!keystore.equalsIgnorePassword(obj.keystore)) {
      return false;
    }

    if (truststore == null) {
      if (obj.truststore != null) {
        return false;
      }
    } else if (!truststore.equalsIgnorePassword(obj.truststore)) {
      return false;
    }

    return true;
  }

  /**
   * Built from the same parts that equals compares. KeyStoreData hashes its password, so two
   * objects equal by equalsIgnorePassword may still hash differently.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((basicAuthData == null) ? 0 : basicAuthData.hashCode());
    result = prime * result + ((keystore == null) ? 0 : keystore.hashCode());
    result = prime * result + ((truststore == null) ? 0 : truststore.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact class, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AuthenticationData other = (AuthenticationData) obj;
    if (basicAuthData == null) {
      if (other.basicAuthData != null) {
        return false;
      }
    } else if (!basicAuthData.equals(other.basicAuthData)) {
      return false;
    }
    if (keystore == null) {
      if (other.keystore != null) {
        return false;
      }
    } else if (!keystore.equals(other.keystore)) {
      return false;
    }
    if (truststore == null) {
      if (other.truststore != null) {
        return false;
      }
    } else if (!truststore.equals(other.truststore)) {
      return false;
    }
    return true;
  }
}
