// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Any event can be canceled in this stub, while Forge throws for an event not marked
     * cancelable.
     */
    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }
}
