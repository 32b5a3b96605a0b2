// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.nbt;

/** Counts the bytes read for one compound and refuses more than the limit. */
public class NBTSizeTracker {
    private final long max;
    private long read;

    public NBTSizeTracker(long max) {
        this.max = max;
    }

    public void func_152450_a(long bytes) {
        read += bytes;
        if (read > max)
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + read + " bytes where max allowed: " + max);
    }
}
