// Stand-in for Mojang's brigadier ArgumentType (com.mojang.brigadier.arguments, shipped with Minecraft).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument value at the reader's cursor. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
