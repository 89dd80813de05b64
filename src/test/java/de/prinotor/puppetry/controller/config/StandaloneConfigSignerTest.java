/*
 * Checks StandaloneConfigSigner both as a library call and as a command-line program. sign takes a
 * source folder or a single file plus a target path, and writes a signed copy of each XML file
 * under the same relative path. A ConfigSignatureValidator built from the matching public key must
 * accept every copy. When the licence file is missing or malformed, main must throw
 * LicenceException before writing the target. Run without arguments, main must print a usage text
 * naming -licenceFile and exit with status 255.
 */
package de.prinotor.puppetry.controller.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.commons.licence.LicenceException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneConfigSignerTest {

	private static final String DATA = "<testData xmlns=\"http://testcase.defintion.ehex\"><contentVersion>1</contentVersion></testData>";

	@TempDir
	Path dir;

	/**
	 * Creates the parent folders first, so nested paths such as Environment/testData.xml can be
	 * written in one call; it returns the path so the result can be passed straight to sign.
	 */
	private static Path write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}

	@Test
	void signsUserFolderAndSingleFileIntoTheTarget() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		ConfigResigner resigner = new ConfigResigner(keyPair.getPrivate());
		ConfigSignatureValidator validator = new ConfigSignatureValidator(keyPair.getPublic());

		Path user = dir.resolve("user");
		write(user.resolve("Environment/testData.xml"), DATA);
		write(user.resolve("VSDM/testData_vsdm.xml"), DATA);
		// test cases without test data: their folder must still be made in the target
		write(user.resolve("NFDM/testCases_nfdm.xml"), "<testCases xmlns=\"http://testcase.defintion.ehex\"/>");
		Path target = dir.resolve("signed");
		StandaloneConfigSigner.sign(resigner, user.toString(), target.toString());

		// Every source file, including the test-case file without test data, must come out signed
		// under its original relative path.
		for (String name : new String[] { "Environment/testData.xml", "VSDM/testData_vsdm.xml", "NFDM/testCases_nfdm.xml" }) {
			File signed = target.resolve(name).toFile();
			assertDoesNotThrow(() -> validator.validateFile(signed), name);
		}
		Path changed = target.resolve("VSDM/testData_vsdm.xml");
		// Changing the value after signing shows the validator checks the content, not only that a
		// signature is present.
		Files.writeString(changed, Files.readString(changed).replace(">1<", ">2<"));
		assertThrows(IOException.class, () -> validator.validateFile(changed.toFile()));

		Path single = dir.resolve("single.xml");
		// The second form of sign: a single source file is signed straight to a target file whose
		// name differs from the source.
		StandaloneConfigSigner.sign(resigner, write(dir.resolve("plain.xml"), DATA).toString(), single.toString());
		assertDoesNotThrow(() -> validator.validateFile(single.toFile()));
	}

	@Test
	void refusesMissingOrMalformedLicence() throws Exception {
		Path config = write(dir.resolve("plain.xml"), DATA);
		String target = dir.resolve("out.xml").toString();
		// At this point no file exists at kops.lic, so this first call covers a missing licence.
		assertThrows(LicenceException.class, () -> StandaloneConfigSigner
				.main(new String[] { config.toString(), dir.resolve("kops.lic").toString(), target }));
		// The file now exists but its content is not a valid licence, so this refusal must come
		// from reading the licence rather than from failing to find it.
		Path malformed = write(dir.resolve("kops.lic"), "-----BEGIN PUBLIC KEY-----\nAAEC\n-----END PUBLIC KEY-----\nAAAA\n");
		assertThrows(LicenceException.class,
				() -> StandaloneConfigSigner.main(new String[] { config.toString(), malformed.toString(), target }));
		// Neither refusal may write anything to the target.
		assertTrue(Files.notExists(Path.of(target)));
	}

	@Test
	void printsUsageWithoutArguments() throws Exception {
		// Runs main in a separate JVM with the test classpath, so the process exit that the usage
		// path ends in stops the child rather than the test runner. Merging stderr into stdout
		// captures the usage text whichever stream it is printed to.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), StandaloneConfigSigner.class.getName()).redirectErrorStream(true)
				.start();
		// Reads all output before waitFor, so a full output pipe cannot block the child.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(255, process.waitFor());
		assertTrue(output.contains("-licenceFile"), output);
	}
}
