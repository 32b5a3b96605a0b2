// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Calls each @SubscribeEvent method whose parameter accepts the posted event, by priority and then in
 * registration order; once an event is canceled the later listeners do not see it.
 */
public class EventBus {
    private record Listener(Object owner, Method method) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** A Class registers its static listeners, an object its instance listeners. */
    public void register(Object target) {
        // Registering the same target twice adds its listeners twice here, while Forge ignores the
        // repeat.
        boolean type = target instanceof Class;
        Class<?> owner = type ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods())
            if (method.isAnnotationPresent(SubscribeEvent.class)
                    && Modifier.isStatic(method.getModifiers()) == type)
                listeners.add(new Listener(type ? null : target, method));
        listeners.sort(Comparator.comparing(listener -> listener.method.getAnnotation(SubscribeEvent.class).priority()));
    }

    /** Answers whether the event was canceled. */
    public boolean post(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (event.isCanceled() || !listener.method.getParameterTypes()[0].isInstance(event))
                continue;
            if (event instanceof GenericEvent<?> generic
                    && listener.method.getGenericParameterTypes()[0] instanceof ParameterizedType declared
                    && declared.getActualTypeArguments()[0] != generic.getGenericType())
                continue;
            try {
                listener.method.invoke(listener.owner, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime)
                    throw runtime;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
