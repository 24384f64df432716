// Stand-in for Mojang's brigadier StringArgumentType (com.mojang.brigadier.arguments, shipped with Minecraft).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(final Kind kind) {
        this.kind = kind;
    }

    /** One word up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** A "quoted string" or one unquoted word. */
    public static StringArgumentType string() {
        return new StringArgumentType(Kind.QUOTABLE);
    }

    /** The rest of the line, as typed. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(final CommandContext<?> context, final String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final String value = switch (kind) {
            // Stops only at a space, while brigadier's word() also stops at any character outside
            // letters, digits and _ - . +.
            case WORD -> reader.readWord();
            case QUOTABLE -> reader.readQuotableString();
            case GREEDY -> reader.readRemaining();
        };
        // Empty input fails here, while brigadier returns the empty string.
        if (value.isEmpty() && kind != Kind.QUOTABLE) {
            throw new CommandSyntaxException("Expected string", reader.getString(), start);
        }
        return value;
    }
}
