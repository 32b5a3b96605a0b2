// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.util.text;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

/** Text by key, read from every assets/<namespace>/lang/en_us.json on the class path; %s takes the arguments. */
public class TextComponentTranslation implements ITextComponent {
    private static Map<String, String> language;
    private final String key;
    private final Object[] args;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String func_150260_c() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            shown[i] = args[i] instanceof ITextComponent text ? text.func_150260_c() : args[i];
        String format = language().getOrDefault(key, key);
        try {
            return String.format(format, shown);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }

    /**
     * Reads only assets folders that are directories on disk, so jar entries are skipped;
     * Minecraft 1.12.2 reads key=value en_us.lang files from its resource packs, not JSON.
     */
    private static synchronized Map<String, String> language() {
        if (language != null)
            return language;
        language = new HashMap<>();
        try {
            Enumeration<URL> roots = TextComponentTranslation.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol()))
                    continue;
                try (Stream<Path> files = Files.list(Path.of(root.toURI()))) {
                    for (Path file : files.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                    .forEach(entry -> language.putIfAbsent(entry.getKey(), entry.getValue().getAsString()));
                        }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return language;
    }
}
