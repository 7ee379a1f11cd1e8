// Stand-in for brigadier's ArgumentType: parses one word of input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses the word; a greedy type is handed the rest of the input instead. */
    T parse(String word) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }
}
