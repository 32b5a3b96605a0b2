/*
 * Wraps NeoForgeExample so a test can type console lines and get back exactly what they printed.
 * The constructor starts the example on an in-memory buffer and keeps the startup text, and each
 * run then reads and empties the buffer, so each call returns only its own output.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** The NeoForge start driven line by line, with what each line printed. */
public final class NeoForgeConsole {
    /**
     * Unlike the legacy tests' read offset, this buffer is emptied on every read.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final NeoForgeExample example;
    final String loadOutput;

    public NeoForgeConsole(Path gameDirectory) {
        example = NeoForgeExample.start(new PrintStream(buffer, true, StandardCharsets.UTF_8), gameDirectory);
        // Draining right after start keeps the load messages out of the first run's output.
        loadOutput = drain();
    }

    public String run(String... lines) {
        for (String line : lines) example.handle(line);
        return drain();
    }

    private String drain() {
        String text = buffer.toString(StandardCharsets.UTF_8);
        // The reset follows the read, so text printed between the two calls cannot be lost as long
        // as nothing else writes during a drain.
        buffer.reset();
        return text;
    }
}
