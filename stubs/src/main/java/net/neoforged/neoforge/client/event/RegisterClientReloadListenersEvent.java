// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.neoforge.client.event;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** The client's resource listeners are gathered; each runs on every resource (re)load. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public List<PreparableReloadListener> listeners() {
        return listeners;
    }
}
