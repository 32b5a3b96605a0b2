// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraft.world;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.NBTTagCompound;

/** Named rule values, kept as text; saved with the world. */
public class GameRules {
    public enum ValueType {
        ANY_VALUE, BOOLEAN_VALUE, NUMERICAL_VALUE
    }

    /**
     * Starts empty; Minecraft's constructor adds the default rules.
     */
    private final Map<String, String> values = new TreeMap<>();

    public boolean func_82765_e(String name) {
        return values.containsKey(name);
    }

    /**
     * Ignores the type, which Minecraft keeps.
     */
    public void func_180262_a(String name, String value, ValueType type) {
        values.put(name, value);
    }

    public void func_82764_b(String name, String value) {
        values.put(name, value);
    }

    public boolean func_82766_b(String name) {
        return Boolean.parseBoolean(values.get(name));
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        values.forEach(tag::func_74778_a);
        return tag;
    }

    public static GameRules read(NBTTagCompound tag) {
        GameRules rules = new GameRules();
        for (String name : tag.func_150296_c())
            rules.values.put(name, tag.func_74779_i(name));
        return rules;
    }
}
