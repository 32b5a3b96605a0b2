// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.nbt;

/** A number tag of one of the numeric type ids, read back in any numeric form. */
public final class NumericTag implements Tag {
    /**
     * Minecraft has a separate subclass per numeric type.
     */
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    Number value() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.id == id && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return id * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
