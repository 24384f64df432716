// Stand-in for Mojang's brigadier IntegerArgumentType (com.mojang.brigadier.arguments, shipped with Minecraft).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A whole-number argument of at least a minimum. */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(final int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(final int minimum) {
        return new IntegerArgumentType(minimum);
    }

    public static int getInteger(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        // Takes the whole word, so "+5" parses here, while brigadier reads only digits, '.' and
        // '-' and leaves the rest as trailing data.
        final String word = reader.readWord();
        final int value;
        try {
            value = Integer.parseInt(word);
        } catch (final NumberFormatException e) {
            throw new CommandSyntaxException(word.isEmpty() ? "Expected integer" : "Invalid integer '" + word + "'", reader.getString(), start);
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value, reader.getString(), start);
        }
        return value;
    }
}
