// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.bus.api;
import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is the listener's parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** A class registers its static @SubscribeEvent methods, an object its instance ones. */
    void register(Object target);

    <T extends Event> T post(T event);
}
