// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.client.audio;

/**
 * Empty here; the 1.12.2 ISound declares members.
 */
public interface ISound {
}
