/*
 * Drives the Forge 1.12.2 port's server side and networking through ForgeLegacyExample's console
 * without a game folder and checks its printed output. Each test starts the port fresh, keeps what
 * startup printed in started, and uses run, which returns only the text printed since its previous
 * call. player and epoch rebuild values as they appear in printed packet tags, so tests can match
 * player ids and send the server's current epoch back in upload packets. Console lines take effect
 * in order, and packet replies usually show only after a tick line.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fml.common.network.ByteBufUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.legacy.Packet;

/** The Forge 1.12.2 port's jobs, typed into its start's console. */
class ForgeLegacyExampleTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int read;
    private String started;

    @BeforeEach
    void start() {
        // This start takes no folder, and run() with no lines still collects the load and login
        // output.
        ForgeLegacyExample.start(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        started = run();
    }

    /** Runs the console lines and answers what they printed. */
    private String run(String... lines) {
        for (String line : lines)
            ForgeLegacyExample.handle(line);
        String all = bytes.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** How a packet tag names a player. */
    private static String player(String name) {
        // Offline players get the name-based UUID of 'OfflinePlayer:' plus the name, as vanilla
        // does, and a tag stores it as two signed longs with an L suffix, so this string matches
        // the printed NBT.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return "playerLeast:" + id.getLeastSignificantBits() + "L,playerMost:" + id.getMostSignificantBits() + "L";
    }

    private static String epoch(String output) {
        // Every packet 2 sent to Dev is scanned and the last epoch kept, since later policy
        // changes send newer ones; the result is null when none was printed.
        Matcher last = Pattern.compile("\\[packet to Dev] 2 .*epoch:(\\d+L)").matcher(output);
        String epoch = null;
        while (last.find())
            epoch = last.group(1);
        return epoch;
    }

    @Test
    void loads() {
        // The peer lines check version acceptance: a 3.0 client is accepted, a 2.9 client refused,
        // a server without the mod accepted, and Alex joining with 2.9 is refused.
        String out = started + run("complete /better", "peer client 3.0", "peer client 2.9", "peer server none", "join Alex 2.9");
        assertTrue(out.contains("Proxy: ClientProxy"), out);
        assertTrue(out.contains("packet 0 Packet received on the CLIENT"), out);
        assertTrue(out.contains("packet 0 Packet received on the SERVER"), out);
        // The item line must report some vouchers and some aliases without fixing their numbers.
        Matcher items = Pattern.compile("Items: \\d+ \\((\\d+) vouchers in the creative tab, (\\d+) old-id aliases\\)").matcher(out);
        assertTrue(items.find() && Integer.parseInt(items.group(1)) > 0 && Integer.parseInt(items.group(2)) > 0, out);
        assertTrue(out.contains("[suggestions] bettercharacter"), out);
        assertTrue(out.contains("Peer client 3.0: accepted") && out.contains("Peer client 2.9: refused")
                && out.contains("Peer server none: accepted") && out.contains("Alex was refused"), out);
        assertTrue(run("/bettercharacter give Dev tops top_01", "inv")
                .contains("better_character:unlock_tops_top_01"));
    }

    @Test
    void command() {
        // A bare /bettercharacter must print the same text as help.
        assertEquals(run("/bettercharacter"), run("/bettercharacter help"));
        String out = run("/bettercharacter list tops 2", "/bettercharacter list hair", "/bettercharacter list tops 0",
                "/bettercharacter list tops 99", "/bettercharacter list gloves");
        // Page 2 of tops and page 1 of hair must list, page 0 and 99 must be refused, and gloves
        // is an unknown category.
        assertTrue(out.contains("Better Character — tops — 2/") && out.contains("tops / ")
                && out.contains("Better Character — hair — 1/") && out.contains("too small")
                && out.contains("Page must be between 1 and") && out.contains("Unknown category"), out);
        out = run("/bettercharacter limbremoval allow", "/bettercharacter force on", "/bettercharacter colorpicker hair off",
                "/bettercharacter colorpicker nose off", "/bettercharacter status @a");
        // The nose channel is refused as unknown, and status lists every player.
        assertTrue(out.contains("Unknown color channel"), out);
        assertTrue(out.contains("Dev: 0 licenses, "), out);
        out = run("/bettercharacter hair Dev " + org.quaroro.kiura.better_character.customization.CustomizationCatalog.HAIR.get(1));
        // The hair command's sync carries the forced flag along with the chosen hair.
        assertTrue(out.contains("forced:1b") && out.contains("hairId:\""
                + org.quaroro.kiura.better_character.customization.CustomizationCatalog.HAIR.get(1)), out);
        out = run("/bettercharacter lock on");
        assertTrue(out.contains("enabled:1b"), out);
        out = run("/bettercharacter unlock player Dev tops top_01", "/bettercharacter status Dev",
                "/bettercharacter lock player Dev tops all", "/bettercharacter status Dev");
        // Unlocking one top gives 1 license, and locking all tops takes it back to 0.
        assertTrue(out.contains("Dev: 1 licenses") && out.contains("Dev: 0 licenses"), out);
        out = run("/bettercharacter disable tops top_02", "/bettercharacter lock accessories", "/bettercharacter unlock accessories");
        assertTrue(out.contains("tops/top_02"), out);
        out = run("/bettercharacter force maybe", "/bettercharacter give Dev marks", "/bettercharacter give Dev all all",
                "/bettercharacter give Nobody tops top_01", "/bettercharacter fly");
        // Exactly three of these five commands print the usage line; the other two print their own
        // give errors.
        assertEquals(3, out.split("Usage: /bettercharacter help", -1).length - 1, out);
        assertTrue(out.contains("Give needs one category") && out.contains("That player cannot be found"), out);
        assertTrue(run("complete /bettercharacter lock ").contains("on, off, player"));
        assertTrue(run("complete /bettercharacter give Dev tops top_0").contains("top_01"));
        assertTrue(run("complete /bettercharacter status ").contains("[suggestions] Dev"));
        run("join Alex");
        // Leaving and joining again must keep Alex among the completions.
        assertTrue(run("leave Alex", "join Alex", "complete /bettercharacter hair A").contains("Alex"));
    }

    @Test
    void login() {
        String out = run("join Alex");
        // On join, Alex gets packet 2 and a packet 1 for each of Dev and Alex, and Dev gets Alex's
        // packet 1.
        assertTrue(out.contains("[packet to Alex] 2 {"), out);
        assertTrue(Pattern.compile("\\[packet to Alex] 1 \\{[^\\n]*" + player("Dev")).matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[packet to Alex] 1 \\{[^\\n]*" + player("Alex")).matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[packet to Dev] 1 \\{[^\\n]*" + player("Alex")).matcher(out).find(), out);
    }

    @Test
    void appearanceUpload() {
        // The upload must send back the epoch the server last gave Dev; a wrong one is dropped, as
        // the last step shows.
        String epoch = epoch(started);
        run("join Alex");
        String upload = "send 0 {epoch:" + epoch + ",appearance:{dataVersion:28,shirtId:\"hisoka_01\",hiddenLimbs:12},"
                + "requestMost:7L,requestLeast:9L}";
        // The same request id sent twice yields a single packet 1 to Dev.
        String out = run(upload, upload, "tick");
        assertEquals(1, out.split("\\[packet to Dev] 1 ", -1).length - 1, out);
        String sync = out.substring(out.indexOf("[packet to Dev] 1 "), out.indexOf("\n", out.indexOf("[packet to Dev] 1 ")));
        // The ack echoes requestLeast and hiddenLimbs:12, while its shirtId is neither the
        // requested hisoka_01 nor none.
        assertTrue(sync.contains("ack:1b") && sync.contains("requestLeast:9L") && sync.contains("hiddenLimbs:12,")
                && !sync.contains("shirtId:\"hisoka_01\"") && !sync.contains("shirtId:\"none\""), sync);
        assertTrue(out.contains("[packet to Alex] 1 "), out);
        // After six ticks the same upload is taken again, and the reply now carries shirtId none.
        out = run("tick 6", upload, "tick");
        assertTrue(out.contains("shirtId:\"none\""), out);
        // An epoch of 99 draws a fresh packet 2 rather than a sync.
        out = run("tick 6", "send 0 {epoch:99L,appearance:{dataVersion:28}}", "tick");
        assertTrue(out.contains("[packet to Dev] 2 ") && !out.contains("[packet to Dev] 1 "), out);
    }

    @Test
    void vouchers() {
        // Two vouchers sit in the selected slot, so one use equips top_01 and leaves a count of 1.
        String out = run("/bettercharacter give Dev tops top_01 2", "use", "inv");
        assertTrue(out.contains("owned:\"tops/top_01\"") && out.contains("shirtId:\"top_01\"")
                && out.contains("cosmeticEquipmentEnabled:1b") && out.contains("Use: SUCCESS")
                && out.contains("[action bar] ") && out.contains("slot 0 (selected): 1 x"), out);
        // A disabled top's voucher fails and stays in slot 1.
        out = run("/bettercharacter disable tops top_02", "/bettercharacter give Dev tops top_02", "select 1", "use", "inv");
        assertTrue(out.contains("Use: FAIL") && out.contains("slot 1 (selected): 1 x better_character:unlock_tops_top_02"), out);
        // These 34 full stacks fill slots 2 to 35, and slot 1 holds top_02, so top_01 can only
        // join slot 0. There its 1 left over plus 64 is 65, so 64 stay and 1 lands on the ground.
        for (int slot = 2; slot < 36; slot++) run("/bettercharacter give Dev tops top_03 64");
        out = run("/bettercharacter give Dev tops top_01 64", "inv");
        assertTrue(out.contains("slot 0: 64 x") && out.contains("on the ground: 1 x better_character:unlock_tops_top_01"), out);
    }

    @Test
    void withdraw() {
        run("/bettercharacter give Dev tops top_01", "use", "/bettercharacter lock on");
        // Thirty-six other tops fill every inventory slot, one each, so a withdrawn voucher has
        // nowhere to go.
        List<String> others = org.quaroro.kiura.better_character.unlock.CosmeticCategory.TOPS.visibleIds().stream()
                .filter(id -> !"top_01".equals(id)).toList();
        for (int slot = 0; slot < 36; slot++)
            run("/bettercharacter give Dev tops " + others.get(slot));
        String start = "send 3 {key:\"tops/top_01\",phase:0}";
        String commit = "send 3 {key:\"tops/top_01\",phase:1}";
        // The 101 ticks between start and commit exceed the hold, so only the full inventory
        // refuses the withdrawal.
        String out = run(start, "tick 101", commit, "tick");
        assertTrue(out.contains("[action bar] Your inventory is full"), out);
        // Using the voucher in slot 5 empties that slot, which then receives the top_01 voucher.
        run("select 5", "use");
        out = run(start, "tick 101", commit, "tick", "inv");
        assertTrue(out.contains("owned:\"tops/top_06\"") && out.contains("slot 5 (selected): 1 x better_character:unlock_tops_top_01"), out);
    }

    @Test
    void bodyModelMode() {
        // Dev reports true and then false within one tick; Alex is told only true, and Dev is sent
        // no 0b back.
        String out = run("join Alex", "tick 20", "send 4 {cpm:true}", "send 4 {cpm:false}", "tick");
        assertTrue(out.contains("[packet to Alex] 4 {cpm:1b," + player("Dev") + "}"), out);
        assertFalse(out.contains("[packet to Dev] 4 {cpm:0b"), out);
    }

    @Test
    void sizeCloneAndSavedPolicy() {
        String epoch = epoch(run("/bettercharacter limbremoval allow"));
        // A 1.1 scale on the 1.8 player height gives 1.980, and the later upload with hiddenLimbs
        // 12 halves it to 0.990.
        run("send 0 {epoch:" + epoch + ",appearance:{dataVersion:28,heightScale:1.1f}}", "tick");
        assertTrue(run("player").contains("height 1.980"));
        run("tick 6", "send 0 {epoch:" + epoch + ",appearance:{dataVersion:28,heightScale:1.1f,hiddenLimbs:12}}", "tick");
        assertTrue(run("player").contains("height 0.990"));
        // The halved height must survive a respawn.
        assertTrue(run("respawn", "tick", "player").contains("height 0.990"));
        run("/bettercharacter lock on", "/bettercharacter disable tops top_02");
        String out = run("restart");
        // The restart prints the saved lock and the disabled top, and the height holds after it.
        assertTrue(out.contains("Server stopped") && out.contains("enabled:1b") && out.contains("tops/top_02"), out);
        assertTrue(run("tick", "player").contains("height 0.990"));
    }

    @Test
    void retiredVouchersAreIgnored() {
        // top_30 is treated as retired, so its missing mapping must be set to IGNORE, while top_01
        // is left at DEFAULT.
        RegistryEvent.MissingMappings.Mapping<Item> retired =
                new RegistryEvent.MissingMappings.Mapping<>(new ResourceLocation("better_character", "unlock_tops_top_30"));
        RegistryEvent.MissingMappings.Mapping<Item> other =
                new RegistryEvent.MissingMappings.Mapping<>(new ResourceLocation("better_character", "unlock_tops_top_01"));
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.MissingMappings<>(Item.class, List.of(retired, other)));
        assertEquals(RegistryEvent.MissingMappings.Action.IGNORE, retired.getAction());
        assertEquals(RegistryEvent.MissingMappings.Action.DEFAULT, other.getAction());
    }

    @Test
    void packetRefusesAnotherSchema() {
        ByteBuf wire = Unpooled.buffer();
        wire.writeByte(1);
        NBTTagCompound tag = new NBTTagCompound();
        // The tag carries a schema one lower than Packet.NETWORK_SCHEMA, which fromBytes must
        // refuse with IllegalArgumentException.
        tag.func_74768_a("bcNetworkSchema", Packet.NETWORK_SCHEMA - 1);
        ByteBufUtils.writeTag(wire, tag);
        assertThrows(IllegalArgumentException.class, () -> new Packet().fromBytes(wire));
    }
}
