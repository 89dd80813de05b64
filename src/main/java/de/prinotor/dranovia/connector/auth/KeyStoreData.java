/*
 * Holds one TLS key store, either as raw bytes or as a file name, together with its password and
 * an alias, and turns it into a KeyStore through getKeyStore. With field access, JAXB and Java
 * serialization both carry all four fields, the password included. There are two equality checks:
 * equals and hashCode cover every field, while equalsIgnorePassword compares only alias, file name
 * and bytes.
 */
package de.prinotor.dranovia.connector.auth;

import de.prinotor.commons.crypt.keystore.KeyStore;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holder object to hold data of a connector's TLS KeyStores including truststore and client
 * certificate store.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class KeyStoreData implements Serializable {

  /**
   * Fixed version id; changing it makes earlier serialized instances fail to deserialize.
   */
  private static final long serialVersionUID = -7751873905008692419L;

  /**
   * Raw key store bytes, kept as the very array passed in; when not null they take precedence over
   * fileName in getKeyStore.
   */
  private byte[] keystore;
  private String fileName;
  private String password;
  private String alias;

  /**
   * No-argument constructor for JAXB unmarshalling, which then fills the fields directly.
   */
  public KeyStoreData() {}

  public KeyStoreData(byte[] keystore, String fileName, String password, String alias) {

    super();

    this.keystore = keystore;
    this.fileName = fileName;
    this.password = password;
    this.alias = alias;
  }

  public byte[] getKeystore() {
    return keystore;
  }

  public void setKeystore(byte[] keystore) {
    this.keystore = keystore;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  /**
   * Binary data wins over a file name when both are set, and with neither set this throws. A null
   * password is passed on as an empty Optional, and null data fails on the first call.
   */
  public static KeyStore getKeyStore(KeyStoreData data) {

    // Only null counts as absent, so an empty byte array still takes this path rather than falling
    // back to the file name.
    if (data.getKeystore() != null) {
      return KeyStore.loader()
          .fromBytes(data.getKeystore())
          .withPassword(Optional.ofNullable(data.getPassword()));
    }

    // A relative name resolves against the process working directory.
    if (data.getFileName() != null) {
      return KeyStore.loader()
          .fromFile(Paths.get(data.getFileName()))
          .withPassword(Optional.ofNullable(data.getPassword()));
    }

    throw new IllegalArgumentException(
        "KeyStoreData requires either binary data or file name.");
  }

  public boolean equalsIgnorePassword(KeyStoreData obj) {

    if (obj == null) {
      return false;
    }

    if (alias == null) {
      if (obj.alias != null) {
        return false;
      }
    } else if (!alias.equals(obj.alias)) {
      return false;
    }

    if (fileName == null) {
      if (obj.fileName != null) {
        return false;
      }
    } else if (!fileName.equals(obj.fileName)) {
      return false;
    }

    // Arrays.equals compares contents, so two distinct arrays with the same bytes match, and two
    // null arrays match too.
    if (!Arrays.equals(keystore, obj.keystore)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((alias == null) ? 0 : alias.hashCode());
    result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
    result = prime * result + Arrays.hashCode(keystore);
    // The password enters the hash, in line with equals, which also compares it.
    result = prime * result + ((password == null) ? 0 : password.hashCode());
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
    if (getClass() != obj.getClass()) {
      return false;
    }
    KeyStoreData other = (KeyStoreData) obj;
    if (alias == null) {
      if (other.alias != null) {
        return false;
      }
    } else if (!alias.equals(other.alias)) {
      return false;
    }
    if (fileName == null) {
      if (other.fileName != null) {
        return false;
      }
    } else if (!fileName.equals(other.fileName)) {
      return false;
    }
    if (!Arrays.equals(keystore, other.keystore)) {
      return false;
    }
    // Two instances that differ only in password are unequal here, e.g. same bytes with passwords
    // a and b, while equalsIgnorePassword returns true for them.
    if (password == null) {
      if (other.password != null) {
        return false;
      }
    } else if (!password.equals(other.password)) {
      return false;
    }
    return true;
  }
}
