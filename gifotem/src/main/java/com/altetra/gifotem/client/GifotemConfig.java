package com.altetra.gifotem.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class GifotemConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class load, inside the loader's config directory.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("gifotem.json");
    private static final int MAX_HISTORY = 25;

    public boolean enabled = false;
    public String imagePath = null; // last chosen static image or GIF file

    /** Fallback delay between GIF frames, in game ticks. */
    public int fallbackFrameTimeTicks = 2;

    /** Recently used images/GIFs, most recent first. */
    public List<String> history = new ArrayList<>();

    /** Optional custom totem sound file, stored as an absolute path and used when customSoundEnabled is set. */
    public String customSoundPath = null;
    public boolean customSoundEnabled = false;

    /**
     * Per-axis placement of the custom totem model when rendered in hand.
     * Scale is a plain multiplier (1.0 = default size); all values default to "no change".
     */
    public double handOffsetX = 0.0;
    public double handOffsetY = 0.0;
    public double handOffsetZ = 0.0;
    public double handRotX = 0.0;
    public double handRotY = 0.0;
    public double handRotZ = 0.0;
    public double handScale = 1.0;

    public void resetHandTransform() {
        handOffsetX = 0.0;
        handOffsetY = 0.0;
        handOffsetZ = 0.0;
        handRotX = 0.0;
        handRotY = 0.0;
        handRotZ = 0.0;
        handScale = 1.0;
    }

    /** Moves (or inserts) a path to the front of the recently-used list, capped at MAX_HISTORY entries. */
    public void remember(String path) {
        // JSON with "history": null produces a null list, so it is recreated here.
        if (history == null) history = new ArrayList<>();
        history.removeIf(path::equals);
        history.add(0, path);
        // Example: with 25 entries, a new path makes 26 and the oldest is dropped. A path already
        // in the list just moves to the front.
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
    }

    /** Drops a path from the history, used when a remembered file no longer exists on disk. */
    public void forget(String path) {
        if (history != null) {
            history.removeIf(path::equals);
        }
    }

    /**
     * A missing, unreadable or malformed file, or empty JSON that parses to null, all fall back to
     * defaults. Fields absent from the JSON keep their initializer values.
     */
    public static GifotemConfig load() {
        try {
            if (Files.exists(FILE)) {
                String json = Files.readString(FILE, StandardCharsets.UTF_8);
                GifotemConfig config = GSON.fromJson(json, GifotemConfig.class);
                if (config != null) {
                    if (config.history == null) {
                        config.history = new ArrayList<>();
                    }
                    return config;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // default config
        }
        return new GifotemConfig();
    }

    /**
     * Write failures are ignored silently, so the in-memory settings can differ from what is on
     * disk.
     */
    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }
}
