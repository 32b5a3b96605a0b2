/*
 * Checks the NeoForge client's drawing of players in a world with two players. Dev redeems a top,
 * then Alex joins. Each test sends Dev's appearance through the client, then renders frame after
 * frame until one player's line of render output shows the expected layers. The tests also check
 * the layers and mixins listed at load, and an alias that draws one player with another's
 * appearance.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.api.BetterCharacterClientApi;
import org.quaroro.kiura.better_character.client.render.TextureCompositor;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** The NeoForge client's in-world rendering, drawn by the start's render verb. */
class NeoForgeRenderTest {
    /**
     * A fresh game directory for each test, so config and profile files written by one test are
     * never seen by the next.
     */
    @TempDir
    Path gameDirectory;
    NeoForgeConsole console;

    @BeforeEach
    void start() {
        console = new NeoForgeConsole(gameDirectory);
        // The commands run in order: give Dev a top voucher, use it, then join a second player
        // named Alex. This gives every test two players to compare.
        console.run("/bettercharacter give Dev tops top_01 1", "use", "join Alex");
    }

    @AfterEach
    void stop() {
        console.example.stop();
    }

    /** Dev asks the server for a female body with long hair, 0.9 of the height and no legs. */
    private CustomizationData submitChestHairAndNoLegs() {
        // The copy is edited and then sent, so Dev's attached data changes only when the server
        // accepts the change.
        CustomizationData wanted = console.example.player().getData(CustomizationAttachments.CUSTOMIZATION).copy();
        wanted.setGenderFemale(true);
        wanted.setFemaleChestSize(80);
        wanted.setHairId("medium_01");
        wanted.setHeightScale(0.9F);
        wanted.setLimbHidden(BodyLimb.LEFT_LEG, true);
        wanted.setLimbHidden(BodyLimb.RIGHT_LEG, true);
        submit(wanted);
        return wanted;
    }

    private void submit(CustomizationData wanted) {
        // Ten ticks of game time pass before each change, because the server refuses an appearance
        // change that comes too soon after the last one.
        console.run("tick 10");
        assertTrue(ClientCustomizationEvents.submitAppearance(wanted));
        // One more tick lets the server take the change and send back its acknowledgement.
        console.run("tick");
    }

    /** Frames until the player's line shows what is awaited; the skin mixin asks for each player's composed skin first. */
    private String frame(String name, String awaited) {
        String line = "";
        // The loop stops at the first frame whose line contains the awaited text, or after 100
        // frames. If the player's line never appears it returns "", so the caller's assertion
        // fails and shows the empty line.
        for (int frame = 0; frame < 100 && !line.contains(awaited); frame++) {
            for (Player each : Minecraft.getInstance().level.players()) {
                AbstractClientPlayer player = (AbstractClientPlayer) each;
                // Every frame asks the compositor for each player's skin, built from the
                // appearance resolveAppearance gives and the player's own skin texture. This
                // queues the composed skin before the render.
                TextureCompositor.getOrSchedule(player.getUUID(), ClientCustomizationEvents.resolveAppearance(player),
                        player.getSkin().texture());
            }
            // Only the line that begins with the player's name and ": " is kept from the output of
            // "tick" and "render".
            line = console.run("tick", "render").lines().filter(text -> text.startsWith(name + ": ")).findFirst().orElse("");
        }
        return line;
    }

