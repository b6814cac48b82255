/*
 * Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath, loads each mod's
 * en_us.json into the translation table and makes the entrypoints the files name.
 */
package net.fabricmc.loader.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<JsonObject> mods = new ArrayList<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Finds the mods for a game folder; called once by the launcher before any entrypoint. */
    public static FabricLoader load(Path gameDir) throws IOException {
        FabricLoader loader = new FabricLoader(gameDir);
        ClassLoader classLoader = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                loader.mods.add(mod);
                loadLanguage(classLoader, mod.get("id").getAsString());
            }
        }
        instance = loader;
        return loader;
    }

    private static void loadLanguage(ClassLoader classLoader, String modId) throws IOException {
        // Fabric Loader itself reads no language files; here each mod's en_us.json goes into the
        // translation table, as the game would load it.
        try (InputStream in = classLoader.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in != null) {
                Map<String, String> table = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                Language.load(table);
            }
        }
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Makes a new instance of each class the mods list under the key, in the order found. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            for (JsonElement className : all.getAsJsonArray(key)) {
                try {
                    // Each call makes fresh instances, unlike Fabric Loader, which keeps one
                    // instance per entrypoint; here entries must be plain class names, not objects
                    // or field and method references.
                    Class<?> entrypoint = Class.forName(className.getAsString(), true, FabricLoader.class.getClassLoader());
                    entrypoints.add(type.cast(entrypoint.getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className, e);
                }
            }
        }
        return entrypoints;
    }
}
