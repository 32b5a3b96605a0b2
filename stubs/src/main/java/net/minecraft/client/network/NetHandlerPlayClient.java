// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.network;

/** The client's connection to the server it plays on. */
public class NetHandlerPlayClient {
}
