/*
 * Stand-in for Minecraft's translation table, filled from the loaded mods' en_us.json files.
 */
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private Language() {
    }

    public static void load(Map<String, String> translations) {
        TRANSLATIONS.putAll(translations);
    }

    public static String getOrDefault(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }
}
