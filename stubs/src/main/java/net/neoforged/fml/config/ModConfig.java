// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.fml.config;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A config a mod registered: which side reads it and its values. */
public record ModConfig(Type type, ModConfigSpec spec) {
    public enum Type {
        CLIENT
    }
}
