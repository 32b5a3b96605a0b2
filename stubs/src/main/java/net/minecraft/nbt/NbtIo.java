// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.nbt;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip-compressed binary tag files: a named root compound, each entry its type id, name and value. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(path)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            writeCompound(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(path)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return readCompound(in, accounter, 0);
        }
    }

    private static void writeCompound(CompoundTag tag, DataOutputStream out) throws IOException {
        for (String key : tag.getAllKeys()) {
            Tag value = tag.get(key);
            out.writeByte(value.getId());
            out.writeUTF(key);
            switch (value.getId()) {
                case Tag.TAG_BYTE -> out.writeByte(((NumericTag) value).value().byteValue());
                case Tag.TAG_SHORT -> out.writeShort(((NumericTag) value).value().shortValue());
                case Tag.TAG_INT -> out.writeInt(((NumericTag) value).value().intValue());
                case Tag.TAG_LONG -> out.writeLong(((NumericTag) value).value().longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) value).value().floatValue());
                case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) value).value().doubleValue());
                case Tag.TAG_STRING -> out.writeUTF(((StringTag) value).value());
                case Tag.TAG_COMPOUND -> writeCompound((CompoundTag) value, out);
                // The game writes lists and arrays too; this stub throws IOException for them, and
                // readCompound below rejects them on reading the same way.
                default -> throw new IOException("Cannot write tag type " + value.getId());
            }
        }
        out.writeByte(0);
    }

    private static CompoundTag readCompound(DataInputStream in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        CompoundTag tag = new CompoundTag();
        // Only compounds and their keys count against the quota in this stub, while in the game
        // each tag read also counts its own size.
        accounter.accountBytes(48);
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            accounter.accountBytes(28 + 2L * key.length());
            tag.put(key, switch (type) {
                case Tag.TAG_BYTE -> new NumericTag(type, in.readByte());
                case Tag.TAG_SHORT -> new NumericTag(type, in.readShort());
                case Tag.TAG_INT -> new NumericTag(type, in.readInt());
                case Tag.TAG_LONG -> new NumericTag(type, in.readLong());
                case Tag.TAG_FLOAT -> new NumericTag(type, in.readFloat());
                case Tag.TAG_DOUBLE -> new NumericTag(type, in.readDouble());
                case Tag.TAG_STRING -> new StringTag(in.readUTF());
                case Tag.TAG_COMPOUND -> readCompound(in, accounter, depth + 1);
                default -> throw new IOException("Unknown tag type " + type);
            });
        }
        return tag;
    }
}
