// Stand-in for LWJGL 2: only the members this project calls.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Queue;

/** The keyboard: which keys are down and the queue of key events, both set by the console. */
public class Keyboard {
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_6 = 7;

    private record Event(int key, char character, boolean state) {
    }

    private static final boolean[] down = new boolean[256];
    private static final Queue<Event> events = new ArrayDeque<>();
    private static Event event;

    /**
     * Always true; LWJGL 2 needs Keyboard.create first.
     */
    public static boolean isCreated() {
        return true;
    }

    public static boolean isKeyDown(int key) {
        return key >= 0 && key < down.length && down[key];
    }

    /**
     * Ignored: no repeat events ever queue.
     */
    public static void enableRepeatEvents(boolean enable) {}


    /** Moves to the next queued event; false when none is left. */
    public static boolean next() {
        event = events.poll();
        return event != null;
    }

    public static int getEventKey() {
        return event.key;
    }

    public static char getEventCharacter() {
        return event.character;
    }

    public static boolean getEventKeyState() {
        return event.state;
    }

    /** The console's side: a key goes down or up (key 0 for a typed character alone). */
    public static void addEvent(int key, char character, boolean state) {
        if (key > 0 && key < down.length) down[key] = state;
        events.add(new Event(key, character, state));
    }
}
