// Stand-in for Mojang's brigadier ArgumentBuilder (com.mojang.brigadier.builder, shipped with Minecraft).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;

/** A node of a command tree: its child nodes and the command run when the input ends here. T = the concrete builder. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(final ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(final Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }

    public Command<S> getCommand() {
        return command;
    }
}
