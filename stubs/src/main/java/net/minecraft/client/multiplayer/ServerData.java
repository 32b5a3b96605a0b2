// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.multiplayer;

/** A server the client joins by address. */
public class ServerData {
    public String field_78845_b;

    public ServerData(String address) {
        field_78845_b = address;
    }
}
