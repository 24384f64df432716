// Stand-in for Mojang's brigadier CommandContext (com.mojang.brigadier.context, shipped with Minecraft).
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

/** The source of a command run and the argument values parsed from its input, by name. */
public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();

    public CommandContext(final S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public void putArgument(final String name, final Object value) {
        arguments.put(name, value);
    }

    public <V> V getArgument(final String name, final Class<V> type) {
        final Object value = arguments.get(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " argument '" + name + "' in this command");
        }
        return type.cast(value);
    }
}
