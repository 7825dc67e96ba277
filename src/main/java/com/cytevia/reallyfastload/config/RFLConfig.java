/*
 * Loads the mod's settings from config/reallyfastload.json on first use and keeps that one
 * instance for the rest of the run. When reading or parsing fails, it builds the field defaults
 * and writes them back to disk. Keys missing from the file keep their field-initializer defaults,
 * because Gson builds the object through the no-argument constructor. Public fields are read
 * directly by the IO and compat code.
 */
package com.cytevia.reallyfastload.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class RFLConfig {
    private static final Path CONFIG_PATH = Paths.get("config", "reallyfastload.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static RFLConfig INSTANCE;

    public boolean skipSpawnPregen = true;
    public boolean skipPlayerSpawnWait = true;
    public boolean instantLoad = true;
    public boolean preRender = false;
    public boolean parallelIo = true;
    public boolean autoDisableParallelIoWithC2ME = true;
    public boolean decompressedChunkCache = true;
    public boolean speculativeNeighborLoad = false;
    public boolean skipCurrentDataVersionUpgrade = true;
    public boolean streamChunkStatusReads = true;
    public int stallTickLimit = 60;

    /**
     * The first call loads from disk. Every later call returns that same object, so edits to its
     * fields are seen everywhere without reloading.
     */
    public static RFLConfig get() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    private static RFLConfig load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                String json = Files.readString(CONFIG_PATH);
                RFLConfig loaded = GSON.fromJson(json, RFLConfig.class);
                // An empty file gives null here. That case, a missing file, malformed JSON or a
                // value of the wrong type, and an IO error all fall through to the defaults.
                if (loaded != null) {
                    return loaded;
                }
            }
        } catch (IOException | JsonParseException ignored) {
        }
        // Only the fallback path saves. A config that loaded successfully is returned without
        // being rewritten.
        RFLConfig fresh = new RFLConfig();
        fresh.save();
        return fresh;
    }

    public void save() {
        try {
            // Creating the config directory first lets the first run write the file. Write errors
            // are dropped, so the in-memory defaults still apply.
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(this));
        } catch (IOException ignored) {
        }
    }
}
