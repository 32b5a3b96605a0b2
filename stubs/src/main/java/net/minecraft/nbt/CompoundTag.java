// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A map of named tags; getters answer zero, empty or a new compound for a missing or mistyped key. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return tag.getId() == type || (type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putByte(String key, byte value) {
        tags.put(key, new NumericTag(TAG_BYTE, value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(TAG_LONG, value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new NumericTag(TAG_FLOAT, value));
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.value() : 0;
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public byte getByte(String key) {
        return number(key).byteValue();
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the HashMap's {key=value} form in no fixed order, whereas Minecraft prints SNBT
        // such as {count:1b}.
        return tags.toString();
    }
}
