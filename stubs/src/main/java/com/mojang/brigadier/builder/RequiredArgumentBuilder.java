// Stand-in for Mojang's brigadier RequiredArgumentBuilder (com.mojang.brigadier.builder, shipped with Minecraft).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

/** A node that parses a named argument of type T. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(final String name, final ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }
}
