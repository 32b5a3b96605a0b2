/*
 * Stores each player's cosmetic appearance and owned cosmetic keys in that player's persisted
 * entity NBT. It also keeps one world-wide Policy, made of access rules and an epoch counter, in
 * the overworld's saved data. Forge events drive most of the work. Login repairs the player's look
 * and syncs it, tick resizes the hitbox and re-checks policy every 40 ticks, clone carries data
 * across respawn, and tracking sends a target's look to the watcher. Client packets arrive through
 * receive: action 0 uploads an appearance, and action 3 runs a timed two-phase hold that turns an
 * owned cosmetic back into an item. Outgoing packets use action 1 for appearance and action 2 for
 * policy.
 */
package org.quaroro.kiura.better_character.legacy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.GameRules;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.quaroro.kiura.better_character.BetterCharacter;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.customization.BodyMobility;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.unlock.CosmeticAccessRules;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;
import org.quaroro.kiura.better_character.unlock.JoinClothingFallback;

@Mod.EventBusSubscriber(modid = "better_character")
public final class ServerState {
    /**
     * Holds the UUIDs added at login. The first accepted action-0 upload removes the entry, and
     * only that upload gets denied clothing replaced through JoinClothingFallback.
     */
    private static final Set<UUID> INITIAL_UPLOAD = new HashSet<>();
    private static final String DATA = "better_character";
    /**
     * Stores the System.nanoTime of each player's last accepted upload. It is written only when an
     * upload passes the 250 ms throttle in receive.
     */
    private static final Map<UUID, Long> REQUEST_TIMES = new HashMap<>();

    /**
     * Holds at most one pending withdrawal per player, started by phase 0 and consumed by the next
     * non-zero phase. policyChanged clears it.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    /**
     * Creates the PlayerPersisted compound when it is missing, so a caller can write into the
     * returned compound and the clone handler has something to copy on respawn.
     */
    private static NBTTagCompound persisted(EntityPlayer player) {
        NBTTagCompound entity = player.getEntityData();
        if (!entity.func_150297_b("PlayerPersisted", 10))
            entity.func_74782_a("PlayerPersisted", new NBTTagCompound());
        return entity.func_74775_l("PlayerPersisted");
    }

    public static CustomizationData data(EntityPlayer player) {
        CustomizationData d = new CustomizationData();
        // A player with no stored appearance deserializes from an empty compound, because
        // getCompoundTag returns an empty tag for an absent key.
        d.deserializeNBT(LegacyNbt.modern(persisted(player).func_74775_l(DATA)));
        return d;
    }

    public static void save(EntityPlayer player, CustomizationData data) {
        // Writes through LegacyNbt.legacy, the counterpart of the LegacyNbt.modern conversion that
        // data reads with.
        persisted(player).func_74782_a(DATA, LegacyNbt.legacy(data.serializeNBT()));
    }

    public static Set<String> owned(EntityPlayer player) {
        return keySet(persisted(player).func_74775_l("bc_owned"));
    }

    private static Set<String> keySet(NBTTagCompound tag) {
        // Keys are migrated before filtering, so renamed keys still count as owned. Only keys that
        // pass validKey and are stored as true are kept, and the result is a fresh mutable set
        // that redeem and receive edit before writing it back.
        tag = LegacyNbt.legacy(CosmeticAccessRules.migrateKeys(LegacyNbt.modern(tag)));
        Set<String> result = new HashSet<>();
        for (String key : tag.func_150296_c())
            if (CosmeticCategory.validKey(key) && tag.func_74767_n(key))
                result.add(key);
        return result;
    }

    /**
     * Replaces the whole bc_owned compound, so any key left out of the set is no longer owned.
     * Invalid keys are dropped silently.
     */
    public static void owned(EntityPlayer player, Set<String> keys) {
        NBTTagCompound tag = new NBTTagCompound();
        for (String key : keys)
            if (CosmeticCategory.validKey(key))
                tag.func_74757_a(key, true);
        persisted(player).func_74782_a("bc_owned", tag);
    }

