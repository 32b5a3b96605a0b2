package org.quaroro.kiura.better_character.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.quaroro.kiura.better_character.client.gui.ShareCodeCodec;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/**
 * The six preset slots of this account, laid out as the 1.12.2 ClientProfiles lays them out:
 * config/better_character/profiles/&lt;account&gt;/character_presets.nbt holds "slots", and under it
 * "0" to "5" each with a name and a share code.
 */
public final class CharacterPresetStorage {
    private static final int SLOTS = 6;
    private static final int MAX_NAME_LENGTH = 32;

    /** One slot; its code is a share code, or empty for a slot never saved. */
    public record Preset(String name, String code) {
        /** Only a code that decodes holds an appearance; a broken one counts as an empty slot. */
        public boolean hasAppearance() {
            // Only IllegalArgumentException is caught; any other exception from decode propagates
            // to the caller.
            try {
                ShareCodeCodec.decode(code);
                return true;
            } catch (IllegalArgumentException invalid) {
                return false;
            }
        }
    }

    private CharacterPresetStorage() {
    }

    /** Always six slots; missing entries read as an empty name and code. */
    public static List<Preset> load() {
        CompoundTag root = PendingCustomizationStorage.read(file());
        // An absent or unreadable file gives null, read here as no slots. A missing "slots" or
        // slot entry reads as an empty compound, whose strings read as "".
        CompoundTag slots = root == null ? new CompoundTag() : root.getCompound("slots");
        List<Preset> presets = new ArrayList<>();
        for (int slot = 0; slot < SLOTS; slot++) {
            CompoundTag entry = slots.getCompound(Integer.toString(slot));
            presets.add(new Preset(entry.getString("name"), entry.getString("code")));
        }
        // The list is unmodifiable, so save copies it before changing a slot.
        return List.copyOf(presets);
    }

    /**
     * Stores the appearance's share code in the slot under the cleaned name (control characters
     * dropped, trimmed, at most 32 characters) and returns the six slots as now stored.
     *
     * @throws IllegalStateException when the file cannot be written
     */
    public static List<Preset> save(int slot, String name, CustomizationData data) {
        // The other five slots are read back from disk so saving one keeps them. A slot outside 0
        // to 5 throws IndexOutOfBoundsException here.
        List<Preset> presets = new ArrayList<>(load());
        // Example: " My look\t " becomes "My look". A 40-character name keeps its first 32
        // characters.
        String clean = name.replaceAll("\\p{Cntrl}", "").trim();
        if (clean.length() > MAX_NAME_LENGTH) clean = clean.substring(0, MAX_NAME_LENGTH);
        presets.set(slot, new Preset(clean, ShareCodeCodec.encode(data)));
        CompoundTag root = new CompoundTag();
        CompoundTag entries = new CompoundTag();
        // All six slots are rewritten each time. load does not check this version.
        root.putInt("storageVersion", 1);
        for (int index = 0; index < SLOTS; index++) {
            CompoundTag entry = new CompoundTag();
            entry.putString("name", presets.get(index).name());
            entry.putString("code", presets.get(index).code());
            entries.put(Integer.toString(index), entry);
        }
        root.put("slots", entries);
        try {
            PendingCustomizationStorage.write(file(), root);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not save the character presets", failure);
        }
        return List.copyOf(presets);
    }

    private static Path file() {
        return PendingCustomizationStorage.account().resolve("character_presets.nbt");
    }
}
