/*
 * Keeps per-player cosmetic state in the player's persistent NBT as three compounds: owned keys,
 * returned keys, and the unlock version recorded for each returned key. Key sets are stored as key
 * to true, and reading migrates old keys and drops any key that is invalid or false. Saving the
 * owned set also removes those keys from the returned set. withdraw calls save and then
 * lockPersonally, so the key moves from owned to returned with the current version. copy carries
 * all three compounds over to a replacement player.
 */
package org.quaroro.kiura.better_character.unlock;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class CosmeticOwnership {
    private static final String KEY = "better_character_unlocks";
    private static final String RETURNED_KEY = "better_character_returned_cosmetics";
    private static final String RETURNED_VERSIONS_KEY = "better_character_returned_versions";

    private CosmeticOwnership() {}

    public static Set<String> read(Player player) {
        // A missing compound reads as empty, giving an empty set.
        return read(player.getPersistentData().getCompound(KEY));
    }

    public static Set<String> read(CompoundTag tag) {
        tag = CosmeticAccessRules.migrateKeys(tag);
        Set<String> result = new HashSet<>();
        for (String key : tag.getAllKeys()) {
            if (CosmeticCategory.validKey(key) && tag.getBoolean(key)) result.add(key);
        }
        return result;
    }

    public static CompoundTag write(Set<String> owned) {
        CompoundTag tag = new CompoundTag();
        // Invalid keys are dropped silently, and false is never written, so a stored tag holds
        // only owned keys.
        for (String key : owned) if (CosmeticCategory.validKey(key)) tag.putBoolean(key, true);
        return tag;
    }

    public static void save(Player player, Set<String> owned) {
        player.getPersistentData().put(KEY, write(owned));
        Set<String> returned = returned(player);
        // A key that is owned again is no longer counted as returned.
        returned.removeAll(owned);
        player.getPersistentData().put(RETURNED_KEY, write(returned));
    }

    public static Set<String> returned(Player player) {
        return read(player.getPersistentData().getCompound(RETURNED_KEY));
    }

    /**
     * Returns the player's returned cosmetics that are still current under the
     * given rules' unlock versions.
     */
    public static Set<String> effectiveReturned(Player player, CosmeticAccessRules policy) {
        return effectiveReturned(
                player.getPersistentData().getCompound(RETURNED_KEY),
                player.getPersistentData().getCompound(RETURNED_VERSIONS_KEY),
                policy);
    }

    static Set<String> effectiveReturned(
            CompoundTag returned, CompoundTag versions, CosmeticAccessRules policy) {
        Set<String> result = read(returned);
        CompoundTag canonicalVersions = CosmeticAccessRules.migrateKeys(versions);
        // Drop entries recorded under an older unlock version than the current one.
        result.removeIf(key -> canonicalVersions.getLong(key)
                < policy.unlockVersion(key));
        return result;
    }

    public static void lockPersonally(Player player, String key, CosmeticAccessRules policy) {
        Set<String> returned = returned(player);
        returned.add(key);
        player.getPersistentData().put(RETURNED_KEY, write(returned));
        // The compound is put back so that it is stored even when getCompound created a new one
        // because the entry was absent.
        CompoundTag versions = player.getPersistentData().getCompound(RETURNED_VERSIONS_KEY);
        versions.putLong(key, policy.unlockVersion(key));
        player.getPersistentData().put(RETURNED_VERSIONS_KEY, versions);
    }

    /**
     * Removes an owned cosmetic and records it as personally locked.
     * Returns false when the player did not own it.
     */
    public static boolean withdraw(Player player, String key) {
        Set<String> owned = read(player);
        // When the key was not owned, returns before anything is saved or locked.
        if (!owned.remove(key)) return false;
        save(player, owned);
        // Reads the rules from the server-wide storage, so the player must have a server.
        lockPersonally(player, key, CosmeticPolicyStorage.get(player.getServer()).rules());
        return true;
    }

    public static void copy(Player original, Player replacement) {
        // Each compound is copied, so the two players never share a tag.
        replacement.getPersistentData().put(RETURNED_VERSIONS_KEY,
                original.getPersistentData().getCompound(RETURNED_VERSIONS_KEY).copy());
        replacement.getPersistentData().put(KEY,
                original.getPersistentData().getCompound(KEY).copy());
        replacement.getPersistentData().put(RETURNED_KEY,
                original.getPersistentData().getCompound(RETURNED_KEY).copy());
    }
}
