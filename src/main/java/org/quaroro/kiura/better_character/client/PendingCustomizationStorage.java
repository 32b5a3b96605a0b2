/*
 * Keeps this account's appearance on disk in two compressed NBT files: a pending upload, written
 * before a request is sent, and the confirmed appearance, written when the server acknowledges it.
 * load prefers the pending file, so an unacknowledged change survives a restart and is sent again.
 * read and write also serve the other profile files, and account picks the directory that all of
 * them share.
 */
package org.quaroro.kiura.better_character.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.slf4j.Logger;

/**
 * The local copy of this account's appearance, laid out as the 1.12.2 ClientProfiles does:
 * config/better_character/profiles/&lt;account&gt;/pending_upload.nbt (sent, not yet acknowledged)
 * and appearance.nbt (the last confirmed one).
 */
public final class PendingCustomizationStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One mebibyte, checked against both the file size and the bytes NbtIo may account while
     * decoding.
     */
    private static final long MAX_BYTES = 1048576L;

    private PendingCustomizationStorage() {
    }

    /** The pending upload first, else the confirmed appearance; null when neither is stored. */
    public static CustomizationData load() {
        Path directory = account();
        CompoundTag root = read(directory.resolve("pending_upload.nbt"));
        if (root == null) root = read(directory.resolve("appearance.nbt"));
        if (root == null) return null;
        CustomizationData data = new CustomizationData();
        // A root with no "appearance" compound is read as the appearance itself.
        data.deserializeNBT(root.contains("appearance", Tag.TAG_COMPOUND) ? root.getCompound("appearance") : root);
        return data;
    }

    public static boolean trySavePending(CustomizationData data) {
        return trySave(data, true);
    }

    /** Keeps an acknowledged appearance and drops the pending upload it settles. */
    static boolean trySaveConfirmed(CustomizationData data) {
        return trySave(data, false);
    }

    private static boolean trySave(CustomizationData data, boolean pending) {
        try {
            Path directory = account();
            CompoundTag root = new CompoundTag();
            // The wrapper's format marker; load does not check it.
            root.putInt("storageVersion", 3);
            root.put("appearance", data.serializeNBT());
            write(directory.resolve(pending ? "pending_upload.nbt" : "appearance.nbt"), root);
            // The pending file is removed only after appearance.nbt has been written, so a failure
            // in between leaves the pending upload, which load still prefers.
            if (!pending) Files.deleteIfExists(directory.resolve("pending_upload.nbt"));
            return true;
        } catch (Exception error) {
            LOGGER.error("[better_character] Could not save the character profile", error);
            return false;
        }
    }

    static Path account() {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.getUser().getProfileId();
        // Without a profile id, a name-based UUID is used, so the same name always maps to the
        // same directory.
        String account = (id != null ? id : UUID.nameUUIDFromBytes(
                minecraft.getUser().getName().getBytes(StandardCharsets.UTF_8))).toString();
        // Hyphens are removed, so a UUID of 36 characters gives a directory name of 32 hex digits.
        return minecraft.gameDirectory.toPath().resolve("config/better_character/profiles/" + account.replace("-", ""));
    }

    /** Null when the file is absent; an unreadable file is set aside with a timestamp. */
    static CompoundTag read(Path path) {
        if (!Files.isRegularFile(path)) return null;
        try {
            // An oversized file is handled like a corrupt one, so it is moved aside as well.
            if (Files.size(path) > MAX_BYTES) throw new IOException("Profile too large");
            return NbtIo.readCompressed(path, NbtAccounter.create(MAX_BYTES));
        } catch (Exception error) {
            LOGGER.warn("[better_character] Could not read profile {}", path, error);
            try {
                // Moving the bad file aside makes the next read find no file and return null,
                // instead of failing on it again.
                Files.move(path, path.resolveSibling(path.getFileName() + ".corrupt-" + System.currentTimeMillis()));
            } catch (IOException recovery) {
                LOGGER.warn("[better_character] Could not preserve corrupt profile", recovery);
            }
            return null;
        }
    }

    /** Written beside the target and moved into place, so a crash never leaves half a file. */
    static void write(Path path, CompoundTag tag) throws IOException {
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.createDirectories(path.getParent());
        NbtIo.writeCompressed(tag, temp);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Without atomic moves a plain replacing move is used, so the target may be briefly
            // incomplete on such file systems.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
