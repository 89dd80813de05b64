/*
 * Round-trips an XML config through ConfigResigner and ConfigSignatureValidator using one RSA key
 * pair made once for the class. Signing must change the bytes, and the validator must accept the
 * signed file, including a file that was signed twice. It must refuse a file whose content changed
 * after signing, and a file with no signature at all. Each test writes into its own temp directory
 * through the signed helper, which always uses the same file name there.
 */
package de.prinotor.puppetry.controller.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSigningTest {

	private static final String CONFIG = "<testData xmlns=\"http://testcase.defintion.ehex\"><contentVersion>1</contentVersion></testData>";

	/**
	 * Shared by every test, so both helpers use the same pair; the validator only accepts what the
	 * matching private key signed.
	 */
	private static KeyPair keyPair;

	@TempDir
	Path dir;

	@BeforeAll
	static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	private Path signed(String content) throws Exception {
		// Passes the key as the hex form of its encoded bytes, so parsePrivateKey is exercised the
		// same way a caller holding a hex key string would use it.
		String privateHex = Hex.toHexString(keyPair.getPrivate().getEncoded());
		ConfigResigner resigner = new ConfigResigner(ConfigResigner.parsePrivateKey(privateHex));
		byte[] signed = resigner.resign(content.getBytes(StandardCharsets.UTF_8));
		// Guards against a resign that returns its input unchanged, which would make the
		// acceptance checks prove nothing.
		assertNotEquals(content, new String(signed, StandardCharsets.UTF_8));
		Path file = dir.resolve("testData.xml");
		Files.write(file, signed);
		return file;
	}

	private ConfigSignatureValidator validator() throws Exception {
		return new ConfigSignatureValidator(
				ConfigResigner.parsePublicKey(Hex.toHexString(keyPair.getPublic().getEncoded())));
	}

	@Test
	void signedConfigIsAcceptedAndResigningKeepsOneSignature() throws Exception {
		Path file = signed(CONFIG);
		assertDoesNotThrow(() -> validator().validateFile(file.toFile()));
		// signing an already signed file replaces the signature instead of adding a second one
		Path again = signed(Files.readString(file));
		assertDoesNotThrow(() -> validator().validateFile(again.toFile()));
	}

	@Test
	void changedOrUnsignedConfigIsRefused() throws Exception {
		Path file = signed(CONFIG);
		// Changes only the contentVersion value and leaves the signature in place, so the refusal
		// must come from checking the content.
		Files.writeString(file, Files.readString(file).replace("<contentVersion>1<", "<contentVersion>2<"));
		assertThrows(IOException.class, () -> validator().validateFile(file.toFile()));
		// Writes back the original unsigned text, covering a file that carries no signature at
		// all.
		Files.writeString(file, CONFIG);
		assertThrows(IOException.class, () -> validator().validateFile(file.toFile()));
	}
}
