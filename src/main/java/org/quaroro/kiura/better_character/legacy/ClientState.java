/*
 * Client-side sync state for appearances. It caches other players' appearances from action 1
 * packets and the server policy from action 2: enabled, epoch, denied and owned keys, and
 * restriction. It also keeps one staged local appearance with a random request id, which tick
 * resends as action 0 until an action 1 packet for the local player confirms it. On confirmation
 * the result is saved as the mirror profile and the stage is cleared; a mismatch saves the stage
 * as a pending upload and resends it at once. Action 4 carries the CPM mode in both directions,
 * and clear resets all of this.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;

import org.quaroro.kiura.better_character.BetterCharacter;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.render.PreviewAppearanceContext;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.JoinClothingFallback;

public final class ClientState {
    private static final Map<UUID, CustomizationData> PLAYERS = new HashMap<>();
    public static Set<String> denied = new HashSet<>();
    public static Set<String> owned = new HashSet<>();
    private static boolean ready, uploaded;
    public static boolean enabled;
    private static long epoch;
    private static int retry;
    private static CustomizationData pending;
    private static java.util.UUID pendingRequest;

    /**
     * The denied set also carries policy flags, such as "policy/force_enabled".
     */
    public static boolean forceEnabled() { return ready && denied.contains("policy/force_enabled"); }
    public static boolean limbRemovalAllowed() {
        // With no server connection everything is allowed; once connected, nothing is allowed
        // until the first policy packet has set ready.
        return Minecraft.func_71410_x().func_147114_u() == null || (ready
                && !denied.contains("policy/limb_removal_disabled"));
    }
    /**
     * A fresh request id and retry 0 make the next tick send this snapshot at once.
     */
    private static void stage(CustomizationData data) {
        pending = data.copy();
        pendingRequest = java.util.UUID.randomUUID();
        retry = 0;
    }
    static boolean acknowledges(java.util.UUID request, CustomizationData pending,
                                NBTTagCompound response, CustomizationData confirmed) {
        // The checks run in order: nothing staged, forced by the server, then an exact request-id
        // match when the response carries one; only a response without an id falls back to
        // comparing appearances.
        if (pending == null) return true;
        if (response.func_74767_n("forced")) return true;
        if (response.func_186855_b("request"))
            return response.func_186857_a("request").equals(request);
        return pending.hasSameAppearance(confirmed);
    }
    public static boolean colorPickerAllowed(ColorChannel channel) {
        return Minecraft.func_71410_x().func_147114_u() == null
                || (ready && !denied.contains(channel.key()));
    }

    public static CustomizationData appearance(EntityPlayer player) {
        // An editor preview draft takes priority over the cached appearance.
        CustomizationData draft = PreviewAppearanceContext.appearanceFor(player);
        return draft != null ? draft : PLAYERS.get(player.func_110124_au());
    }
    public static CustomizationData current() {
        // A copy is returned so that callers cannot change the staged snapshot.
        if (pending != null) return pending.copy();
        Minecraft mc = Minecraft.func_71410_x();
        CustomizationData d = mc.field_71439_g == null ? null : appearance(mc.field_71439_g);
        // With no staged or cached appearance, the profile on disk is used.
        return d == null ? ClientProfiles.load() : d.copy();
    }

    public static void receive(Packet packet) {
        Minecraft mc = Minecraft.func_71410_x();
        if (packet.action == 4) {
            if (packet.tag.func_186855_b("player")) {
                java.util.UUID id = packet.tag.func_186857_a("player");
                // The player is resized only when setClient returns true and a world is loaded.
                if (BodyModelCompatibility.setClient(id, packet.tag.func_74767_n("cpm"))
                        && mc.field_71441_e != null) {
                    EntityPlayer changed = mc.field_71441_e.func_152378_a(id);
                    if (changed != null) {
                        CustomizationData d = appearance(changed);
                        if (d != null) ServerState.resize(changed, d);
                    }
                }
            }
            return;
        }
        if (packet.action == 2) {
            boolean first = !ready;
            ready = true;
            enabled = packet.tag.func_74767_n("enabled");
            epoch = packet.tag.func_74763_f("epoch");
            // An empty string splits into one empty key, so the set is never empty.
            denied = new HashSet<>(Arrays.asList(packet.tag.func_74779_i("denied").split(",")));
            owned = new HashSet<>(Arrays.asList(packet.tag.func_74779_i("owned").split(",")));
            // Switching into restricted mode reloads and restages from the per-server folder.
            if (packet.tag.func_74767_n("restricted") && !ClientProfiles.restricted) {
                ClientProfiles.restricted = true;
                stage(ClientProfiles.load());
            } else if (first) stage(ClientProfiles.load());
            if (pending != null) {
                CustomizationData rebased = pending.copy();
                // Only on the first policy packet are denied clothing items swapped at random;
                // after that, each policy update only sanitizes. The snapshot is restaged, with a
                // new id, only if this changed it.
                if (first) JoinClothingFallback.replaceDenied(rebased, denied, new Random());
                CosmeticAccessRules.sanitize(rebased, denied);
                if (!pending.hasSameAppearance(rebased)) stage(rebased);
            }
        } else if (packet.action == 1 && packet.tag.func_186855_b("player")) {
            java.util.UUID id = packet.tag.func_186857_a("player");
            CustomizationData d = new CustomizationData(); d.deserializeNBT(LegacyNbt.modern(packet.tag));
            CustomizationData old = PLAYERS.get(id);
            // An older revision is ignored; an equal or newer one replaces the cached entry.
            if (old != null && old.getAppearanceRevision() > d.getAppearanceRevision()) return;
            PLAYERS.put(id, d);
            // Keep the cache bounded by dropping an arbitrary entry.
            if (PLAYERS.size() > 512)
                PLAYERS.remove(PLAYERS.keySet().iterator().next());
            // Only the local player's packets count here, and only when they are marked ack or
            // when the upload has started and nothing is staged.
            if (mc.field_71439_g != null && id.equals(mc.field_71439_g.func_110124_au())
                    && (packet.tag.func_74767_n("ack")
                        || (uploaded && pending == null))) {
                if (acknowledges(pendingRequest, pending, packet.tag, d)) {
                    // If the save fails, the stage is kept and retry 0 resends it on the next
                    // tick.
                    if (saveSafely(d, false)) { pending = null; pendingRequest = null; }
                    else retry = 0;
                }
                else { saveSafely(pending, true); retry = 0; }
            }
        }
    }
    private static boolean saveSafely(CustomizationData data, boolean pending) {
        try { ClientProfiles.save(data, pending); return true; }
        catch (RuntimeException error) {
            org.apache.logging.log4j.LogManager.getLogger("Better Character")
                    .error("Could not persist synchronized appearance", error);
            return false;
        }
    }

    public static void submit(CustomizationData d) {
        Minecraft mc = Minecraft.func_71410_x();
        boolean connected = mc.field_71439_g != null && mc.func_147114_u() != null;
        // When connected, the snapshot is saved as a pending upload; offline it is saved directly
        // as the confirmed mirror.
        persistSubmission(d, denied, snapshot -> ClientProfiles.save(snapshot, connected));
    }
    static void persistSubmission(CustomizationData draft, Set<String> restrictions,
                                  java.util.function.Consumer<CustomizationData> persist) {
        CustomizationData snapshot = draft.copy();
        CosmeticAccessRules.sanitize(snapshot, restrictions);
        // Saving comes before staging, so a save that throws leaves nothing staged.
        persist.accept(snapshot);
        stage(snapshot);
    }

    public static void tick() {
        reportCpm(ready);
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_147114_u() == null || !ready) return;
        // On the first tick that is connected and ready, the disk profile is staged if nothing
        // else is.
        if (!uploaded) { uploaded = true; if (pending == null) stage(ClientProfiles.load()); }
        // retry counts down once per tick, and a send sets it to 100; stage sets it to 0, which
        // sends on that same tick.
        if (pending != null && retry-- <= 0) {
            // Resend the staged appearance every 100 ticks until it is acknowledged.
            NBTTagCompound t = new NBTTagCompound(); t.func_74772_a("epoch", epoch);
            t.func_74782_a("appearance", LegacyNbt.legacy(pending.serializeNBT()));
            t.func_186854_a("request", pendingRequest);
            BetterCharacter.NETWORK.sendToServer(new Packet(0, t)); retry = 100;
        }
        for (EntityPlayer player : mc.field_71441_e.field_73010_i) {
            CustomizationData d = appearance(player);
            // Players for whom either state check is true are not resized on this tick.
            if (d != null && !player.func_70608_bn() && !player.func_184613_cA())
                ServerState.resize(player, d);
        }
    }

    private static java.util.UUID reportedPlayer;
    private static boolean reportedMode;
    private static int cpmTicks;

    /**
     * Reports the local CPM mode through action 4: every 10 ticks once the server is ready when it
     * changed, and again every 40 ticks while the server's answer differs. Out of a world the
     * report starts over.
     */
    private static void reportCpm(boolean ready) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.func_147114_u() == null) {
            reportedPlayer = null; BodyModelCompatibility.clearClient(); cpmTicks = 0;
            return;
        }
        // Leaving a world reset reportedPlayer to null, so the first check after rejoining always
        // sends.
        if (++cpmTicks % 10 != 0 || !ready) return;
        java.util.UUID id = mc.field_71439_g.func_110124_au();
        boolean cpm = CpmCosmeticCompatibility.isLocalModelActive();
        if (id.equals(reportedPlayer) && cpm == reportedMode
                && (cpmTicks % 40 != 0 || BodyModelCompatibility.clientMode(id) == cpm)) return;
        reportedPlayer = id; reportedMode = cpm;
        NBTTagCompound t = new NBTTagCompound(); t.func_74757_a("cpm", cpm);
        BetterCharacter.NETWORK.sendToServer(new Packet(4, t));
    }

    public static void withdraw(String key, int phase) {
        // Action 3 carries the key and a phase number.
        NBTTagCompound t = new NBTTagCompound(); t.func_74778_a("key", key); t.func_74768_a("phase", phase);
        BetterCharacter.NETWORK.sendToServer(new Packet(3, t));
    }
    public static void clear() {
        PLAYERS.clear(); denied.clear(); owned.clear(); ready = false; enabled = false;
        uploaded = false; pending = null; pendingRequest = null; retry = 0;
        // Resetting this makes the next connection start in the account folder.
        ClientProfiles.restricted = false;
    }
}
