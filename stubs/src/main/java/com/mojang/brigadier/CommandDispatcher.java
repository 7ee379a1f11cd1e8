// Stand-in for brigadier's CommandDispatcher: registers command trees and runs a line of input.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Walks the words of the input down the tree: a literal child that matches wins, else the
     * first argument child that parses. The last node reached must have a command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Runs of spaces act as one separator and outer spaces are dropped, while real brigadier
        // needs exactly one space between arguments and does not trim.
        String[] words = input.trim().split(" +");
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            CommandNode<S> literal = node.getChildren().get(word);
            if (literal != null && literal.getType() == null && literal.canUse(source)) {
                next = literal;
            } else {
                // Takes the first argument child that parses; real brigadier tries all of them and
                // prefers a clean parse.
                for (CommandNode<S> child : node.getChildren().values()) {
                    if (child.getType() == null || !child.canUse(source)) continue;
                    String value = child.getType().greedy() ? String.join(" ", java.util.Arrays.copyOfRange(words, i, words.length)) : word;
                    try {
                        args.put(child.getName(), child.getType().parse(value));
                        next = child;
                        if (child.getType().greedy()) i = words.length - 1;
                        break;
                    } catch (CommandSyntaxException e) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                if (error != null) throw new CommandSyntaxException(error.getMessage() + " at position " + i + ": " + input);
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error at position " + i + ": " + input);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