    /**
     * Records the rules' current unlockVersion for the key. denied treats the key as returned
     * while the stored version is at least the rules' version, so raising that version in the
     * rules ends the lock.
     */
    public static void lockPersonally(EntityPlayer player, String key) {
        if (!CosmeticCategory.lockableKey(key))
            return;
        NBTTagCompound returned = persisted(player).func_74775_l("bc_returned");
        returned.func_74772_a(key, policy(player.field_70170_p).rules.unlockVersion(key));
        persisted(player).func_74782_a("bc_returned", returned);
    }

    public static boolean redeem(EntityPlayerMP player, CosmeticCategory category, String id) {
        // A dead or spectating player, or a refusal from canUseItem, returns false before anything
        // is read or saved.
        if (!player.func_70089_S() || player.func_175149_v()
                || !policy(player.field_70170_p).rules.canUseItem(category, id,
                enabled(player)))
            return false;
        CustomizationData data = data(player);
        switch (category) {
            case TOPS:
                data.setShirtId(id);
                break;
            case BOTTOMS:
                data.setPantsId(id);
                break;
            case MARKS:
                if (!data.getMarkIds().contains(id))
                    data.addMark(id);
                break;
            case EXTRAS:
                if (!data.getOuterwearIds().contains(id))
                    data.addOuterwear(id);
                break;
            case ACCESSORIES:
                // When addAccessory refuses the new id, the first listed accessory is toggled and
                // the add is tried once more.
                if (!data.getAccessoryIds().contains(id) && !data.addAccessory(id)) {
                    if (!data.getAccessoryIds().isEmpty())
                        data.toggleAccessory(data.getAccessoryIds().get(0));
                    data.addAccessory(id);
                }
                break;
            default:
                break;
        }
        // Ownership is recorded before sanitizing, so the denied set used here already reflects
        // the newly redeemed key.
        data.setCosmeticEquipmentEnabled(true);
        Set<String> owned = owned(player);
        owned.add(category.key(id));
        owned(player, owned);
        CosmeticAccessRules.sanitize(data, denied(player));
        data.advanceAppearanceRevision();
        save(player, data);
        // Policy is sent before the appearance so the client judges the new look against the
        // updated denied and owned lists.
        syncPolicy(player);
        sync(player, true);
        return true;
    }

    public static Policy policy(World world) {
        // Always reads dimension 0's storage, so every dimension shares one Policy. The first
        // access creates and registers it.
        World root = world.func_73046_m().func_71218_a(0);
        Policy p =
                (Policy) root.func_175693_T().func_75742_a(Policy.class, "better_character_policy");
        if (p == null) {
            p = new Policy();
            root.func_175693_T().func_75745_a("better_character_policy", p);
        }
        // When configureLimbRemovalDefault reports a change, the epoch rises and the data is
        // marked dirty. Clients that upload with the old epoch then get the policy resent instead.
        if (p.rules.configureLimbRemovalDefault(singleplayerOnly(world.func_73046_m()))) {
            p.epoch++;
            p.func_76185_a();
        }
        return p;
    }