    @Test
    void loadsTheClientConfigTheLayersOfBothPlayerRenderersAndListsEveryMixin() throws Exception {
        assertTrue(console.loadOutput.contains("Config registered: CLIENT"), console.loadOutput);
        for (String skin : List.of("WIDE", "SLIM")) {
            assertTrue(console.loadOutput.contains("Layers on the " + skin
                    + " player renderer: ChestBumpLayer, HairExtensionLayer, CosmeticEquipmentLayer"), console.loadOutput);
        }
        JsonObject config;
        try (InputStreamReader reader = new InputStreamReader(
                getClass().getResourceAsStream("/better_character.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Set<String> listed = new TreeSet<>();
        // The names in the "mixins" and "client" arrays are gathered into one sorted set.
        for (String side : List.of("mixins", "client")) config.getAsJsonArray(side).forEach(name -> listed.add(name.getAsString()));
        Set<String> classes = new TreeSet<>();
        // Path.of on this URI works only when the compiled classes sit in a directory on disk.
        // Names containing "$" are inner classes and are not listed themselves.
        try (Stream<Path> files = Files.list(Path.of(getClass().getResource("/org/quaroro/kiura/better_character/mixin").toURI()))) {
            files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".class") && !name.contains("$"))
                    .forEach(name -> classes.add(name.replace(".class", "")));
        }
        // Both sets are sorted and compared as sets, so order does not matter. A mixin class
        // missing from the config fails, and so does a listed name with no class.
        assertEquals(classes, listed);
    }

    @Test
    void layersDrawOnlyForAnAppearanceThatAsksAndTheHeightIsUndoneAfter() {
        submitChestHairAndNoLegs();

        String dev = frame("Dev", "layers drawn: ChestBumpLayer, HairExtensionLayer;");
        // The 0.90 scale comes from the 0.9 height. The 0.75 drop comes from hiding both legs, the
        // same value the rules test reads from the height API.
        assertTrue(dev.endsWith("layers drawn: ChestBumpLayer, HairExtensionLayer; scale 0.90, drop 0.75; pose restored"), dev);
        assertTrue(dev.contains(", 12 parts;"), dev);
        String alex = frame("Alex", "layers drawn: none;");
        // Alex never changed his appearance, so nothing extra is drawn and no height or drop
        // applies.
        assertTrue(alex.endsWith("layers drawn: none; scale 1.00, drop 0.00; pose restored"), alex);

        // Better Character off: the clothes are drawn as cosmetic equipment; hidden legs no longer drop the body.
        CustomizationData equipment = console.example.player().getData(CustomizationAttachments.CUSTOMIZATION).copy();
        equipment.setBetterCharacterEnabled(false);
        equipment.setCosmeticEquipmentEnabled(true);
        submit(equipment);
        dev = frame("Dev", "layers drawn: CosmeticEquipmentLayer;");
        // The height still scales by 0.90, but with Better Character off the hidden legs no longer
        // drop the body.
        assertTrue(dev.endsWith("layers drawn: CosmeticEquipmentLayer; scale 0.90, drop 0.00; pose restored"), dev);
    }

    @Test
    void aliasRendersAPlayerWithAnotherOnesAppearanceUntilRemoved() {
        submitChestHairAndNoLegs();
        UUID alex = console.example.server().getPlayerList().getPlayerByName("Alex").getUUID();
        // Before the alias, Alex draws with his own appearance.
        assertTrue(frame("Alex", "layers drawn").contains("layers drawn: none;"));

        // Alex is now drawn with Dev's appearance, the first UUID mapped to the second.
        BetterCharacterClientApi.registerAppearanceAlias(alex, console.example.player().getUUID());
        String aliased = frame("Alex", "layers drawn: ChestBumpLayer, HairExtensionLayer;");
        assertTrue(aliased.contains("layers drawn: ChestBumpLayer, HairExtensionLayer;"), aliased);
        // The alias shows in resolveAppearance on the client's copy of Alex, not only in the drawn
        // layers.
        assertEquals(console.example.player().getData(CustomizationAttachments.CUSTOMIZATION).getHairId(),
                ClientCustomizationEvents.resolveAppearance(Minecraft.getInstance().level.getPlayerByUUID(alex)).getHairId());

        BetterCharacterClientApi.removeAppearanceAlias(alex);
        String own = frame("Alex", "layers drawn: none;");
        // Removing the alias brings back Alex's own appearance.
        assertTrue(own.contains("layers drawn: none;"), own);
    }
}
