package org.quaroro.kiura.better_character.legacy;

/** Common side API; dedicated servers only load this class. */
public class CommonProxy {
    public void preInit() {}
    public void init() {}
    public void receive(Packet packet) {}
}
