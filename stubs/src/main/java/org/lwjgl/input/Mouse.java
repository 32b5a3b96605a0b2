// Stand-in for LWJGL 2: only the members this project calls.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The mouse: its position in window pixels (y counted from the bottom), its buttons and the queue of
 * mouse events, set by the console.
 */
public class Mouse {
    private record Event(int x, int y, int button, boolean state, int wheel) {
    }

    private static final boolean[] down = new boolean[3];
    private static final Queue<Event> events = new ArrayDeque<>();
    private static Event event;

    /**
     * Always true; LWJGL 2 needs Mouse.create first.
     */
    public static boolean isCreated() {
        return true;
    }

    /**
     * Fixed at three; LWJGL 2 reports the device's count.
     */
    public static int getButtonCount() {
        return down.length;
    }

    public static boolean isButtonDown(int button) {
        return button >= 0 && button < down.length && down[button];
    }

    public static boolean next() {
        event = events.poll();
        return event != null;
    }

    public static int getEventX() {
        return event.x;
    }

    public static int getEventY() {
        return event.y;
    }

    /** The button pressed or released, -1 for a move or a wheel turn. */
    public static int getEventButton() {
        return event.button;
    }

    public static boolean getEventButtonState() {
        return event.state;
    }

    public static int getEventDWheel() {
        return event.wheel;
    }

    /** The console's side: a press, release (button 0-2), move or wheel turn (button -1). */
    public static void addEvent(int x, int y, int button, boolean state, int wheel) {
        if (button >= 0 && button < down.length) down[button] = state;
        events.add(new Event(x, y, button, state, wheel));
    }
}
