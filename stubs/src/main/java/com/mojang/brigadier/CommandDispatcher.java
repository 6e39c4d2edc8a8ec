// Stand-in for Brigadier's CommandDispatcher: the command tree, parsing typed commands through it
// word by word and running the command reached.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    private static final String EXPECTED_SEPARATOR = "Expected whitespace to end one argument, but found trailing data";

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /**
     * Nodes whose requirement the source fails are skipped as if they did not exist.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, source, new Parse<>(reader, Map.of(), null, false, List.of()));
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().get(0);
            }
            throw new CommandSyntaxException(parse.consumed() ? UNKNOWN_ARGUMENT : UNKNOWN_COMMAND,
                    input, parse.reader().getCursor());
        }
        if (parse.command() == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, parse.reader().getCursor());
        }
        return parse.command().run(new CommandContext<>(source, parse.arguments()));
    }

    /**
     * Tries each child of node that may match at the reader's cursor. Returns the best attempt, one
     * that read all the input and then one without errors, or soFar (with the children's errors)
     * when no child matched.
     */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Parse<S> soFar) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(soFar.arguments());
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(EXPECTED_SEPARATOR, reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> parsed = new Parse<>(reader, arguments, child.getCommand(), true, List.of());
            if (reader.canRead(2)) {
                reader.skip();
                parsed = parseNodes(child, reader, source, parsed);
            }
            potentials.add(parsed);
        }
        if (potentials.isEmpty()) {
            return new Parse<>(original, soFar.arguments(), soFar.command(), soFar.consumed(), errors);
        }
        potentials.sort(Comparator.comparing((Parse<S> parse) -> parse.reader().canRead())
                .thenComparing(parse -> !parse.errors().isEmpty()));
        return potentials.get(0);
    }

    /**
     * How far a parse got: the reader at the first unread character, the arguments read, the
     * command of the last node matched, whether any node matched, and the errors of the children
     * tried at the reader's cursor.
     */
    private record Parse<S>(StringReader reader, Map<String, Object> arguments, Command<S> command,
            boolean consumed, List<CommandSyntaxException> errors) {
    }
}
