// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;

public class ReflectionHelper {
    /** The first of the names the class declares, made accessible. */
    public static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // the next name
            }
        }
        // Plain RuntimeException here; Forge throws UnableToFindFieldException.
        throw new RuntimeException("Unable to find any of the fields " + String.join(", ", names) + " in " + type.getName());
    }
}
