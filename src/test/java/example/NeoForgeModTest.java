/*
 * Exercises the NeoForge mod's server logic and network payloads through NeoForgeConsole. It reads
 * results from console text, from player attachments and ownership, and from the client-side
 * access caches. Each test gets a fresh game directory and console with the player Dev, and stop
 * runs after every test. Payloads sent with NetworkHandler.sendToServer take effect only on a tick
 * line, and sent counts the payloads a server player's connection has queued, by type.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.client.ClientCosmeticAccess;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;
import org.quaroro.kiura.better_character.network.packet.AppearanceAckPacket;
import org.quaroro.kiura.better_character.network.packet.BodyModelModePacket;
import org.quaroro.kiura.better_character.network.packet.CosmeticWithdrawalPacket;
import org.quaroro.kiura.better_character.network.packet.RequestChangePacket;
import org.quaroro.kiura.better_character.network.packet.SyncCustomizationPacket;
import org.quaroro.kiura.better_character.unlock.ColorChannel;
import org.quaroro.kiura.better_character.unlock.CosmeticCategory;
import org.quaroro.kiura.better_character.unlock.CosmeticOwnership;
import org.quaroro.kiura.better_character.unlock.CosmeticUnlockItems;

/** The jobs of the NeoForge mod's server side and network, typed into its start's console. */
class NeoForgeModTest {
    @TempDir
    Path gameDirectory;
    NeoForgeConsole console;
    ServerPlayer dev;

    @BeforeEach
    void start() {
        console = new NeoForgeConsole(gameDirectory);
        dev = console.example.player();
    }

    @AfterEach
    void stop() {
        // Stops the example after each test so the next one starts from a new server.
        console.example.stop();
    }

    private CustomizationData serverAppearance(ServerPlayer player) {
        // Reads the server's copy of a player's look from its customization attachment.
        return player.getData(CustomizationAttachments.CUSTOMIZATION);
    }

    private long sent(ServerPlayer player, Class<?> type) {
        return player.connection.sent().stream().filter(type::isInstance).count();
    }

    @Test
    void loadsAttachmentVouchersSoundsPayloadsAndGameRule() {
        // The exact counts fix the registry: 202 items, 14 sounds, 7 payloads and 135 vouchers in
        // the tab.
        assertTrue(console.loadOutput.contains("1 attachment(s), 202 items, 14 sounds, 7 payloads"), console.loadOutput);
        assertTrue(console.loadOutput.contains("Creative tab Better Character: 135 vouchers"), console.loadOutput);
        // Turning the lock off through the command also sets the LOCK_SYSTEM game rule to false.
        assertTrue(console.run("/bettercharacter lock off").contains("Cosmetic lock system: OFF"));
        assertFalse(console.example.server().getGameRules().getBoolean(
                org.quaroro.kiura.better_character.unlock.CosmeticGameRules.LOCK_SYSTEM));
    }

    @Test
    void commandRunsItsSubcommandsAndRefusesBadInput() {
        assertTrue(console.run("/bettercharacter help").contains("/bettercharacter force <on|off>"));
        assertTrue(console.run("/bettercharacter lock tops top_01").contains("Cosmetic policy: lock tops top_01"));
        assertTrue(console.run("/bettercharacter unlock player Dev tops top_02").contains("Ownership unlock for 1 player(s)"));
        assertTrue(CosmeticOwnership.read(dev).contains("tops/top_02"));
        assertTrue(console.run("/bettercharacter give Dev accessories necklace_01 3").contains("Gave 3 × Necklace 01 voucher to 1 player(s)"));
        // Tops have 37 entries on 4 pages, so page 9 below is out of range.
        assertTrue(console.run("/bettercharacter list tops 2").contains("Cosmetics: tops (page 2 of 4, 37 in all)"));
        assertTrue(console.run("/bettercharacter status Dev").contains("Dev owns 1 cosmetic(s)"));
        assertTrue(console.run("/bettercharacter hair Dev long_02").contains("Hair set to long_02 for 1 player(s)"));
        assertEquals("long_02", serverAppearance(dev).getHairId());
        assertTrue(console.run("/bettercharacter colorpicker hair off").contains("Colour picker hair: off"));
        assertTrue(console.run("/bettercharacter force on").contains("Better Character forced on: on"));
        assertTrue(console.run("/bettercharacter limbremoval deny").contains("Limb removal: deny"));
        assertTrue(console.run("/bettercharacter lock hats").contains("Invalid value: hats (lock: clothes/accessories only)"));
        assertTrue(console.run("/bettercharacter give Dev tops nothing_01").contains("Invalid value: give: category + specific ID"));
        assertTrue(console.run("/bettercharacter list tops 9").contains("Invalid value: page 9 (1-4)"));
        assertTrue(console.run("suggest /bettercharacter lock ").contains("suggestions: accessories all bottoms clothes extras off on player tops"));
        assertTrue(console.run("suggest /bettercharacter give Dev accessories neck").contains("suggestions: necklace_01 necklace_02 necklace_03"));
    }

