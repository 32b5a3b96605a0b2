// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.locale;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** English text from every assets/<namespace>/lang/en_us.json on the class path. */
public final class Language {
    private static Language instance;
    private final Map<String, String> text;

    private Language(Map<String, String> text) {
        this.text = text;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        return text.getOrDefault(key, fallback);
    }

    private static Map<String, String> load() {
        Map<String, String> text = new HashMap<>();
        try {
            // Reads each namespace's lang/en_us.json, but only from class path folders, skipping
            // jars; Minecraft's default language instead reads just
            // assets/minecraft/lang/en_us.json.
            for (URL assets : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (!"file".equals(assets.getProtocol())) continue;
                java.io.File[] namespaces = new java.io.File(assets.toURI()).listFiles();
                if (namespaces == null) continue;
                for (java.io.File namespace : namespaces) {
                    java.io.File file = new java.io.File(namespace, "lang/en_us.json");
                    if (!file.isFile()) continue;
                    try (InputStream in = new java.io.FileInputStream(file);
                         InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> text.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException failure) {
            throw new UncheckedIOException(new IOException(failure));
        }
        return text;
    }
}
