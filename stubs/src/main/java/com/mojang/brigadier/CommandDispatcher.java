// Stand-in for Mojang's brigadier CommandDispatcher (com.mojang.brigadier, shipped with Minecraft): parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Keeps the builder and returns nothing in this stub, unlike brigadier, whose register builds
     * a node and returns it. A literal registered twice becomes a second root here, and the first
     * one always matches, while brigadier merges it into the existing node.
     */
    public void register(final LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the tree word by word (one space between words; literals tried before arguments) and runs
     * the command of the node where the input ends. Returns that command's result.
     */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        final StringReader reader = new StringReader(input);
        final CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                }
                reader.setCursor(reader.getCursor() + 1);
            }
            node = next(node == null ? roots : node.getChildren(), reader, context);
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return node.getCommand().run(context);
    }

    private ArgumentBuilder<S, ?> next(final List<ArgumentBuilder<S, ?>> children, final StringReader reader,
            final CommandContext<S> context) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final String word = reader.readWord();
        for (final ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        CommandSyntaxException failure = null;
        for (final ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                reader.setCursor(start);
                try {
                    context.putArgument(argument.getName(), argument.getType().parse(reader));
                    return child;
                } catch (final CommandSyntaxException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        throw new CommandSyntaxException(children.isEmpty() ? "Incorrect argument for command" : "Unknown or incomplete command",
                reader.getString(), start);
    }
}
