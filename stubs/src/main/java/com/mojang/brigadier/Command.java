// Stand-in for Mojang's brigadier Command (com.mojang.brigadier, shipped with Minecraft): what a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command; the int is the command's result (the mod uses 1 = success, 0 = failure). */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
