// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands, part of the host game): who runs a command, and where its replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Sends command replies to the client's chat, given here as a line sink; failures are marked "[error] ". */
public class CommandSourceStack {
    private final Consumer<String> chat;

    public CommandSourceStack(final Consumer<String> chat) {
        this.chat = chat;
    }

    /** Success message (the broadcast flag only matters on a server). */
    public void m_288197_(final Supplier<Component> message, final boolean broadcastToOps) {
        chat.accept(message.get().getString());
    }

    /** Failure message. */
    public void m_81352_(final Component message) {
        chat.accept("[error] " + message.getString());
    }
}
