// Stand-in for Brigadier's CommandNode: one node of the command tree, a literal word or a typed
// argument, with its requirement, its command (if it can run) and its children.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, CommandNode<S>> arguments = new LinkedHashMap<>();

    /**
     * A null type makes a literal node, matched by its name.
     */
    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public void addChild(CommandNode<S> child) {
        (child.type == null ? literals : arguments).put(child.name, child);
    }

    /**
     * The children that may match at the reader's cursor: the literal named by the next word if
     * there is one, otherwise the argument children.
     */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader reader) {
        String input = reader.getString();
        int end = input.indexOf(' ', reader.getCursor());
        String word = input.substring(reader.getCursor(), end < 0 ? input.length() : end);
        CommandNode<S> literal = literals.get(word);
        return literal != null ? List.of(literal) : arguments.values();
    }

    /**
     * Reads this node from the cursor; an argument's value goes into parsedArguments under its name.
     * Literals are only parsed after getRelevantNodes matched them.
     */
    public void parse(StringReader reader, Map<String, Object> parsedArguments) throws CommandSyntaxException {
        if (type == null) {
            reader.setCursor(reader.getCursor() + name.length());
        } else {
            parsedArguments.put(name, type.parse(reader));
        }
    }
}
