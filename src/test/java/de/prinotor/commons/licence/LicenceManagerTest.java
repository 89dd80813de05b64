/*
 * Tests the LicenceManager singleton by reading and writing its private licences map through
 * reflection, so that licences can be planted without a signed file. forget removes PRODUCT after
 * each test, because the singleton and its map live on between tests. One test feeds loadLicence a
 * missing file, a file without a PEM block and a file with an unusable key, and expects
 * LicenceException each time. The other plants licences directly to check feature, application and
 * expiry handling.
 */
package de.prinotor.commons.licence;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceManagerTest {

	private static final String PRODUCT = "de.prinotor.test";

	@TempDir
	Path dir;

	@SuppressWarnings("unchecked")
	private static Map<String, Licence> licences() throws Exception {
		// The test depends on the private field's name; renaming it in LicenceManager makes every
		// test here fail.
		Field field = LicenceManager.class.getDeclaredField("licences");
		field.setAccessible(true);
		return (Map<String, Licence>) field.get(LicenceManager.getInstance());
	}

	@AfterEach
	void forget() throws Exception {
		licences().remove(PRODUCT);
	}

	@Test
	void missingOrMalformedLicenceFileIsRefused() throws Exception {
		LicenceManager manager = LicenceManager.getInstance();
		assertThrows(LicenceException.class, () -> manager.loadLicence(PRODUCT, dir.resolve("kops.lic").toFile()));

		// Only properties text, with no PEM key block, so the file cannot be checked.
		Path noPem = Files.writeString(dir.resolve("text.lic"), "productCode=" + PRODUCT + "\nissueDate=1\n");
		assertThrows(LicenceException.class, () -> manager.loadLicence(PRODUCT, noPem.toFile()));

		// Has a PEM public-key frame, but its bytes do not form a usable key.
		Path badKey = Files.writeString(dir.resolve("bad.lic"),
				"-----BEGIN PUBLIC KEY-----\nAAECAwQFBgcICQ==\n-----END PUBLIC KEY-----\nAAAA\n", StandardCharsets.US_ASCII);
		assertThrows(LicenceException.class, () -> manager.loadLicence(PRODUCT, badKey.toFile()));

		// Every load above failed, so nothing was stored for PRODUCT and getLicence throws.
		assertThrows(LicenceException.class, () -> manager.getLicence(PRODUCT));
	}

	@Test
	void featuresAndExpiryOfLoadedLicenceAreEnforced() throws Exception {
		LicenceManager manager = LicenceManager.getInstance();
		Licence licence = new Licence(PRODUCT, new Date(), null, "SUPER_ADMIN, TEST_CASE", "VSDM", new Properties());
		licences().put(PRODUCT, licence);

		assertSame(licence, manager.getLicence(PRODUCT));
		assertDoesNotThrow(() -> manager.enforceFeature(PRODUCT, "TEST_CASE"));
		// A feature not in the list throws, while isApplicationAvailable reports a missing
		// application as false.
		assertThrows(LicenceException.class, () -> manager.enforceFeature(PRODUCT, "NO_SOAP_SCHEMA_VAL"));
		assertTrue(manager.isApplicationAvailable(PRODUCT, "VSDM"));
		assertFalse(manager.isApplicationAvailable(PRODUCT, "NFDM"));

		// The expiry lies one second in the past. getLicence then throws, whereas
		// isFeatureAvailable returns false instead of throwing.
		licences().put(PRODUCT, new Licence(PRODUCT, new Date(0), new Date(System.currentTimeMillis() - 1000), "TEST_CASE", null, new Properties()));
		assertThrows(LicenceException.class, () -> manager.getLicence(PRODUCT));
		assertFalse(manager.isFeatureAvailable(PRODUCT, "TEST_CASE"));
	}
}
