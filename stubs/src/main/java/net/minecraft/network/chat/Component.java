/*
 * Stand-in for Minecraft's chat text: a literal text, or a translation key looked up in the
 * translation table with its %s and %1$s filled from the arguments.
 */
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");

    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public static Component empty() {
        return literal("");
    }

    /** A missing key shows the key itself, as the game does. */
    public String getString() {
        if (!translatable) {
            return text;
        }
        Matcher matcher = ARGUMENT.matcher(Language.getOrDefault(text));
        StringBuilder result = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
            Object arg = index < args.length ? args[index] : "";
            String value = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
