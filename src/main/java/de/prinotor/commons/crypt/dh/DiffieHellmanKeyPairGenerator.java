/*
 * Implements a Diffie-Hellman key-pair generator SPI that delegates to the SunJCE generator but
 * picks its domain parameters through DhGroup by key size. Every initialisation path, including
 * the constructor's default, reduces its input to a bit length and asks DhGroup.forKeySize for a
 * group. generateKeyPair uses whichever initialisation ran last.
 */
package de.prinotor.commons.crypt.dh;

import de.prinotor.commons.validate.Validator2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for Diffie-Hellman KeyPair generation, which provides the ability
 * to generate the generator parameters based on the required key size.
 */
public class DiffieHellmanKeyPairGenerator extends KeyPairGeneratorSpi {

  private static Logger logger = LoggerFactory.getLogger(DiffieHellmanKeyPairGenerator.class);
  private static final String ALGORITHM_NAME = "DiffieHellman";
  /**
   * The static block below makes class loading fail when SunJCE is absent, so the constructor can
   * rely on it.
   */
  private static final Provider PROVIDER = Security.getProvider("SunJCE");

  static {
    if (PROVIDER == null) {
      throw new ExceptionInInitializerError(
        "System does not provide a security provider for 'DiffieHellmann' algorithm!");
    }
  }

  private final KeyPairGenerator generator;

  public DiffieHellmanKeyPairGenerator() throws NoSuchAlgorithmException {
    generator = KeyPairGenerator.getInstance(ALGORITHM_NAME, PROVIDER);
    // Starts from DhGroup's default group, so the generator works without a further initialize
    // call.
    initializeWithParams(DhGroup.getDefault().getParameterSpec());
  }

  /**
   * An InvalidAlgorithmParameterException is rewrapped as the unchecked InvalidParameterException,
   * with the original kept as cause.
   */
  public void initializeKeySize(int keySize) {
    try {
      DhGroup group = DhGroup.forKeySize(keySize);
      logger.debug("Use DH Group [{}] for keypair generator.", group);
      generator.initialize(group.getParameterSpec());
    } catch (InvalidAlgorithmParameterException e) {
      final InvalidParameterException e1 = new InvalidParameterException(e.getMessage());
      e1.initCause(e);
      throw e1;
    }
  }

  @Override
  public void initialize(int keySize, SecureRandom random) {
    try {
      DhGroup group = DhGroup.forKeySize(keySize);
      logger.debug("Use DH Group [{}] for keypair generator.", group);
      generator.initialize(group.getParameterSpec(), random);
    } catch (InvalidAlgorithmParameterException e) {
      final InvalidParameterException e1 = new InvalidParameterException(e.getMessage());
      e1.initCause(e);
      throw e1;
    }
  }

  @SneakyThrows
  public void initializeWithParams(final AlgorithmParameterSpec params) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(params);
    if (params instanceof DHParameterSpec) {
      DHParameterSpec parameterSpec = (DHParameterSpec) params;
      int keySize = parameterSpec.getP().bitLength();
      initializeKeySize(keySize);
    } else {
      throw new InvalidAlgorithmParameterException("Inappropriate parameter type");
    }
  }

  @SneakyThrows
  @Override
  public void initialize(final AlgorithmParameterSpec params, final SecureRandom random) {
    Validator2.ILLEGAL_ARGUMENT_VALIDATOR.notNull(params);
    if (params instanceof DHParameterSpec) {
      DHParameterSpec parameterSpec = (DHParameterSpec) params;
      int keySize = parameterSpec.getP().bitLength();
      initialize(keySize, random);
    } else {
      throw new InvalidAlgorithmParameterException("Inappropriate parameter type");
    }
  }

  @Override
  public KeyPair generateKeyPair() {
    return generator.generateKeyPair();
  }

}
