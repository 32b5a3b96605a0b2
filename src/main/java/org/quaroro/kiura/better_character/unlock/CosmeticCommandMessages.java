/*
 * Builds translatable chat components whose fallback text comes from the bundled English language
 * file. The file is parsed once, when the class initializes; if it is missing or cannot be read, a
 * warning is logged and an empty map is used, so the fallback becomes the key itself.
 */
package org.quaroro.kiura.better_character.unlock;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class CosmeticCommandMessages {
    private static final Map<String, String> FALLBACKS = loadFallbacks();

    private CosmeticCommandMessages() {}

    static MutableComponent text(String key, Object... args) {
        // The fallback is the English string when the key was loaded, otherwise the raw key.
        return Component.translatableWithFallback(key, FALLBACKS.getOrDefault(key, key), args);
    }

    private static Map<String, String> loadFallbacks() {
        try (InputStream stream = CosmeticCommandMessages.class.getResourceAsStream(
                "/assets/better_character/lang/en_us.json")) {
            if (stream == null) throw new IllegalStateException("Missing command translations");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                Map<String, String> values = new HashMap<>();
                // Each value must be a JSON string; one non-string value throws, and the catch
                // below then discards the whole file.
                JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry ->
                        values.put(entry.getKey(), entry.getValue().getAsString()));
                return Map.copyOf(values);
            }
        } catch (Exception error) {
            LogUtils.getLogger().warn(
                    "[better_character] Could not load console command translations", error);
            return Map.of();
        }
    }
}
