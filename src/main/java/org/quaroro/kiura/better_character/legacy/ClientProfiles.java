/*
 * Keeps per-account character files as gzip NBT under the game directory: the appearance profile,
 * six named preset slots and a music preference. The appearance is stored as a pending upload and
 * as an acknowledged mirror. When restricted is set, the appearance lives in a per-server
 * subfolder and falls back to the account folder until that server has a profile of its own; slots
 * and preferences always use the account folder. Reads never throw: a bad file is renamed aside
 * and an empty compound returned. Writes go through a .tmp sibling and report failure as
 * IllegalStateException.
 */
package org.quaroro.kiura.better_character.legacy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

import org.quaroro.kiura.better_character.client.gui.ShareCodeCodec;
import org.quaroro.kiura.better_character.customization.CustomizationData;

public final class ClientProfiles {
    /**
     * Set by ClientState when the server's policy asks for per-server profiles, and reset by
     * ClientState.clear.
     */
    public static boolean restricted;
    private static Path account() {
        Minecraft mc = Minecraft.func_71410_x();
        java.util.UUID id = mc.func_110432_I().func_148256_e().getId();
        // Without a profile id, a name-based UUID of the user name is used, so the folder stays
        // stable for that name; dashes are removed to leave 32 hex characters.
        String account = id == null ? java.util.UUID.nameUUIDFromBytes(
                mc.func_110432_I().func_111285_a().getBytes(StandardCharsets.UTF_8)).toString()
                : id.toString();
        return mc.field_71412_D.toPath().resolve("config/better_character/profiles/"
                + account.replace("-", ""));
    }
    private static Path active() {
        if (!restricted) return account();
        Minecraft mc = Minecraft.func_71410_x();
        // Multiplayer keys on the current server entry's address; otherwise the key is
        // "singleplayer:" plus the integrated server's name, or "offline" when there is no
        // integrated server.
        String server = mc.func_147104_D() != null ? mc.func_147104_D().field_78845_b
                : "singleplayer:" + (mc.func_71401_C() == null
                ? "offline" : mc.func_71401_C().func_71270_I());
        // Hashing the key into a name-based UUID turns any address text into a fixed 32-character
        // folder name.
        return account().resolve("servers/" + java.util.UUID.nameUUIDFromBytes(
                server.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
    }
    static NBTTagCompound read(Path path) {
        if (!Files.isRegularFile(path)) return new NBTTagCompound();
        try {
            // Files over 1 MiB are refused before they are opened, and the size tracker caps the
            // decoded data at the same limit.
            if (Files.size(path) > 1048576L)
                throw new IOException("Profile too large");
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                    Files.newInputStream(path)))) {
                return CompressedStreamTools.func_152456_a(in,
                        new NBTSizeTracker(1048576L));
            }
        } catch (Exception e) {
            org.apache.logging.log4j.LogManager.getLogger("Better Character")
                    .warn("Could not read profile " + path, e);
            try {
                // The file is renamed with a millisecond suffix, so the next read starts empty
                // while the bad data is kept.
                Files.move(path, path.resolveSibling(path.getFileName() + ".corrupt-"
                        + System.currentTimeMillis()));
            } catch (Exception recovery) {
                org.apache.logging.log4j.LogManager.getLogger("Better Character")
                        .warn("Could not preserve corrupt profile", recovery);
            }
            return new NBTTagCompound();
        }
    }
    static void write(Path path, NBTTagCompound tag) {
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream out = Files.newOutputStream(temp)) {
                CompressedStreamTools.func_74799_a(tag, out);
            }
            // The move replaces the target in one step; on file systems that cannot do that, a
            // plain replacing move is used instead.
            try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (java.nio.file.AtomicMoveNotSupportedException e) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not save character profile", e);
        }
    }
    public static CustomizationData load() {
        // In restricted mode the account folder is the fallback for a server that has no profile
        // yet.
        return load(active(), restricted ? account() : null);
    }
    static CustomizationData load(Path directory, Path fallback) {
        Path pending = directory.resolve("pending_upload.nbt");
        Path mirror = directory.resolve("appearance.nbt");
        boolean hasProfile = Files.exists(pending) || Files.exists(mirror);
        // Fallback happens only when neither file exists, and the nested call passes null, so it
        // recurses at most once.
        if (!hasProfile && fallback != null) return load(fallback, null);
        NBTTagCompound root = read(pending);
        // A pending upload wins over the mirror; an empty pending compound, whether missing or
        // unreadable, drops through to the mirror.
        if (root.func_82582_d()) root = read(mirror);
        CustomizationData d = new CustomizationData();
        // Both a wrapped root holding an "appearance" compound (tag type 10) and a bare appearance
        // compound are accepted.
        d.deserializeNBT(LegacyNbt.modern(root.func_150297_b("appearance", 10)
                ? root.func_74775_l("appearance") : root));
        return d;
    }
    public static void save(CustomizationData d, boolean pending) {
        save(active(), d, pending);
    }
    static void save(Path directory, CustomizationData d, boolean pending) {
        NBTTagCompound root = new NBTTagCompound();
        root.func_74768_a("storageVersion", 3);
        root.func_74782_a("appearance", LegacyNbt.legacy(d.serializeNBT()));
        // Pending saves hold an upload the server has not confirmed yet; a non-pending save is the
        // confirmed mirror.
        if (pending) write(directory.resolve("pending_upload.nbt"), root);
        else {
            write(directory.resolve("appearance.nbt"), root);
            // An acknowledged snapshot also discards any conflict it replaced.
            try { Files.deleteIfExists(directory.resolve("pending_upload.nbt")); }
            catch (IOException e) { org.apache.logging.log4j.LogManager.getLogger("Better Character")
                    .warn("Could not clear acknowledged upload", e); }
        }
    }
    public static final class Slot {
        public final String name, code;
        Slot(String name, String code) { this.name = name; this.code = code; }
        public CustomizationData appearance() {
            // An empty code means the slot is unused, and a code that fails to decode is treated
            // the same way: both return null.
            try { return code.isEmpty() ? null : ShareCodeCodec.decode(code); }
            catch (IllegalArgumentException e) { return null; }
        }
    }
    public static List<Slot> slots() {
        NBTTagCompound tags = read(account().resolve("character_presets.nbt"))
                .func_74775_l("slots");
        List<Slot> result = new ArrayList<>();
        // The list always holds six slots; an entry missing from the file reads as an empty name
        // and code.
        for (int i = 0; i < 6; i++) {
            NBTTagCompound t = tags.func_74775_l(Integer.toString(i));
            result.add(new Slot(t.func_74779_i("name"), t.func_74779_i("code")));
        }
        return result;
    }
    public static void slot(int index, String name, CustomizationData d) {
        if (index < 0 || index >= 6) throw new IllegalArgumentException("slot");
        List<Slot> slots = slots();
        // Control characters are stripped, then the name is trimmed and cut to 32 characters.
        String clean = name.replaceAll("[\\p{Cntrl}]", "").trim();
        if (clean.length() > 32) clean = clean.substring(0, 32);
        // All six slots are read back first so that rewriting the whole file keeps the other five.
        slots.set(index, new Slot(clean, ShareCodeCodec.encode(d)));
        NBTTagCompound root = new NBTTagCompound();
        NBTTagCompound entries = new NBTTagCompound();
        root.func_74768_a("storageVersion", 1);
        for (int i = 0; i < 6; i++) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74778_a("name", slots.get(i).name);
            t.func_74778_a("code", slots.get(i).code);
            entries.func_74782_a(Integer.toString(i), t);
        }
        root.func_74782_a("slots", entries);
        write(account().resolve("character_presets.nbt"), root);
    }
    public static boolean music() {
        NBTTagCompound prefs = read(account().resolve("preferences.nbt"));
        // A missing key counts as enabled, so music is on by default.
        return !prefs.func_74764_b("musicEnabled") || prefs.func_74767_n("musicEnabled");
    }
    public static void music(boolean enabled) {
        NBTTagCompound prefs = read(account().resolve("preferences.nbt"));
        prefs.func_74757_a("musicEnabled", enabled);
        write(account().resolve("preferences.nbt"), prefs);
    }
}