    @Test
    void voucherRedeemsOnceThenCoolsDownAndDisabledOnesAreRefused() {
        // Two vouchers are given, so the first use redeems one and leaves a count of 1.
        String redeemed = console.run("/bettercharacter give Dev tops top_03 2", "use");
        assertTrue(redeemed.contains("[action bar] Unlocked and equipped: Top 03"), redeemed);
        assertTrue(redeemed.contains("[sound] minecraft:entity.experience_orb.pickup"), redeemed);
        assertTrue(CosmeticOwnership.read(dev).contains("tops/top_03"));
        assertEquals("top_03", serverAppearance(dev).getShirtId());
        // The client player's attachment must change along with the server's.
        assertEquals("top_03", console.example.minecraft().player.getData(CustomizationAttachments.CUSTOMIZATION).getShirtId());
        assertEquals(1, dev.getInventory().getSelected().getCount());

        // An immediate second use is held back by the cooldown, so the count stays 1.
        assertFalse(console.run("use").contains("Unlocked"), "the cooldown holds the second voucher back");
        assertEquals(1, dev.getInventory().getSelected().getCount());

        // After ten ticks the cooldown is over, so this refusal comes from disabling the top.
        String disabled = console.run("tick 10", "/bettercharacter disable tops top_03", "use");
        assertTrue(disabled.contains("[action bar] Top 03 is disabled on this server"), disabled);
        assertEquals(1, dev.getInventory().getSelected().getCount());
    }

    @Test
    void accessPacketReachesTheClientOnLoginAndAfterEachPolicyChange() {
        long joined = ClientCosmeticAccess.epoch();
        // Login already sent an access packet with a positive epoch.
        assertTrue(joined > 0);
        assertTrue(ClientCosmeticAccess.allows(CosmeticCategory.TOPS, "top_04"));
        assertTrue(ClientCustomizationEvents.hasServerState(dev.getUUID()));

        console.run("/bettercharacter disable tops top_04", "/bettercharacter colorpicker eyes off", "/bettercharacter limbremoval deny");
        // Each policy change sends a new access packet with a higher epoch.
        assertTrue(ClientCosmeticAccess.epoch() > joined);
        assertFalse(ClientCosmeticAccess.allows(CosmeticCategory.TOPS, "top_04"));
        assertFalse(ClientCosmeticAccess.colorPickerAllowed(ColorChannel.EYES));
        assertFalse(ClientCosmeticAccess.limbRemovalAllowed());
        CustomizationData wearing = new CustomizationData();
        wearing.setShirtId("top_04");
        // sanitize replaces the now disabled top_04 with none.
        ClientCosmeticAccess.sanitize(wearing);
        assertEquals("none", wearing.getShirtId());
    }

