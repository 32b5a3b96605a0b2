// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** A map of named tags; getters answer zero, empty or a new compound for a missing or mistyped key. */
public class NBTTagCompound extends NBTBase {
    /**
     * Keys stay sorted, so write and toString list them alphabetically; Minecraft's compound keeps
     * them in a HashMap with no fixed order.
     */
    private final Map<String, NBTBase> tags = new TreeMap<>();

    @Override
    public byte func_74732_a() {
        return 10;
    }

    @Override
    public NBTTagCompound func_74737_b() {
        NBTTagCompound copy = new NBTTagCompound();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.func_74737_b()));
        return copy;
    }

    public Set<String> func_150296_c() {
        return tags.keySet();
    }

    public boolean func_82582_d() {
        return tags.isEmpty();
    }

    public boolean func_74764_b(String key) {
        return tags.containsKey(key);
    }

    public NBTBase func_74781_a(String key) {
        return tags.get(key);
    }

    public byte func_150299_b(String key) {
        NBTBase tag = tags.get(key);
        return tag == null ? 0 : tag.func_74732_a();
    }

    /** Type 99 matches any number. */
    public boolean func_150297_b(String key, int type) {
        byte id = func_150299_b(key);
        return id == type || type == 99 && id >= 1 && id <= 6;
    }

    public void func_82580_o(String key) {
        tags.remove(key);
    }

    public void func_74782_a(String key, NBTBase tag) {
        tags.put(key, tag);
    }

    public void func_74774_a(String key, byte value) {
        tags.put(key, new Value((byte) 1, value));
    }

    public void func_74757_a(String key, boolean value) {
        func_74774_a(key, (byte) (value ? 1 : 0));
    }

    public void func_74768_a(String key, int value) {
        tags.put(key, new Value((byte) 3, value));
    }

    public void func_74772_a(String key, long value) {
        tags.put(key, new Value((byte) 4, value));
    }

    public void func_74776_a(String key, float value) {
        tags.put(key, new Value((byte) 5, value));
    }

    public void func_74778_a(String key, String value) {
        tags.put(key, new Value((byte) 8, value));
    }

    /** A UUID is kept as two longs, key + "Most" and key + "Least". */
    public void func_186854_a(String key, UUID value) {
        func_74772_a(key + "Most", value.getMostSignificantBits());
        func_74772_a(key + "Least", value.getLeastSignificantBits());
    }

    public boolean func_186855_b(String key) {
        return func_150297_b(key + "Most", 99) && func_150297_b(key + "Least", 99);
    }

    public UUID func_186857_a(String key) {
        return new UUID(func_74763_f(key + "Most"), func_74763_f(key + "Least"));
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value value && value.data instanceof Number number ? number : 0;
    }

    public byte func_74771_c(String key) {
        return number(key).byteValue();
    }

    public boolean func_74767_n(String key) {
        return func_74771_c(key) != 0;
    }

    public int func_74762_e(String key) {
        return number(key).intValue();
    }

    public long func_74763_f(String key) {
        return number(key).longValue();
    }

    public float func_74760_g(String key) {
        return number(key).floatValue();
    }

    public String func_74779_i(String key) {
        return tags.get(key) instanceof Value value && value.data instanceof String text ? text : "";
    }

    public NBTTagCompound func_74775_l(String key) {
        return tags.get(key) instanceof NBTTagCompound tag ? tag : new NBTTagCompound();
    }

    @Override
    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().func_74732_a());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    /**
     * Nesting depth is not limited here, whereas Minecraft refuses a compound nested deeper than
     * 512 levels.
     */
    static NBTTagCompound readPayload(DataInput in) throws IOException {
        NBTTagCompound tag = new NBTTagCompound();
        for (byte id = in.readByte(); id != 0; id = in.readByte()) {
            String key = in.readUTF();
            tag.tags.put(key, read(id, in));
        }
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof NBTTagCompound tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** Written as {key:value,...} with b, L and f suffixes on bytes, longs and floats. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        // Keys are written bare and strings are quoted without escaping, whereas Minecraft quotes
        // keys holding characters other than letters, digits and ._+- and escapes quotes and
        // backslashes in strings.
        tags.forEach((key, tag) -> text.append(text.length() > 1 ? "," : "").append(key).append(':').append(tag));
        return text.append('}').toString();
    }

    /** A number or a string. */
    static final class Value extends NBTBase {
        private final byte id;
        final Object data;

        Value(byte id, Object data) {
            this.id = id;
            this.data = data;
        }

        @Override
        public byte func_74732_a() {
            return id;
        }

        @Override
        public NBTBase func_74737_b() {
            // Returns this same object, whereas Minecraft's number and string tags return a new
            // one; the data here cannot change, so only identity tells them apart.
            return this;
        }

        @Override
        void write(DataOutput out) throws IOException {
            switch (id) {
                case 1: out.writeByte((Byte) data); break;
                case 3: out.writeInt((Integer) data); break;
                case 4: out.writeLong((Long) data); break;
                case 5: out.writeFloat((Float) data); break;
                default: out.writeUTF((String) data);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Value value && value.id == id && value.data.equals(data);
        }

        @Override
        public int hashCode() {
            return id * 31 + data.hashCode();
        }

        @Override
        public String toString() {
            switch (id) {
                case 1: return data + "b";
                case 4: return data + "L";
                case 5: return data + "f";
                case 8: return "\"" + data + "\"";
                default: return String.valueOf(data);
            }
        }
    }
}
