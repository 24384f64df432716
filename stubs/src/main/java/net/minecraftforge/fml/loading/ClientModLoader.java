// Stand-in for Forge's client mod loading (net.minecraftforge.fml, part of the Forge host): finds, constructs and wires the mod.
package net.minecraftforge.fml.loading;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class ClientModLoader {
    /** The MOD bus: loading lifecycle events such as FMLClientSetupEvent. */
    public static final EventBus MOD_BUS = new EventBus();

    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ClientModLoader() {
    }

    /**
     * Loads the mods once per JVM and returns the client command dispatcher: scans each classpath entry
     * holding META-INF/mods.toml, constructs the @Mod classes, registers the client-dist
     * @Mod.EventBusSubscriber classes on their bus, posts FMLClientSetupEvent (then runs its enqueued
     * work) and RegisterClientCommandsEvent. Later calls return the same dispatcher.
     */
    public static synchronized CommandDispatcher<CommandSourceStack> load() throws IOException, ReflectiveOperationException {
        if (dispatcher != null) {
            return dispatcher;
        }
        final ClassLoader loader = ClientModLoader.class.getClassLoader();
        final List<Class<?>> subscribers = new ArrayList<>();
        final Enumeration<URL> manifests = loader.getResources("META-INF/mods.toml");
        while (manifests.hasMoreElements()) {
            for (final String name : classNames(manifests.nextElement())) {
                final Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    type.getDeclaredConstructor().newInstance();
                }
                final Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    subscribers.add(type);
                }
            }
        }
        for (final Class<?> type : subscribers) {
            final Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS).register(type);
        }
        final List<Runnable> work = new ArrayList<>();
        MOD_BUS.post(new FMLClientSetupEvent(work));
        work.forEach(Runnable::run);
        final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        dispatcher = commands;
        return commands;
    }

    /** The class names in the directory or jar that holds the given mods.toml, sorted. */
    private static List<String> classNames(final URL manifest) throws IOException {
        final Path root;
        try {
            final URI uri = manifest.toURI();
            root = "jar".equals(uri.getScheme())
                    ? FileSystems.newFileSystem(uri, Map.of()).getPath("/")
                    : Path.of(uri).getParent().getParent();
        } catch (final URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(file -> file.toString().endsWith(".class"))
                    .map(file -> {
                        final String relative = root.relativize(file).toString();
                        return relative.substring(0, relative.length() - ".class".length()).replace(file.getFileSystem().getSeparator(), ".");
                    })
                    .sorted()
                    .toList();
        }
    }
}
