// Stand-in for NeoForge 21.1: only the members this project calls.
package net.neoforged.bus.api;
/** Listeners run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
