// Stand-in for Mojang's brigadier StringReader (com.mojang.brigadier, shipped with Minecraft): a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(final String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(final int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    /** Reads up to the next space (or the end); may be empty. */
    public String readWord() {
        final int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public String readRemaining() {
        final String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }

    /** Reads "..." with \" and \\ escapes, or a single unquoted word. */
    public String readQuotableString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') {
            return readWord();
        }
        final int start = cursor++;
        final StringBuilder text = new StringBuilder();
        while (canRead()) {
            final char c = string.charAt(cursor++);
            if (c == '"') {
                return text.toString();
            }
            if (c == '\\' && canRead()) {
                text.append(string.charAt(cursor++));
            } else {
                text.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string", string, start);
    }
}
