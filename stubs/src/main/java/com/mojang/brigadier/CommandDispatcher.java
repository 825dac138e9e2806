// Stand-in for Mojang's com.mojang.brigadier.CommandDispatcher: registers command trees and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    // Words are split on spaces; each is matched against the children the source may use, literals by
    // name and arguments by parsing, trying the next child when the rest of the line does not fit.
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.trim();
        // Trimming and splitting on runs of spaces lets extra spaces through and makes each
        // argument exactly one word. Brigadier keeps the raw string, fails on a leading or doubled
        // space, and lets argument types read from it directly.
        String[] words = line.isEmpty() ? new String[0] : line.split(" +");
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] error = {null};
        Command<S> command = find(root, words, 0, source, arguments, error);
        if (command == null) {
            throw error[0] != null ? error[0] : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> find(CommandNode<S> node, String[] words, int at, S source, Map<String, Object> arguments,
            CommandSyntaxException[] error) {
        if (at == words.length) return node.getCommand();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child.getType() == null) {
                if (!child.getName().equals(words[at])) continue;
            } else {
                try {
                    arguments.put(child.getName(), child.getType().parse(words[at]));
                } catch (CommandSyntaxException e) {
                    if (error[0] == null) error[0] = e;
                    continue;
                }
            }
            Command<S> found = find(child, words, at + 1, source, arguments, error);
            if (found != null) return found;
            arguments.remove(child.getName());
        }
        return null;
    }
}
