/*
 * Keeps folders in the order they were first registered, and per folder every registered test data
 * in registration order, duplicates included.
 */
package de.prinotor.puppetry.controller.config;

import de.prinotor.puppetry.domain.config.TestData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the test data loaded from each configuration folder.
 */
public class TestDataRegistry {

	private final Map<String, List<TestData>> testDataByFolder = new LinkedHashMap<>();

	public void register(String folder, TestData testData) {
		testDataByFolder.computeIfAbsent(folder, key -> new ArrayList<>()).add(testData);
	}
}
