// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** A config's values with their defaults; a value a file or a caller sets outside its rule falls back to the default. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** The comment written above the next value in the config file. */
        public Builder comment(String comment) {
            // The text is dropped here; NeoForge writes it into the file.
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            return add(new ConfigValue<>(path, defaultValue, acceptableValues::contains));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Predicate<Object> rule;
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<Object> rule) {
            this.defaultValue = defaultValue;
            this.rule = rule;
            this.value = defaultValue;
        }

        public T get() {
            // Gives the default before any load; NeoForge throws when unloaded.
            return value;
        }

        public void set(T value) {
            this.value = value != null && rule.test(value) ? value : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, value -> value instanceof Boolean);
        }
    }
}
