// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.nbt;
/** A limit on how many bytes reading a tag may take. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        // Minecraft throws NbtAccounterException here, not IllegalStateException.
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
