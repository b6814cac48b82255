/*
 * Stand-in for Brigadier's argument type.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** The value of one word, or null when the word is not of this type. */
    T parse(String word) throws CommandSyntaxException;
}
