// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.client.event;
import net.neoforged.bus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
