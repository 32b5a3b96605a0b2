/*
 * Reads and writes the editor's music preference in a compressed NBT file inside the account's
 * profile directory, using the shared read and write helpers of PendingCustomizationStorage.
 */
package org.quaroro.kiura.better_character.client;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/** The editor's preferences beside the presets: preferences.nbt, as the 1.12.2 ClientProfiles keeps it. */
public final class ClientPreferenceStorage {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ClientPreferenceStorage() {
    }

    /** Music is on until the preference has been written. */
    public static boolean loadMusicEnabled() {
        CompoundTag preferences = PendingCustomizationStorage.read(file());
        // An unreadable file is set aside by read and gives null, so the preference falls back to
        // on.
        return preferences == null || !preferences.contains("musicEnabled") || preferences.getBoolean("musicEnabled");
    }

    public static void saveMusicEnabled(boolean enabled) {
        try {
            // The existing file is read first, so any other keys already in it are written back
            // unchanged.
            CompoundTag preferences = PendingCustomizationStorage.read(file());
            if (preferences == null) preferences = new CompoundTag();
            preferences.putBoolean("musicEnabled", enabled);
            PendingCustomizationStorage.write(file(), preferences);
        } catch (Exception failure) {
            LOGGER.warn("[better_character] Could not save the music preference", failure);
        }
    }

    private static Path file() {
        return PendingCustomizationStorage.account().resolve("preferences.nbt");
    }
}
