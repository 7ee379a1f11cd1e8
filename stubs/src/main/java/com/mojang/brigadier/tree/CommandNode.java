// Stand-in for brigadier's CommandNode: a literal or an argument, its children, requirement and command.
package com.mojang.brigadier.tree;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public class CommandNode<S> {
    private final String name;
    /** Null for a literal node. */
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Map<String, CommandNode<S>> getChildren() {
        return children;
    }

    public void addChild(CommandNode<S> node) {
        // A child with a taken name replaces the old one here; brigadier merges them, adding the
        // new children and command.
        children.put(node.name, node);
    }
}
