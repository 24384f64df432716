// Stand-in for Mojang's brigadier LiteralArgumentBuilder (com.mojang.brigadier.builder, shipped with Minecraft).
package com.mojang.brigadier.builder;

/** A node matched by one fixed word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(final String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
