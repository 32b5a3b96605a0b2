// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.level;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

/** A world's game rules; each world gets every registered rule at its default. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Object> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((key, type) -> rules.put(key, type.create()));
    }

    public static synchronized <T> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    /** Finds a rule by name, as the /gamerule command does. */
    public Key<?> byName(String name) {
        for (Key<?> key : rules.keySet()) if (key.getId().equals(name)) return key;
        return null;
    }

    public record Key<T>(String getId, Category category) {
    }

    public enum Category {
        PLAYER
    }

    public interface Type<T> {
        T create();
    }

    public static class BooleanValue {
        private final BiConsumer<MinecraftServer, BooleanValue> changed;
        private boolean value;

        private BooleanValue(boolean value, BiConsumer<MinecraftServer, BooleanValue> changed) {
            this.value = value;
            this.changed = changed;
        }

        public static Type<BooleanValue> create(boolean value, BiConsumer<MinecraftServer, BooleanValue> changed) {
            return () -> new BooleanValue(value, changed);
        }

        public boolean get() {
            return value;
        }

        /** The change callback runs with the server, as the /gamerule command sets it. */
        public void set(boolean value, MinecraftServer server) {
            this.value = value;
            if (server != null) changed.accept(server, this);
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }
}
