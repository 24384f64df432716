// Stand-in for Mojang's brigadier CommandSyntaxException (com.mojang.brigadier.exceptions, shipped with Minecraft).
package com.mojang.brigadier.exceptions;

/** A command line that does not parse; the message points at the word where parsing stopped. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(final String problem, final String input, final int cursor) {
        super(problem + " at position " + cursor + ": " + input.substring(0, wordEnd(input, cursor)) + "<--[HERE]");
    }

    private static int wordEnd(final String input, final int cursor) {
        final int space = input.indexOf(' ', cursor);
        return space < 0 ? input.length() : space;
    }
}
