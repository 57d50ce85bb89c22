// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes that parses a
// line one space-separated word at a time and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns nothing here, where Brigadier's register returns the built command node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        int cursor = 0;
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            String word = input.substring(cursor, end);
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : node.getArguments()) {
                // A node whose requirement fails is invisible to this source.
                if (!child.getRequirement().test(source)) continue;
                try {
                    Object value = child.parse(word);
                    if (value != null) {
                        arguments.put(child.getName(), value);
                        next = child;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e.at(input, cursor);
                }
            }
            if (next == null) {
                if (error != null) throw error;
                throw new CommandSyntaxException(node == root ? CommandSyntaxException.UNKNOWN_COMMAND
                        : "Incorrect argument for command").at(input, cursor);
            }
            node = next;
            cursor = Math.min(end + 1, input.length());
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(CommandSyntaxException.UNKNOWN_COMMAND).at(input, input.length());
        }
        // This context carries only the source and the arguments; Brigadier's also keeps the
        // input, the range and the nodes.
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
