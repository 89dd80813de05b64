/*
 * Checks that DiffieHellmanKeyPairGenerator draws its group from DhGroup: without initialize it
 * uses the default group, a known key size such as 3072 selects that size's group, and a size with
 * no group, such as 1000, is refused with InvalidParameterException.
 */
package de.prinotor.commons.crypt.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.jupiter.api.Test;

class DiffieHellmanKeyPairGeneratorTest {

	@Test
	void keySizeSelectsGroupAndUnknownSizeIsRefused() throws Exception {
		DiffieHellmanKeyPairGenerator generator = new DiffieHellmanKeyPairGenerator();
		// Groups are compared by their prime p, read from the generated public key's parameters.
		assertEquals(DhGroup.getDefault().getParameterSpec().getP(), ((DHPublicKey) generator.generateKeyPair().getPublic()).getParams().getP());

		generator.initialize(3072, new SecureRandom());
		assertEquals(DhGroup.forKeySize(3072).getParameterSpec().getP(), ((DHPublicKey) generator.generateKeyPair().getPublic()).getParams().getP());

		assertThrows(InvalidParameterException.class, () -> generator.initialize(1000, new SecureRandom()));
	}
}
