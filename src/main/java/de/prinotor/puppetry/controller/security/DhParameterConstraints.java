package de.prinotor.puppetry.controller.security;

import de.prinotor.commons.lang.annotation.NonNull;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts a DH public key for key agreement only if its group equals the blueprint; every other
 * key and every algorithm-only check is permitted.
 */
public class DhParameterConstraints
        implements AlgorithmConstraints {

    private static final Logger logger = LoggerFactory.getLogger(DhParameterConstraints.class);

    private final DHParameterSpec blueprint;

    public DhParameterConstraints(final @NonNull DHParameterSpec blueprint) {
        // Checked only when assertions are enabled; otherwise a null blueprint fails later, on the
        // first DH key compared.
        assert blueprint != null  : "The given [blueprint] must not be [null]!";

        this.blueprint = blueprint;
    }

    /**
     * Only the [DHPublicKey] constraints are checked, all other keys are accepted
     * @param cryptoPrimitives The cryptoPrimitives
     * @param algorithm The algorithm (never used)
     * @param algorithmParameters The algorithmParameters (never checked)
     * @return [true] (nothing to check)
     */
    @Override
    public boolean permits(
            final Set<CryptoPrimitive> cryptoPrimitives
            , final String algorithm
            , final AlgorithmParameters algorithmParameters) {
        return true;
    }

    /**
     * Only the parameters of a [DHPublicKey] are checked. If the {@code key} is not of this type the call is ignored.
     * If any of the paramters differs from the blueprint this method returns [false]
     * @param set The crypto primitive (if does not contain {@code CryptoPrimitive.KEY_AGREEMENT} the [key] will be ignored)
     * @param key The key (only an instance of [DHPublicKey] is checked)
     * @return [true] if the key has the same parameters as the blueprint or [key] is not an instance of [DHPublicKey]
     */
    @Override
    public boolean permits(
            final Set<CryptoPrimitive> set
            , final Key key) {
        // A key used for any purpose other than key agreement, for example signing, is always
        // permitted.
        if ((set.contains(CryptoPrimitive.KEY_AGREEMENT))) {
           if (key instanceof DHPublicKey) {
               DHPublicKey dhPublicKey = (DHPublicKey) key;

               // All three values must match; a single difference rejects the key and so fails the
               // handshake.
               return sameParameters(blueprint, dhPublicKey.getParams());
           }

        }

        return true;
    }

    /**
     * @see #permits(Set, Key)
     */
    @Override
    public boolean permits(
            final Set<CryptoPrimitive> set
            , final String aString
            , final Key key
            , final AlgorithmParameters algorithmParameters) {
        // The algorithm name and parameters are ignored; the decision rests on the key alone.
        return this.permits(set, key);
    }

    private boolean sameParameters(final DHParameterSpec blueprint, final DHParameterSpec other) {
        // DHParameterSpec reports l as 0 when it was not given, so a key with l 0 is rejected
        // against a blueprint with l 256 even if p and g match.
        if (blueprint.getL() != other.getL()) {
            return false;
        }
        // BigInteger.equals compares by value, not identity.
        if (! blueprint.getG().equals(other.getG())) {
            return false;
        }
        if (! blueprint.getP().equals(other.getP())) {
            return false;
        }

        return true;
    }

}
