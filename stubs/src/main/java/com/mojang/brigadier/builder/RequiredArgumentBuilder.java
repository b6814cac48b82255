/*
 * Stand-in for Brigadier's argument node: takes a word its type can parse.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public boolean accept(String word, Map<String, Object> parsed) throws CommandSyntaxException {
        T value = type.parse(word);
        // A null from the type only fails the match here; Brigadier's types throw a syntax error
        // instead.
        if (value == null) {
            return false;
        }
        parsed.put(name, value);
        return true;
    }
}
