// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** A value in a named binary tag tree: compounds here, numbers and strings inside them. */
public abstract class NBTBase {
    /** The type id: 1 byte, 3 int, 4 long, 5 float, 8 string, 10 compound. */
    public abstract byte func_74732_a();

    public abstract NBTBase func_74737_b();

    abstract void write(DataOutput out) throws IOException;

    static NBTBase read(byte id, DataInput in) throws IOException {
        switch (id) {
            case 1: return new NBTTagCompound.Value(id, in.readByte());
            case 3: return new NBTTagCompound.Value(id, in.readInt());
            case 4: return new NBTTagCompound.Value(id, in.readLong());
            case 5: return new NBTTagCompound.Value(id, in.readFloat());
            case 8: return new NBTTagCompound.Value(id, in.readUTF());
            case 10: return NBTTagCompound.readPayload(in);
            // Shorts, doubles, lists and arrays, which the game reads, fail here.
            default: throw new IOException("Unknown tag type " + id);
        }
    }
}
