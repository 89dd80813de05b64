/*
 * Command-line tool that writes signed copies of configuration files. main loads a licence file,
 * takes the hex-encoded private key from its properties, parses it and hands a ConfigResigner to
 * sign. sign signs either one file or the Environment, test data and test case files of a user
 * folder. File locations within a folder come from ConfigurationManager, and the signing itself
 * from ConfigResigner.
 */
package de.prinotor.puppetry.controller.config;

import de.prinotor.commons.licence.Licence;
import de.prinotor.commons.licence.LicenceException;
import de.prinotor.commons.licence.LicenceManager;
import de.prinotor.commons.validate.Validator2;
import de.prinotor.puppetry.controller.ConfigurationManager;
import de.prinotor.puppetry.domain.ProductInfo;
import de.prinotor.puppetry.domain.config.Application;
import de.prinotor.puppetry.domain.config.TestData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandaloneConfigSigner {

	private static final Logger log = LoggerFactory.getLogger(StandaloneConfigSigner.class);

	private static final String ENVIRONMENT_FOLDER = "Environment";

	public static void main(String[] args) throws IOException, ConfigurationException, LicenceException {
		// Exactly three arguments are expected, in order: config file or user folder, licence
		// file, and target file or folder. Otherwise usage is printed and the process exits with
		// -1.
		if (args.length != 3) {
			System.out.println("Es m\u00fcssen die folgenden Parameter \u00fcbergeben werden:");
			System.out
					.println("\t-configFile (XML-Datei oder ein bestimmter User-Ordner mit den verschiedenen Konfigurations-Dateien)");
			System.out.println("\t-licenceFile");
			System.out.println("\t-targetFile");
			System.exit(-1);
		}
		String configFileName = args[0];
		String licenceFileName = args[1];
		String targetFileName = args[2];

		Licence licence = LicenceManager.getInstance().loadLicence("de.prinotor.kops", new File(licenceFileName));
		log.debug(licence.toString());

		String privateKeyString = licence.getProperties()
				.getProperty(ProductInfo.Values.CONFIG_PROTECTION_PRIVATE_KEY.getKey());
		// Stops here if the licence holds no config protection key.
		Validator2.STATE_BOOLEAN_VALIDATOR.notNull(privateKeyString);

		PrivateKey privateKey = ConfigResigner.parsePrivateKey(privateKeyString);
		sign(new ConfigResigner(privateKey), configFileName, targetFileName);
	}

	/**
	 * Writes signed copies of the given configuration file, or of the Environment, test data and
	 * test case files of the given user folder, to the target file or folder.
	 */
	static void sign(ConfigResigner configResigner, String configFileName, String targetFileName)
			throws IOException {
		File configFile = new File(configFileName);
		// Initialises the shared ConfigurationManager with this folder as its module config
		// directory before asking it for file locations. Each existing file is written to
		// target/<its folder name>/<same file name>. Missing files are skipped, and their target
		// folders are not created.
		if (configFile.isDirectory()) {
			Properties properties = new Properties();
			properties.setProperty(ConfigurationManager.MODULE_CONFIG_DIR_KEY, configFileName);
			ConfigurationManager.initialize(properties);
			ConfigurationManager configurationManager = ConfigurationManager.getInstance();
			File environmentFolder = new File(configFile, ENVIRONMENT_FOLDER);
			File environment = configurationManager.fileFor(environmentFolder, TestData.class);
			if (environment.exists()) {
				byte[] signed = configResigner.resign(Files.readAllBytes(environment.toPath()));
				File targetFolder = new File(targetFileName, environmentFolder.getName());
				targetFolder.mkdirs();
				Files.write(new File(targetFolder, environment.getName()).toPath(), signed);
			}
			// For each application, the test data and test case files go into the same target
			// folder, named by the application's folder name.
			for (Application application : Application.values()) {
				File testData = configurationManager.testDataFile(configFile, application);
				File targetFolder = new File(targetFileName, application.getFoldername());
				if (testData.exists()) {
					byte[] signed = configResigner.resign(Files.readAllBytes(testData.toPath()));
					targetFolder.mkdirs();
					Files.write(new File(targetFolder, testData.getName()).toPath(), signed);
				}

				File testCase = configurationManager.testCasesFile(configFile, application);
				if (testCase.exists()) {
					byte[] signed = configResigner.resign(Files.readAllBytes(testCase.toPath()));
					targetFolder.mkdirs();
					Files.write(new File(targetFolder, testCase.getName()).toPath(), signed);
				}
			}
		} else {
			// A single file goes straight to the target path, whose parent folder must already
			// exist because nothing creates it here. If signing fails, resign returns the input
			// bytes unchanged, so the copy is written unsigned.
			byte[] signed = configResigner.resign(Files.readAllBytes(new File(configFileName).toPath()));
			Files.write(new File(targetFileName).toPath(), signed);
		}
	}
}
