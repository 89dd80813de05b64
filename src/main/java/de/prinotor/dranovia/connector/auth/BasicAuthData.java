/*
 * Credentials of a Basic Authentication connection, bound to XML by JAXB. They offer two
 * comparisons: full equality over user name and password, and a looser match over the user name
 * alone.
 */
package de.prinotor.dranovia.connector.auth;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * User name and password of a connector connection secured by HTTP Basic Authentication.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class BasicAuthData implements Serializable {

  private static final long serialVersionUID = 4781536405371962253L;

  /**
   * With field access, JAXB binds these fields directly, without getters or setters.
   */
  private String username;
  private String password;

  /**
   * Compares the user names only; a null user name matches only a null one.
   */
  public boolean equalsIgnorePassword(BasicAuthData obj) {
    if (obj == null) {
      return false;
    }
    return Objects.equals(username, obj.username);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects share a hash code.
    return Objects.hash(username, password);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Compares exact classes, so an instance of a subclass is never equal to a BasicAuthData.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    BasicAuthData other = (BasicAuthData) obj;
    return Objects.equals(username, other.username) && Objects.equals(password, other.password);
  }
}
