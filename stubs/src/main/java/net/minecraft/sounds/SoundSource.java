// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.sounds;
public enum SoundSource {
    MASTER,
    MUSIC,
    PLAYERS
}
