/*
 * Converts compounds in both directions between NBTTagCompound and CompoundTag by switching on
 * each entry's tag id. Only byte, int, long, float, string and compound entries are copied;
 * compounds recurse, and any other tag type is left out of the result. Both methods build a fresh
 * compound and never change their input.
 */
package org.quaroro.kiura.better_character.legacy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.Tag;

/**
 * Carries compounds between the port's NBTTagCompound and the CompoundTag the shared classes read
 * and write, entry by entry: bytes, ints, longs, floats, strings and nested compounds.
 */
final class LegacyNbt {
    private LegacyNbt() {}

    static CompoundTag modern(NBTTagCompound legacy) {
        CompoundTag tag = new CompoundTag();
        // Each key is read with the accessor for its tag id, so the value keeps its type.
        for (String key : legacy.func_150296_c()) {
            switch (legacy.func_150299_b(key)) {
                case Tag.TAG_BYTE: tag.putByte(key, legacy.func_74771_c(key)); break;
                case Tag.TAG_INT: tag.putInt(key, legacy.func_74762_e(key)); break;
                case Tag.TAG_LONG: tag.putLong(key, legacy.func_74763_f(key)); break;
                case Tag.TAG_FLOAT: tag.putFloat(key, legacy.func_74760_g(key)); break;
                case Tag.TAG_STRING: tag.putString(key, legacy.func_74779_i(key)); break;
                // Nested compounds recurse; the depth is limited only by the input.
                case Tag.TAG_COMPOUND: tag.put(key, modern(legacy.func_74775_l(key))); break;
                // Lists, arrays, shorts, doubles and any other type are dropped without notice.
                default: break;
            }
        }
        return tag;
    }

    static NBTTagCompound legacy(CompoundTag modern) {
        NBTTagCompound tag = new NBTTagCompound();
        for (String key : modern.getAllKeys()) {
            // The same switch in reverse, keyed on the modern tag's id, so a round trip keeps
            // every supported entry.
            switch (modern.get(key).getId()) {
                case Tag.TAG_BYTE: tag.func_74774_a(key, modern.getByte(key)); break;
                case Tag.TAG_INT: tag.func_74768_a(key, modern.getInt(key)); break;
                case Tag.TAG_LONG: tag.func_74772_a(key, modern.getLong(key)); break;
                case Tag.TAG_FLOAT: tag.func_74776_a(key, modern.getFloat(key)); break;
                case Tag.TAG_STRING: tag.func_74778_a(key, modern.getString(key)); break;
                case Tag.TAG_COMPOUND: tag.func_74782_a(key, legacy(modern.getCompound(key))); break;
                default: break;
            }
        }
        return tag;
    }
}
