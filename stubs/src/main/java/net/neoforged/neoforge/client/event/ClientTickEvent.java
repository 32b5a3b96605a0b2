// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.client.event;
import net.neoforged.bus.api.Event;

public class ClientTickEvent extends Event {
    /** After the client's tick. */
    public static class Post extends ClientTickEvent {
    }
}
