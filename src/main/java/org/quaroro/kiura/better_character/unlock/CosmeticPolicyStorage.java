/*
 * Keeps the server's CosmeticAccessRules as saved data in the overworld's data storage. get loads
 * or creates the data and then applies the limb-removal default for the current kind of server on
 * every call. save writes a format version and the rules compound, and load reads only the rules
 * compound.
 */
package org.quaroro.kiura.better_character.unlock;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CosmeticPolicyStorage extends SavedData {
    private CosmeticAccessRules rules = new CosmeticAccessRules();

    public static CosmeticPolicyStorage get(MinecraftServer server) {
        CosmeticPolicyStorage storage = server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CosmeticPolicyStorage::new,
                        (tag, registries) -> load(tag), null),
                "better_character_cosmetic_policy");
        // The limb removal default depends on whether this is an unpublished
        // single-player world; save when applying it changed the rules.
        if (storage.rules.configureLimbRemovalDefault(
                !server.isDedicatedServer() && !server.isPublished())) {
            // Marks the data dirty so the changed rules are written out with the world.
            storage.setDirty();
        }
        return storage;
    }

    public CosmeticAccessRules rules() { return rules; }

    public static CosmeticPolicyStorage load(CompoundTag tag) {
        CosmeticPolicyStorage result = new CosmeticPolicyStorage();
        // A missing "rules" entry gives an empty compound, which is passed to the rules loader as
        // it is.
        result.rules = CosmeticAccessRules.load(tag.getCompound("rules"));
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("version", 1);
        tag.put("rules", rules.save());
        return tag;
    }
}
