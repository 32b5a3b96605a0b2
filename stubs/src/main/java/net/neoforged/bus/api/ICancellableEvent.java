// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.bus.api;
/** An event a listener may cancel; the listeners after it then do not see it. */
public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
