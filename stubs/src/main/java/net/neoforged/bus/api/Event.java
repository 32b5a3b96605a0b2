// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.bus.api;
/** Something that happens, posted to the listeners of a bus. */
public abstract class Event {
    boolean canceled;
}
