// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.resources;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** English text from every assets/&lt;domain&gt;/lang/en_us.json on the classpath; a missing key reads as itself. */
public class I18n {
    private static Map<String, String> text;

    public static String func_135052_a(String key, Object... arguments) {
        String format = text().getOrDefault(key, key);
        try {
            // A bad format gives back the raw text here, where the game's Locale puts "Format
            // error: " in front of it.
            return String.format(format, arguments);
        } catch (RuntimeException badFormat) {
            return format;
        }
    }

    public static boolean func_188566_a(String key) {
        return text().containsKey(key);
    }

    /**
     * This loads English only, and only once, where the game reads the language the player has
     * selected.
     */
    private static synchronized Map<String, String> text() {
        if (text != null) return text;
        text = new HashMap<>();
        try {
            for (URL assets : Collections.list(I18n.class.getClassLoader().getResources("assets"))) {
                File[] domains = "file".equals(assets.getProtocol()) ? new File(assets.toURI()).listFiles() : null;
                if (domains == null) continue;
                for (File domain : domains) {
                    File file = new File(domain, "lang/en_us.json");
                    if (!file.isFile()) continue;
                    try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> text.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException | URISyntaxException unreadable) {
            throw new IllegalStateException(unreadable);
        }
        return text;
    }
}
