package com.dorlanex.hollywoodcraft;

import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Boots the stand-in client once per test class (its JVM) and runs console lines against it, returning the chat they printed. */
public final class ClientHarness {
    public final Path gameDir;
    private final ByteArrayOutputStream chat = new ByteArrayOutputStream();
    private final Main client;

    public ClientHarness(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        this.client = Main.boot(gameDir, "Dev", new PrintStream(chat, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines (separated by newlines) and returns the chat output they produced. */
    public String run(String lines) {
        chat.reset();
        client.runLines(lines);
        return chat.toString(StandardCharsets.UTF_8);
    }

    /** The project file as saved on disk. */
    public SceneProject project() throws Exception {
        return new SceneProjectStore().load(gameDir.resolve("hollywoodcraft/session_project.scene.json"));
    }
}
