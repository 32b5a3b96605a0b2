// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** Chat text: literal or translated, with a style and appended siblings. */
public interface Component extends Message {
    String getString();

    Style getStyle();

    /** A copy that can be appended to without changing this text. */
    MutableComponent copy();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
