// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.bus.api;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/** Builds an event bus: listeners by event type and priority, cancellation stops the rest. */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new Bus();
    }

    private record Listener(Class<?> type, EventPriority priority, Consumer<Object> action) {
    }

    private static final class Bus implements IEventBus {
        private final List<Listener> listeners = new ArrayList<>();

        /**
         * NeoForge resolves the lambda's event type when the listener is added; this stub finds a
         * mismatch only when an event is posted.
         */
        @Override
        public <T extends Event> void addListener(Consumer<T> listener) {
            // The parameter type of a lambda is not visible by reflection, so the listener gets
            // every event and one of another type fails its cast before it runs.
            addListener(Event.class, event -> {
                try {
                    listener.accept(cast(event));
                } catch (ClassCastException mismatch) {
                    StackTraceElement[] trace = mismatch.getStackTrace();
                    if (trace.length == 0 || !trace[0].getClassName().startsWith(Bus.class.getName())) throw mismatch;
                }
            });
        }

        @SuppressWarnings("unchecked")
        private static <T> T cast(Object event) {
            return (T) event;
        }

        @Override
        public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
            add(type, EventPriority.NORMAL, event -> listener.accept(type.cast(event)));
        }

        private void add(Class<?> type, EventPriority priority, Consumer<Object> action) {
            listeners.add(new Listener(type, priority, action));
            listeners.sort(Comparator.comparing(Listener::priority));
        }

        @Override
        public void register(Object target) {
            boolean statics = target instanceof Class<?>;
            Class<?> type = statics ? (Class<?>) target : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                // Static methods of an object and instance methods of a class are skipped silently
                // here, where NeoForge throws an IllegalArgumentException.
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
                if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Not an event listener: " + method);
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(method.getParameterTypes()[0], subscribe.priority(), event -> {
                    try {
                        method.invoke(receiver, event);
                    } catch (InvocationTargetException failure) {
                        if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
                        throw new IllegalStateException(failure.getCause());
                    } catch (IllegalAccessException failure) {
                        throw new IllegalStateException(failure);
                    }
                });
            }
        }

        @Override
        public <T extends Event> T post(T event) {
            for (Listener listener : List.copyOf(listeners)) {
                // Here a cancel stops every later listener; NeoForge still calls those subscribed
                // with receiveCanceled.
                if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) break;
                if (listener.type().isInstance(event)) listener.action().accept(event);
            }
            return event;
        }
    }
}
