/*
 * Exercises ConfigurationManager against a fresh copy of the repository's conf directory, with
 * licences injected straight into the LicenceManager singleton. Before each test the tree is
 * copied into the temp directory and the manager is initialised to read from the copy; after each
 * test the injected licence is removed. registerLicence decides which halves of one class-wide RSA
 * pair the licence exposes, and that choice steers loading. The public key checks signed base
 * data, the private key with the super admin feature lets changed base data be re-signed, and a
 * licence with no key at all is refused.
 */
package de.prinotor.puppetry.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.puppetry.controller.config.ConfigResigner;
import de.prinotor.puppetry.controller.config.SplitPuppetryConfig;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.PuppetryConfig;
import de.prinotor.puppetry.domain.config.RuntimeData;
import de.prinotor.puppetry.domain.config.card.CardType;
import de.prinotor.puppetry.domain.config.card.EHC;
import de.prinotor.puppetry.domain.config.card.SMCB;
import de.prinotor.puppetry.domain.config.card.ehc.Gender;
import de.prinotor.puppetry.domain.config.card.ehc.VSDMData;
import de.prinotor.puppetry.domain.config.card.komle.KomLeData;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAccount;
import de.prinotor.puppetry.domain.config.card.komle.SMTPAntwortverhalten;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.configuration.ConfigurationException;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads and saves the shipped configuration (conf/ at the repository root, copied) through
 * ConfigurationManager with a licence registered as LicenceManager.loadLicence does it.
 */
class ConfigurationManagerTest {

	/**
	 * Key under which the test licence is stored in the licence map and removed again after each
	 * test.
	 */
	private static final String PRODUCT = "de.prinotor.kops";

	/**
	 * Generated once per class. Its public half goes into public-key licences; its private half
	 * goes into the super admin licence, signs base data and also serves as a card's key pair.
	 */
	private static KeyPair protectionKeys;

	@TempDir
	Path work;

	private File conf;

