// Stand-in for brigadier's ArgumentType: parses one word of input.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

public interface ArgumentType<T> {
    /** Parses the word; a greedy type is handed the rest of the input instead. */
    T parse(String word) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }

    /** A number parsed and checked against its bounds, with brigadier's messages. */
    static <N extends Comparable<N>> N bounded(String kind, String word, Function<String, N> parse, N min, N max)
            throws CommandSyntaxException {
        N value;
        try {
            value = parse.apply(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + kind.toLowerCase(java.util.Locale.ROOT) + " '" + word + "'");
        }
        if (value.compareTo(min) < 0) throw new CommandSyntaxException(kind + " must not be less than " + min + ", found " + value);
        if (value.compareTo(max) > 0) throw new CommandSyntaxException(kind + " must not be more than " + max + ", found " + value);
        return value;
    }
}
