/*
 * Works out whether an XML configuration file needs migrating and runs the chain of steps that
 * does it. detectMigration compares the version attribute of the file's root element with the
 * required version. When they differ, it builds a ConfigMigrator from the shortest chain of
 * registered steps for the class, and migrate then feeds each step's output into the next.
 */
package de.prinotor.puppetry.controller.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConfigMigrator {

	private static final Logger log = LoggerFactory.getLogger(ConfigMigrator.class);

	private final List<ConfigMigrationStep> steps;

	public ConfigMigrator(List<ConfigMigrationStep> steps) {
		super();
		this.steps = steps;
	}

	/**
	 * Runs the steps in list order. The first step reads the file itself, and each later step gets
	 * the previous result plus the file; a step that meets a null result reads the file again.
	 * clazz only fixes the return type, and the cast is unchecked.
	 */
	public <T> T migrate(File file, Class<T> clazz) {
		Object currentData = null;
		for (ConfigMigrationStep step : steps) {
			if (currentData == null) {
				currentData = step.apply(file);
			} else {
				currentData = step.apply(currentData, file);
			}
		}
		return (T) currentData;
	}

	/**
	 * Returns empty when the class has no registered steps or the versions already match. An
	 * unreadable version gives null, no step starts from null, and so the method throws.
	 */
	public static Optional<ConfigMigrator> detectMigration(File file, Class<?> clazz, String version) {
		if (hasMigrations(clazz)) {
			String fileVersion = readVersion(file);
			if (!Objects.equals(fileVersion, version)) {
				List<ConfigMigrationStep> migrationPath = findMigrationPath(clazz, version, fileVersion);
				if (migrationPath == null) {
					throw new IllegalStateException("The configuration [" + file.getAbsolutePath()
							+ "] has the version [" + fileVersion + "] and required is the version [" + version
							+ "] but there is no migriation path.");
				}
				return Optional.of(new ConfigMigrator(migrationPath));
			}
			return Optional.empty();
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Depth-first search over the steps for the class. A step that reaches the required version
	 * directly returns at once as a one-step path. Otherwise the rest is searched from the step's
	 * target version and the shortest full path is kept. Example: from 1 to 3 with steps 1→2 and
	 * 2→3 yields [1→2, 2→3]. Returns null when nothing connects.
	 */
	private static List<ConfigMigrationStep> findMigrationPath(Class<?> clazz, String configRequiredVersion,
			String configFileVersion) {
		List<ConfigMigrationStep> shortestMigrationPath = null;
		for (ConfigMigrationStep step : ConfigMigrationStep.values()) {
			if (step.getConfigClass().equals(clazz) && step.getFromVersion().equals(configFileVersion)) {
				List<ConfigMigrationStep> path = new ArrayList<>();
				path.add(step);
				if (step.getToVersion().equals(configRequiredVersion)) {
					return path;
				} else {
					List<ConfigMigrationStep> subPath = findMigrationPath(clazz, configRequiredVersion,
							step.getToVersion());
					if (subPath != null) {
						path.addAll(subPath);
						if (shortestMigrationPath == null || path.size() < shortestMigrationPath.size()) {
							shortestMigrationPath = path;
						}
					}
				}
			}
		}
		return shortestMigrationPath;
	}

	private static boolean hasMigrations(Class<?> clazz) {
		for (ConfigMigrationStep step : ConfigMigrationStep.values()) {
			if (step.getConfigClass().equals(clazz)) {
				return true;
			}
		}
		return false;
	}

	private static String readVersion(File file) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbFactory.setNamespaceAware(true);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			Document doc = builder.parse(file);
			Element docElement = doc.getDocumentElement();
			return docElement.getAttribute("version");
		} catch (IOException | SAXException | ParserConfigurationException e) {
			log.error("Could not determine the version of the config file [" + file.getAbsolutePath() + "]", e);
			return null;
		}
	}
}