	@BeforeAll
	static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		protectionKeys = generator.generateKeyPair();
	}

	@BeforeEach
	void copyShippedConfiguration() throws IOException {
		// Resolved against the working directory, so the tests expect to run from the repository
		// root.
		Path source = Path.of("conf");
		Path target = work.resolve("conf");
		// Files.walk visits a directory before its contents, so every target folder exists before
		// a file is copied into it. Try-with-resources closes the directory handles the walk keeps
		// open.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		conf = target.toFile();
		Properties properties = new Properties();
		// Pointing the manager at the copy keeps saves away from the repository, whose files the
		// first test compares with the saved ones.
		properties.setProperty(ConfigurationManager.MODULE_CONFIG_DIR_KEY, conf.getPath());
		ConfigurationManager.initialize(properties);
	}

	@AfterEach
	void removeLicence() throws Exception {
		// The licence map belongs to a singleton that outlives the test, so a leftover licence
		// would change how later loads behave.
		licences().remove(PRODUCT);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Licence> licences() throws Exception {
		// Reads the private licences field by reflection; renaming that field or changing its type
		// breaks every test here.
		Field field = LicenceManager.class.getDeclaredField("licences");
		field.setAccessible(true);
		return (Map<String, Licence>) field.get(LicenceManager.getInstance());
	}

	/**
	 * put replaces any licence already held for PRODUCT, so a test can switch between public-key
	 * and super admin licences midway. Keys are stored as hex of their encoded form.
	 */
	private static void registerLicence(String features, boolean publicKey, boolean privateKey) throws Exception {
		Properties properties = new Properties();
		// The folder value user is why saved files are looked up under conf/user.
		properties.setProperty(ProductInfo.Values.CONFIG_FOLDER.getKey(), "user");
		if (publicKey) {
			properties.setProperty(ProductInfo.Values.CONFIG_PROTECTION_PUBLIC_KEY.getKey(),
					Hex.toHexString(protectionKeys.getPublic().getEncoded()));
		}
		if (privateKey) {
			properties.setProperty(ProductInfo.Values.CONFIG_PROTECTION_PRIVATE_KEY.getKey(),
					Hex.toHexString(protectionKeys.getPrivate().getEncoded()));
		}
		licences().put(PRODUCT, new Licence(PRODUCT, new Date(), null, features, null, properties));
	}

	private static ConfigurationManager manager() {
		return ConfigurationManager.getInstance();
	}

	@Test
	void shippedConfigurationLoadsAndSavesBackWithItsCards() throws Exception {
		// Public key only: the same licence the signing test uses to read signed base data.
		registerLicence(null, true, false);
		PuppetryConfig config = manager().loadPuppetryConfig();
		assertInstanceOf(SplitPuppetryConfig.class, config);
		assertEquals("127.0.0.1", config.getConnectorConfig().getHost());
		assertTrue(config.getConnectorConfig().isOn());
		assertTrue(new File(conf, "user/TBAUTH/tbAuthConfiguration.xml").isFile(), "missing TB-Auth config is created");
		assertEquals(0, manager().load(RuntimeData.class, "1").getClients().size());
		manager().save(config);
		// Saving the unchanged configuration must reproduce these repository files exactly as
		// strings. Any change in the writer's formatting or attribute order fails here.
		for (String file : new String[] { "mainConfig.xml", "user/Environment/testData.xml" }) {
			assertEquals(Files.readString(Path.of("conf", file)), Files.readString(conf.toPath().resolve(file)), file + " saved unchanged");
		}

		// cards as the card editor creates them: an insured's card in the environment, an SMC-B of KOM-LE
		EHC ehc = EHC.createPersistentEHC();
		ehc.setLabel("Erika");
		ehc.setCardType(CardType.EHC_G21);
		VSDMData data = new VSDMData();
		data.setGivenName("Erika");
		data.setSurname("Mustermann");
		data.setGender(Gender.WOMAN);
		ehc.setData(data);
		// The same key pair is checked after reload, so the card's private key has to survive
		// saving.
		ehc.setSubjectKeyPair(protectionKeys);
		config.addEhc(ehc);
		SMCB smcb = SMCB.createPersistentSMCB();
		smcb.setApplication(Application.KOM_LE);
		smcb.setKomLeData(new KomLeData());
		smcb.getKomLeData().setSmtpAccount(new SMTPAccount());
		smcb.getKomLeData().getSmtpAccount().setAntwortverhalten(SMTPAntwortverhalten.SPEICHER_VOLL);
		config.addSmcb(smcb);
		// A changed connector port shows that connector settings are written on the second save
		// too.
		config.getConnectorConfig().setPort(9443);
		manager().save(config);

		String environment = Files.readString(conf.toPath().resolve("user/Environment/testData.xml"), StandardCharsets.UTF_8);
		assertTrue(environment.contains("xmlns=\"http://testcase.defintion.ehex\""), environment);

		PuppetryConfig reloaded = manager().loadPuppetryConfig();
		assertEquals(9443, reloaded.getConnectorConfig().getPort());
		// Ids assigned before saving stay valid after reload, which is how the cards are found
		// again.
		EHC ehcBack = (EHC) reloaded.getCardById(ehc.getId());
		// The holder name is the given name and surname from the VSDM data, joined by a single
		// space.
		assertEquals("Erika Mustermann", ehcBack.getCardHolderName());
		assertEquals(Gender.WOMAN, ehcBack.getData().getGender());
		assertEquals(CardType.EHC_G21, ehcBack.getCardType());
		assertEquals(protectionKeys.getPrivate(), ehcBack.getSubjectKeyPair().getPrivate());
		SMCB smcbBack = (SMCB) reloaded.getCardById(smcb.getId());
		assertEquals(Application.KOM_LE, smcbBack.getApplication());
		assertEquals(SMTPAntwortverhalten.SPEICHER_VOLL, smcbBack.getKomLeData().getSmtpAccount().getAntwortverhalten());
		// KOM-LE application data is written to its own file under user/KOMLE, not into the
		// environment file.
		assertTrue(new File(conf, "user/KOMLE/testData_komle.xml").isFile(), "application data goes to its own file");
	}

	@Test
	void licenceWithoutProtectionKeyIsRefused() throws Exception {
		registerLicence(null, false, false);
		// Without either key half the load is refused with a ConfigurationException whose message
		// starts as checked.
		ConfigurationException refused = assertThrows(ConfigurationException.class, () -> manager().loadPuppetryConfig());
		assertTrue(refused.getMessage().startsWith("Could not use old licence"), refused.getMessage());
	}

	@Test
	void changedSignedBaseDataIsRefusedAndSuperAdminResignsIt() throws Exception {
		// This file lies outside the licence's user folder and is written here directly, so its
		// folder may need creating first.
		File base = new File(conf, "dranovia/Environment/testData.xml");
		base.getParentFile().mkdirs();
		String content = "<testData xmlns=\"http://testcase.defintion.ehex\" version=\"1\"><contentVersion>7</contentVersion></testData>";
		ConfigResigner resigner = new ConfigResigner(protectionKeys.getPrivate());
		// The output differs from the input, so the signature is carried inside the written bytes.
		byte[] signed = resigner.resign(content.getBytes(StandardCharsets.UTF_8));
		assertNotEquals(content, new String(signed, StandardCharsets.UTF_8));
		Files.write(base.toPath(), signed);

		registerLicence(null, true, false);
		assertEquals("7", manager().loadPuppetryConfig().getContentVersion(), "signed base data is read");

		// Changing the content from 7 to 8 without re-signing invalidates the signature, so the
		// public-key load throws.
		Files.writeString(base.toPath(), Files.readString(base.toPath()).replace(">7<", ">8<"));
		assertThrows(ConfigurationException.class, () -> manager().loadPuppetryConfig());

		// Super admin licence with the private key only. This load accepts the changed data and
		// re-signs the file, which the final public-key load depends on.
		registerLicence(ProductInfo.Features.SUPER_ADMIN.code(), false, true);
		assertEquals("8", manager().loadPuppetryConfig().getContentVersion());

		registerLicence(null, true, false);
		assertEquals("8", manager().loadPuppetryConfig().getContentVersion(), "re-signed base data is accepted");
	}
}
