// Stand-in for Minecraft's Commands (net.minecraft.commands, part of the host game): command tree node factories.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public final class Commands {
    private Commands() {
    }

    /** A literal node. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(final String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    /** A named argument node. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(final String name, final ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }
}
