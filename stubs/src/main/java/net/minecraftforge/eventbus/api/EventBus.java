// Stand-in for Forge's event bus (net.minecraftforge.eventbus.api, part of the Forge host).
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Calls the registered static @SubscribeEvent methods whose parameter type accepts a posted event. */
public final class EventBus {
    private final List<Method> listeners = new ArrayList<>();

    public void register(final Class<?> target) {
        for (final Method method : target.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                listeners.add(method);
            }
        }
    }

    /** Returns true when the event ends cancelled; listeners after a cancel are skipped. */
    public boolean post(final Event event) {
        for (final Method method : listeners) {
            if (event.isCanceled()) {
                break;
            }
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                method.invoke(null, event);
            } catch (final InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(e.getCause());
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