    @Test
    void appearanceRequestsAreAckedThrottledDeduplicatedAndSyncedToTrackers() {
        console.run("join Alex");
        ServerPlayer alex = console.example.server().getPlayerList().getPlayerByName("Alex");
        CustomizationData wanted = serverAppearance(dev).copy();
        wanted.setHairId("long_05");
        // One tick applies the request, acknowledges it once, syncs it to Alex and writes a
        // profile file.
        assertTrue(ClientCustomizationEvents.submitAppearance(wanted));
        console.run("tick");
        assertEquals("long_05", serverAppearance(dev).getHairId());
        assertEquals(1, sent(dev, AppearanceAckPacket.class));
        assertTrue(alex.connection.sent().stream().anyMatch(SyncCustomizationPacket.class::isInstance));
        assertTrue(gameDirectory.resolve("config/better_character/profiles").toFile().exists());

        long revision = serverAppearance(dev).getAppearanceRevision();
        CustomizationData other = wanted.copy();
        other.setHairId("short_02");
        // The same packet object is sent every time below, so its request id repeats.
        RequestChangePacket quick = new RequestChangePacket(other, ClientCosmeticAccess.epoch());
        NetworkHandler.sendToServer(quick);
        console.run("tick");
        // Sent within 10 ticks of the last change, it is dropped without an ack.
        assertEquals("long_05", serverAppearance(dev).getHairId(), "a second request within 10 ticks is dropped");
        assertEquals(1, sent(dev, AppearanceAckPacket.class));

        console.run("tick 10");
        NetworkHandler.sendToServer(quick);
        console.run("tick");
        // After 10 ticks the same request is applied.
        assertEquals("short_02", serverAppearance(dev).getHairId());
        NetworkHandler.sendToServer(quick);
        console.run("tick 10");
        assertEquals(3, sent(dev, AppearanceAckPacket.class), "a repeated request id is acknowledged");
        // The repeat is acknowledged a third time, but the revision rises only once, from r to r +
        // 1.
        assertEquals(revision + 1, serverAppearance(dev).getAppearanceRevision(), "and not applied again");

        CustomizationData stale = other.copy();
        stale.setHairId("medium_03");
        // An epoch 5 above the current one is dropped with no ack.
        NetworkHandler.sendToServer(new RequestChangePacket(stale, ClientCosmeticAccess.epoch() + 5));
        console.run("tick");
        assertEquals("short_02", serverAppearance(dev).getHairId(), "a wrong epoch is dropped");
        assertEquals(3, sent(dev, AppearanceAckPacket.class));
    }

    @Test
    void bodyModelModeTravelsToTheServerAndBackToEveryClient() {
        console.run("join Alex");
        ServerPlayer alex = console.example.server().getPlayerList().getPlayerByName("Alex");
        // A random player id is sent, but the server must use the sender's own.
        NetworkHandler.sendToServer(new BodyModelModePacket(UUID.randomUUID(), true));
        console.run("tick");
        assertTrue(BodyModelCompatibility.serverMode(dev.getUUID()), "the sender's own id replaces the one it sent");
        assertTrue(BodyModelCompatibility.clientMode(dev.getUUID()));
        assertTrue(alex.connection.sent().stream().anyMatch(packet -> packet instanceof BodyModelModePacket mode
                && mode.playerId().equals(dev.getUUID()) && mode.cpm()));
    }

    @Test
    void withdrawalReturnsAVoucherOnlyAfterTheHold() {
        console.run("/bettercharacter give Dev tops top_05", "use", "tick 10");
        long epoch = ClientCosmeticAccess.epoch();
        assertTrue(ClientCosmeticAccess.canWithdraw(CosmeticCategory.TOPS, "top_05"));
        // Phase 1 and phase 2 arrive together, so the confirm comes before the hold is over.
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(1, epoch, "tops", "top_05"));
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(2, epoch, "tops", "top_05"));
        console.run("tick");
        assertTrue(CosmeticOwnership.read(dev).contains("tops/top_05"), "a confirm before 5 s does nothing");

        Inventory inventory = dev.getInventory();
        // Every main inventory slot gets 64 masks, leaving no room for a voucher.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            inventory.setItem(slot, CosmeticUnlockItems.stack(CosmeticCategory.ACCESSORIES, "mask_01", 64));
        }
        // 100 ticks cover the five second hold at 20 ticks per second.
        console.run("tick 100");
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(2, epoch, "tops", "top_05"));
        assertTrue(console.run("tick").contains("[action bar] Your inventory is full"));
        assertTrue(CosmeticOwnership.read(dev).contains("tops/top_05"));

        // Freeing slot 7 and starting a new hold with the current epoch lets the voucher land
        // there.
        inventory.setItem(7, ItemStack.EMPTY);
        epoch = ClientCosmeticAccess.epoch();
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(1, epoch, "tops", "top_05"));
        console.run("tick 100");
        NetworkHandler.sendToServer(new CosmeticWithdrawalPacket(2, epoch, "tops", "top_05"));
        assertTrue(console.run("tick").contains("[action bar] Top 05 was returned as a voucher"));
        assertFalse(CosmeticOwnership.read(dev).contains("tops/top_05"));
        assertTrue(ItemStack.isSameItemSameComponents(inventory.getItem(7), CosmeticUnlockItems.stack(CosmeticCategory.TOPS, "top_05", 1)));
    }
}
