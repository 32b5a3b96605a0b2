package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The NeoForge start's console, its screen verbs aimed at widgets by the label `screen` lists them with. */
final class ScreenConsole {
    /**
     * Groups: 1 label, 2 to 5 x, y, width and height (x and y may be negative), 6 the active word,
     * 7 the value. Group 7 is null for a widget listed without a value.
     */
    private static final Pattern WIDGET = Pattern.compile(" *\\d+ \"(.*)\" x=(-?\\d+) y=(-?\\d+) w=(\\d+) h=(\\d+) (\\w+)(?: value=\"(.*?)\")?.*");
    final NeoForgeConsole console;

    ScreenConsole(Path gameDirectory) {
        console = new NeoForgeConsole(gameDirectory);
    }

    String run(String... lines) {
        return console.run(lines);
    }

    /** The first widget drawn with this label: label, x, y, width, height, active, value. */
    Matcher widget(String label) {
        String listing = run("screen");
        for (String line : listing.split("\n")) {
            Matcher widget = WIDGET.matcher(line);
            // The first matching line wins, so a repeated label only ever reaches its first
            // widget.
            if (widget.matches() && widget.group(1).equals(label)) return widget;
        }
        // The whole listing goes into the failure so a renamed or missing label can be seen.
        throw new AssertionError("No widget \"" + label + "\" in\n" + listing);
    }

    int[] bounds(String label) {
        Matcher widget = widget(label);
        return new int[] {Integer.parseInt(widget.group(2)), Integer.parseInt(widget.group(3)),
                Integer.parseInt(widget.group(4)), Integer.parseInt(widget.group(5))};
    }

    String value(String label) {
        return widget(label).group(7);
    }

    /** A click at the widget's centre (button 0 unless given). */
    String click(String label, int... button) {
        return clickAt(label, 0.5, 0.5, button);
    }

    /** A click at a fraction of the widget's width and height. */
    String clickAt(String label, double across, double down, int... button) {
        int[] box = bounds(label);
        // Fractions scale width - 1 and height - 1, so 0 and 1 stay on the widget's first and last
        // pixel. For example x=10, w=20, across 0.5 gives 10 + round(9.5) = 20.
        return run("click " + (box[0] + (int) Math.round((box[2] - 1) * across)) + " " + (box[1] + (int) Math.round((box[3] - 1) * down))
                + (button.length > 0 ? " " + button[0] : ""));
    }

    /** Clears the text field and types the text into it. */
    String retype(String label, String text) {
        // The widget must list a value, because a null group 7 fails here.
        int length = value(label).length();
        StringBuilder output = new StringBuilder(click(label)).append(run("key 269"));
        // One press per character of the current value, after the click has focused the field.
        for (int index = 0; index < length; index++) output.append(run("key 259"));
        return output.append(run("type " + text)).toString();
    }

    /** Ticks (at most 10 s) until the output shows the text; the output of the ticks. */
    String tickUntil(String text) {
        StringBuilder output = new StringBuilder();
        // The check covers all output gathered so far, so text split across ticks still counts.
        // Output starts empty, so at least one tick always runs.
        for (int tick = 0; tick < 200 && !output.toString().contains(text); tick++) output.append(run("tick"));
        assertTrue(output.toString().contains(text), output.toString());
        return output.toString();
    }

    /** The title screen's BC button, then ticks until the editor is open. */
    String openEditor() {
        return click("Customize your character") + tickUntil("[screen] CustomizationScreen");
    }
}
