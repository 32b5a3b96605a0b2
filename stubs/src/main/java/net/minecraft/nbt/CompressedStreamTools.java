// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.nbt;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** Named binary tags on a stream: the root compound's type, an empty name, then its entries. */
public class CompressedStreamTools {
    public static void write(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    public static NBTTagCompound read(DataInput in) throws IOException {
        if (in.readByte() != 10)
            throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return NBTTagCompound.readPayload(in);
    }

    /** Reads a compound from the stream, each byte counted against the tracker's limit. */
    public static NBTTagCompound func_152456_a(DataInput in, NBTSizeTracker tracker) throws IOException {
        return read(new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                // Charges one per byte read; the game charges estimated memory per tag, so limits
                // differ.
                tracker.func_152450_a(1);
                try {
                    return in.readUnsignedByte();
                } catch (EOFException end) {
                    return -1;
                }
            }
        }));
    }

    /** Writes the compound gzip-compressed and closes the stream. */
    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }
}
