/*
 * Checks how RFLConfig loads config/reallyfastload.json. Keys in the file override their defaults
 * and every other key keeps its default. A missing, empty, malformed or mistyped file gives the
 * defaults, and these are written to the file. Before and after each test the cached instance is
 * cleared and the file deleted.
 */
package com.cytevia.reallyfastload.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytevia.reallyfastload.ReallyfastloadFabric;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs in surefire's working directory under target/, so the file is target/test-run/config/reallyfastload.json. */
class RFLConfigTest {
	private static final Path FILE = Path.of("config", "reallyfastload.json");

	/** Forgets the loaded config, so the next get() reads the file again. */
	@BeforeEach
	@AfterEach
	void forget() throws Exception {
		// Reflection clears the static INSTANCE field, so get() cannot return a config loaded by
		// an earlier test.
		var instance = RFLConfig.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		Files.deleteIfExists(FILE);
	}

	@Test
	void onInitializeLoadsTheFileKeysAndDefaultsTheRest() throws Exception {
		Files.createDirectories(FILE.getParent());
		Files.writeString(FILE, "{\"preRender\": true, \"stallTickLimit\": 7}");
		new ReallyfastloadFabric().onInitialize();
		RFLConfig config = RFLConfig.get();
		assertTrue(config.preRender);
		assertEquals(7, config.stallTickLimit);
		// The file has no parallelIo key, so true here is its default.
		assertTrue(config.parallelIo);
	}

	/**
	 * The cases are no file, an empty file, JSON cut off mid-value, and a string where
	 * stallTickLimit needs a number.
	 */
	@ParameterizedTest
	@NullSource
	@ValueSource(strings = {"", "{\"preRender\": tru", "{\"preRender\": true, \"stallTickLimit\": \"many\"}"})
	void missingEmptyMalformedOrMistypedFileGivesDefaultsWrittenToTheFile(String content) throws Exception {
		if (content != null) {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, content);
		}
		assertFalse(RFLConfig.get().preRender);
		// Each case leaves the default stallTickLimit of 60 written in the file.
		assertTrue(Files.readString(FILE).contains("\"stallTickLimit\": 60"));
	}
}