    private static boolean singleplayerOnly(MinecraftServer server) {
        // A dedicated server is never singleplayer-only. Otherwise the first reflective call that
        // succeeds decides. A missing method moves on to the next name, and only when both names
        // fail does the last call decide.
        if (server.func_71262_S())
            return false;
        // The LAN-open check is looked up under both its deobfuscated and SRG names.
        for (String name : new String[]{"getPublic", "func_71344_c"}) {
            try {
                return !(Boolean) server.getClass().getMethod(name).invoke(server);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return server.func_71264_H();
    }

    public static boolean enabled(EntityPlayer player) {
        // Reads the gamerule from dimension 0's rules. A player with no server counts as disabled.
        return player.func_184102_h() != null && player.func_184102_h().func_71218_a(0)
                .func_82736_K().func_82766_b("betterCharacterCosmeticUnlocks");
    }

    public static Set<String> denied(EntityPlayerMP player) {
        Policy p = policy(player.field_70170_p);
        Set<String> returned = new HashSet<>();
        NBTTagCompound versions = LegacyNbt.legacy(CosmeticAccessRules
                .migrateKeys(LegacyNbt.modern(persisted(player).func_74775_l("bc_returned"))));
        // Stored versions are migrated like owned keys. For example, a key saved at version 3
        // stays returned while unlockVersion is 3 or lower, but not once it reaches 4.
        for (String key : versions.func_150296_c())
            if (versions.func_74763_f(key) >= p.rules.unlockVersion(key))
                returned.add(key);
        return p.rules.denied(owned(player), returned, enabled(player),
                player.func_70003_b(2, "bettercharacter"));
    }

    public static void syncPolicy(EntityPlayerMP player) {
        Policy p = policy(player.field_70170_p);
        NBTTagCompound out = new NBTTagCompound();
        out.func_74778_a("denied", String.join(",", denied(player)));
        out.func_74778_a("owned", String.join(",", owned(player)));
        out.func_74772_a("epoch", p.epoch);
        out.func_74757_a("enabled", enabled(player));
        // Restricted is true whenever anything is denied, and also when unlocks are enabled and
        // the rules themselves report a restriction.
        out.func_74757_a("restricted", !denied(player).isEmpty()
                || (enabled(player) && p.rules.restricted()));
        BetterCharacter.NETWORK.sendTo(new Packet(2, out), player);
    }

    /**
     * Sanitizes a copy and saves only when the visible appearance changed. The 40-tick call from
     * tick therefore stays silent while nothing is denied.
     */
    private static void enforcePolicy(EntityPlayerMP player) {
        CustomizationData current = data(player);
        CustomizationData allowed = current.copy();
        CosmeticAccessRules.sanitize(allowed, denied(player));
        if (!current.hasSameAppearance(allowed)) {
            allowed.advanceAppearanceRevision();
            save(player, allowed);
            sync(player, false);
        }
    }

    public static void sync(EntityPlayerMP player, boolean ack) {
        sync(player, ack, null);
    }

    public static void syncForced(EntityPlayerMP player) {
        sync(player, true, null, true);
    }

    private static void sync(EntityPlayerMP player, boolean ack, UUID request) {
        sync(player, ack, request, false);
    }

    /**
     * Broadcasts to every player, tagged with the owner's UUID. The request UUID is echoed only on
     * acknowledged syncs, and the forced flag is written only when true.
     */
    private static void sync(EntityPlayerMP player, boolean ack, UUID request, boolean forced) {
        NBTTagCompound out = LegacyNbt.legacy(data(player).serializeNBT());
        out.func_186854_a("player", player.func_110124_au());
        out.func_74757_a("ack", ack);
        if (ack && request != null)
            out.func_186854_a("request", request);
        if (forced)
            out.func_74757_a("forced", true);
        BetterCharacter.NETWORK.sendToAll(new Packet(1, out));
    }

    public static void policyChanged(World world) {
        Policy p = policy(world);
        // Raising the epoch makes stale uploads and holds fail their epoch checks. Every online
        // player then gets the policy, followed by a sanitized appearance with a new revision,
        // even when nothing changed.
        p.epoch++;
        HOLDS.clear();
        p.func_76185_a();
        for (EntityPlayerMP player : world.func_73046_m().func_184103_al().func_181057_v()) {
            syncPolicy(player);
            CustomizationData d = data(player);
            CosmeticAccessRules.sanitize(d, denied(player));
            d.advanceAppearanceRevision();
            save(player, d);
            sync(player, false);
        }
    }

    /**
     * Withdrawal requires a lockable key that is owned and not denied, a living non-spectating
     * player, and unlocks enabled.
     */
    private static boolean canWithdraw(EntityPlayerMP player, String key) {
        return CosmeticCategory.lockableKey(key) && player.func_70089_S()
                && !player.func_175149_v() && enabled(player) && owned(player).contains(key)
                && !denied(player).contains(key);
    }

    public static void receive(EntityPlayerMP player, Packet packet) {
        if (packet.action == 0) {
            long now = System.nanoTime();
            long last = REQUEST_TIMES.getOrDefault(player.func_110124_au(), 0L).longValue();
            // Example: an upload 100 ms after the last accepted one gives 100,000,000 <
            // 250,000,000 ns and is dropped without a reply.
            if (now - last < 250000000L)
                return;
            REQUEST_TIMES.put(player.func_110124_au(), now);
            Policy p = policy(player.field_70170_p);
            // An upload made under an old epoch is discarded, and only the policy is resent.
            if (packet.tag.func_74763_f("epoch") != p.epoch) {
                syncPolicy(player);
                return;
            }
            CustomizationData next = new CustomizationData();
            next.deserializeNBT(LegacyNbt.modern(packet.tag.func_74775_l("appearance")));
            if (INITIAL_UPLOAD.remove(player.func_110124_au()))
                JoinClothingFallback.replaceDenied(next, denied(player), new Random());
            CosmeticAccessRules.sanitize(next, denied(player));
            // The client's revision is ignored. The stored revision is advanced instead, so
            // revisions only move forward on the server.
            next.setAppearanceRevision(data(player).getAppearanceRevision());
            next.advanceAppearanceRevision();
            save(player, next);
            sync(player, true,
                    packet.tag.func_186855_b("request") ? packet.tag.func_186857_a("request")
                            : null);
        } else if (packet.action == 3) {
            String key = packet.tag.func_74779_i("key");
            int phase = packet.tag.func_74762_e("phase");
            // Phase 0 starts a hold only when withdrawal is allowed and no earlier hold exists or
            // it is over 15 s old. Repeated starts therefore cannot reset a live timer.
            if (phase == 0) {
                Hold previous = HOLDS.get(player.func_110124_au());
                if (canWithdraw(player, key) && (previous == null
                        || System.nanoTime() - previous.start > 15000000000L))
                    HOLDS.put(player.func_110124_au(),
                            new Hold(key, policy(player.field_70170_p).epoch));
                return;
            }
            // The hold is removed before validation, so it is single-use even when a later check
            // rejects it.
            Hold hold = HOLDS.remove(player.func_110124_au());
            if (phase != 1 || hold == null || !hold.key.equals(key) || !canWithdraw(player, key)
                    || hold.epoch != policy(player.field_70170_p).epoch)
                return;
            long elapsed = System.nanoTime() - hold.start;
            // The hold must have lasted between 5 and 15 s. Example: releasing at 3 s fails and
            // consumes the hold, while releasing at 8 s passes.
            if (elapsed < 5000000000L || elapsed > 15000000000L)
                return;
            Set<String> owned = owned(player);
            if (!owned.remove(key))
                return;
            ItemStack returned = CosmeticItems.stack(key);
            if (returned.func_190926_b())
                return;
            int destination = -1;
            // Picks the first of the 36 main slots that is empty or holds a stack matching the
            // returned item under both ItemStack comparisons with room left.
            for (int slot = 0; slot < 36; slot++) {
                ItemStack target = player.field_71071_by.func_70301_a(slot);
                if (target.func_190926_b()
                        || (ItemStack.func_179545_c(target, returned)
                        && ItemStack.func_77970_a(target, returned)
                        && target.func_190916_E() < target.func_77976_d())) {
                    destination = slot;
                    break;
                }
            }
            // With no free slot, only a status message is shown. The edited owned set is
            // discarded, so ownership and versions stay unchanged.
            if (destination < 0) {
                player.func_146105_b(new TextComponentTranslation(
                        "better_character.unlock.inventory_full"), true);
                return;
            }
            // Ownership removal and the returned-version record are written only after a
            // destination slot exists.
            owned(player, owned);
            NBTTagCompound versions = persisted(player).func_74775_l("bc_returned");
            versions.func_74772_a(key,
                    policy(player.field_70170_p).rules.unlockVersion(key));
            persisted(player).func_74782_a("bc_returned", versions);
            ItemStack target = player.field_71071_by.func_70301_a(destination);
            // An empty slot receives the new stack. Otherwise the matching stack grows by one.
            if (target.func_190926_b())
                player.field_71071_by.func_70299_a(destination, returned);
            else
                target.func_190917_f(1);
            // Marks the inventory changed and pushes container changes so the client sees the item
            // at once.
            player.field_71071_by.func_70296_d();
            player.field_71069_bz.func_75142_b();
            syncPolicy(player);
            CustomizationData next = data(player);
            CosmeticAccessRules.sanitize(next, denied(player));
            next.advanceAppearanceRevision();
            save(player, next);
            sync(player, true);
        }
    }

    @SubscribeEvent
    public static void login(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.player instanceof EntityPlayerMP))
            return;
        EntityPlayerMP player = (EntityPlayerMP) e.player;
        // Registers the gamerule with default false when the world lacks it, before enabled or
        // denied read it.
        if (!player.field_70170_p.func_82736_K().func_82765_e("betterCharacterCosmeticUnlocks"))
            player.field_70170_p.func_82736_K().func_180262_a("betterCharacterCosmeticUnlocks", "false",
                    GameRules.ValueType.BOOLEAN_VALUE);
        // Joining runs in a fixed order. The player is first marked for initial-upload fallback,
        // and stored clothing that is now denied is replaced. The policy is then sent and
        // enforced, every online player's look, the joiner's included, goes to the joiner alone,
        // and finally the joiner's look is broadcast.
        INITIAL_UPLOAD.add(player.func_110124_au());
        CustomizationData joining = data(player);
        CustomizationData before = joining.copy();
        JoinClothingFallback.replaceDenied(joining, denied(player), new Random());
        if (!joining.hasSameAppearance(before)) {
            joining.advanceAppearanceRevision();
            save(player, joining);
        }
        syncPolicy(player);
        enforcePolicy(player);
        for (EntityPlayerMP other : player.func_184102_h().func_184103_al().func_181057_v()) {
            NBTTagCompound out = LegacyNbt.legacy(data(other).serializeNBT());
            out.func_186854_a("player", other.func_110124_au());
            BetterCharacter.NETWORK.sendTo(new Packet(1, out), player);
        }
        sync(player, false);
    }

    @SubscribeEvent
    public static void logout(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent e) {
        // Clears all per-session state for the leaving player, so a rejoin starts fresh.
        INITIAL_UPLOAD.remove(e.player.func_110124_au());
        REQUEST_TIMES.remove(e.player.func_110124_au());
        HOLDS.remove(e.player.func_110124_au());
    }

    @SubscribeEvent
    public static void clone(
            net.minecraftforge.event.entity.player.PlayerEvent.Clone e) {
        // Copies the original entity's persisted compound so appearance, ownership and versions
        // survive death and dimension changes.
        e.getEntityPlayer().getEntityData().func_74782_a("PlayerPersisted",
                persisted(e.getOriginal()).func_74737_b());
    }

    @SubscribeEvent
    public static void tracking(
            net.minecraftforge.event.entity.player.PlayerEvent.StartTracking e) {
        // Only server-side watchers tracking another player get that player's appearance, sent to
        // the watcher alone.
        if (e.getEntityPlayer() instanceof EntityPlayerMP
                && e.getTarget() instanceof EntityPlayer) {
            EntityPlayer target = (EntityPlayer) e.getTarget();
            NBTTagCompound out = LegacyNbt.legacy(data(target).serializeNBT());
            out.func_186854_a("player", target.func_110124_au());
            BetterCharacter.NETWORK.sendTo(new Packet(1, out),
                    (EntityPlayerMP) e.getEntityPlayer());
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs only on the server at the end of each tick. Resizing is skipped in the two poses
        // checked below.
        if (e.phase != TickEvent.Phase.END || e.player.field_70170_p.field_72995_K)
            return;
        if (!e.player.func_70608_bn() && !e.player.func_184613_cA())
            resize(e.player, data(e.player));
        // Every 40 ticks, about two seconds, policy is resent and enforced. This also catches rule
        // changes that arrive without policyChanged.
        if (e.player instanceof EntityPlayerMP
                && e.player.field_70173_aa % 40 == 0) {
            EntityPlayerMP player = (EntityPlayerMP) e.player;
            syncPolicy(player);
            enforcePolicy(player);
        }
    }

    public static void resize(EntityPlayer player, float scale) {
        resize(player, scale, 1.0f);
    }

    public static void resize(EntityPlayer player, CustomizationData appearance) {
        // When the body-model compatibility mode is active, the height scale is fixed at 1.0.
        // BodyMobility is also told about the mode so it can pick the limb factor.
        boolean cpm = player.field_70170_p.field_72995_K
                ? BodyModelCompatibility.clientMode(player.func_110124_au())
                : BodyModelCompatibility.serverMode(player.func_110124_au());
        boolean upright = !player.func_70608_bn() && !player.func_184613_cA();
        float scale = cpm ? 1.0f : appearance.getHeightScale();
        float limbs = BodyMobility.heightFactor(appearance, upright, cpm);
        resize(player, scale, limbs);
    }

    public static void refreshBodyModel(EntityPlayer player) {
        if (player != null && !player.field_70170_p.field_72995_K)
            resize(player, data(player));
    }

    /**
     * Example: standing at scale 0.9 with leg factor 1.0 gives a height of 1.8 × 0.9 = 1.62, and
     * sneaking gives 1.65 × 0.9 = 1.485. Eye height is set every call. The box, centred on x/z and
     * rising from the feet, is rebuilt only when width or height differ by at least 0.001.
     */
    private static void resize(EntityPlayer player, float scale, float legFactor) {
        scale = CustomizationData.clampHeightScale(scale);
        float width = 0.6f;
        float height = (player.func_70093_af() ? 1.65f : 1.8f) * scale * legFactor;
        player.eyeHeight = eyeHeight(scale * legFactor, player.func_70093_af());
        if (Math.abs(player.field_70131_O - height) < 0.001f
                && Math.abs(player.field_70130_N - width) < 0.001f)
            return;
        player.field_70130_N = width;
        player.field_70131_O = height;
        double half = width / 2.0;
        player.func_174826_a(new AxisAlignedBB(player.field_70165_t - half, player.field_70163_u,
                player.field_70161_v - half, player.field_70165_t + half,
                player.field_70163_u + height, player.field_70161_v + half));
    }

    /**
     * Example: at scale 1 both branches give 1.62, while at scale 0.5 sneaking gives 0.85 against
     * 0.81 standing.
     */
    static float eyeHeight(float scale, boolean sneaking) {
        return sneaking ? 1.54f * scale + 0.08f : 1.62f * scale;
    }

    /**
     * Empties all three per-player maps at once.
     */
    public static void clearSession() {
        INITIAL_UPLOAD.clear();
        REQUEST_TIMES.clear();
        HOLDS.clear();
    }

    /**
     * Saved data holding the rules and the epoch that clients echo in uploads. The epoch is
     * persisted, so it carries across restarts.
     */
    public static final class Policy extends WorldSavedData {
        public CosmeticAccessRules rules = new CosmeticAccessRules();
        public long epoch;

        public Policy() {
            super("better_character_policy");
        }

        /**
         * The String constructor lets the storage create the instance by name when it loads this
         * data.
         */
        public Policy(String name) {
            super(name);
        }

        public void func_76184_a(final NBTTagCompound tag) {
            rules = CosmeticAccessRules.load(LegacyNbt.modern(tag.func_74775_l("rules")));
            epoch = tag.func_74763_f("epoch");
        }

        public NBTTagCompound func_189551_b(final NBTTagCompound tag) {
            tag.func_74782_a("rules", LegacyNbt.legacy(rules.save()));
            tag.func_74772_a("epoch", epoch);
            return tag;
        }
    }

    private static class Hold {
        final String key;
        /**
         * The start time is fixed when the hold is created, and receive measures the 5 to 15 s
         * window from it.
         */
        final long start = System.nanoTime();
        final long epoch;

        Hold(String key, long epoch) {
            this.key = key;
            this.epoch = epoch;
        }
    }
}
