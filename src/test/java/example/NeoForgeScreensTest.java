package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.client.CharacterPresetStorage;
import org.quaroro.kiura.better_character.client.ClientPreferenceStorage;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.client.ScreenTransition;
import org.quaroro.kiura.better_character.client.gui.CustomizationScreen;
import org.quaroro.kiura.better_character.client.gui.ShareCodeCodec;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/**
 * The title-screen button, the editor, the preset gallery and the preset wheel, driven through the
 * NeoForge start's screen verbs; then the rules they rest on.
 */
class NeoForgeScreensTest {
    @TempDir
    Path gameDirectory;
    ScreenConsole screen;

    @BeforeEach
    void start() {
        screen = new ScreenConsole(gameDirectory);
    }

    @AfterEach
    void stop() {
        if (screen.console.example.minecraft().player != null) screen.console.example.stop();
    }

    private CustomizationData onServer() {
        return screen.console.example.player().getData(CustomizationAttachments.CUSTOMIZATION);
    }

    /** Confirm sends the draft; after a tick the server has it and its acknowledgement gave the client its copy. */
    private CustomizationData confirmed() {
        screen.click("Confirm");
        screen.tickUntil("[screen] none: back to the game");
        CustomizationData client = screen.console.example.minecraft().player.getData(CustomizationAttachments.CUSTOMIZATION);
        assertEquals(onServer().serializeNBT(), client.serializeNBT());
        return onServer();
    }

    @Test
    void titleScreenButtonSitsBesideMultiplayerAndFadesIntoTheEditor() {
        int[] multiplayer = screen.bounds("menu.multiplayer");
        int[] button = screen.bounds("Customize your character");
        assertEquals(multiplayer[0] + multiplayer[2] + 4, button[0]);
        assertEquals(multiplayer[1], button[1]);
        String clicked = screen.click("Customize your character");
        assertTrue(clicked.contains("[screen] FadeScreen"), clicked);
        assertTrue(screen.run("tick 10").contains("[screen] CustomizationScreen"));
    }

    @Test
    void bodyTabSetsGenderShapeArmsSlidersLimbsAndSkinColour() {
        screen.openEditor();
        screen.click("Female");
        screen.click("Broad");
        screen.click("Arms: Slim");
        screen.clickAt("Height: 1.000", 1.0, 0.5);
        screen.clickAt("Curves: 0%", 0.0, 0.5);
        screen.clickAt("Chest: 50%", 1.0, 0.5);
        screen.click("Left arm");
        screen.click("Skin tone 3");
        assertEquals("#E0B393", screen.value("hex"));
        screen.clickAt("", 0.0, 1.0);
        assertNotEquals("#E0B393", screen.value("hex"), "the picker sets the colour");
        screen.retype("hex", "#123456");
        screen.click("Apply");

        CustomizationData saved = confirmed();
        assertTrue(saved.isGenderFemale());
        assertEquals(BodyShape.BROAD, saved.getBodyShape());
        assertFalse(saved.isSlimModel());
        assertEquals(1.125F, saved.getHeightScale(), 1e-6);
        assertEquals(-100, saved.getFemaleCurves());
        assertEquals(100, saved.getFemaleChestSize());
        assertTrue(saved.isLimbHidden(BodyLimb.LEFT_ARM));
        assertEquals(0x123456, saved.getBodyColor());
    }

    @Test
    void hairFacialHairEyesAndFaceTabsSetTheirStylesAndColours() {
        screen.openEditor();
        screen.click("Hair");
        screen.click("Long");
        screen.click("Long 03");
        screen.retype("hex", "#AA5500");
        screen.click("Apply");
        screen.click("Facial Hair");
        screen.click("Beard 02");
        screen.clickAt("Eyebrow height: +0", 1.0, 0.5);
        screen.click("Eyes");
        screen.click("Eyes 05");
        screen.retype("hex", "#00FF00");
        screen.click("Apply");
        screen.click("Face");
        screen.click("Face Style 04");

        CustomizationData saved = confirmed();
        assertEquals("long_03", saved.getHairId());
        assertEquals(0xAA5500, saved.getHairColor());
        assertTrue(saved.getFacialHairIds().contains("beard_02"));
        assertEquals(20, saved.getEyebrowOffsetY());
        assertEquals("eyes_05", saved.getEyesId());
        assertEquals(0x00FF00, saved.getEyeColor());
        assertEquals("face_style_04", saved.getFacesId());
    }

    @Test
    void clothesAccessoriesAndMarksTabsDressAndTint() {
        screen.openEditor();
        screen.click("Clothes");
        screen.click("Top 03");
        screen.click("Colour");
        screen.retype("hex", "#FF0000");
        screen.click("Apply");
        screen.click("Bottoms");
        screen.click("Bottom 02");
        screen.click("Extras");
        screen.click("Cape 01");
        screen.click("Accessories");
        screen.click("Necklace 01");
        screen.retype("hex", "#0000FF");
        screen.click("Apply");
        screen.click("Marks");
        screen.click("Freckles 01");

        CustomizationData saved = confirmed();
        assertEquals("top_03", saved.getShirtId());
        assertEquals(0xFF0000, saved.getTopTint());
        assertEquals("bottom_02", saved.getPantsId());
        assertTrue(saved.getOuterwearIds().contains("cape_01"));
        assertTrue(saved.getAccessoryIds().contains("necklace_01"));
        assertEquals(0x0000FF, saved.getAccessoryTint("necklace_01"));
        assertTrue(saved.getMarkIds().contains("freckles_01"));
    }

    @Test
    void characterTabRandomizesResetsAfterAskingAndImportsShareCodes() {
        screen.openEditor();
        screen.click("Character");
        screen.click("Randomize");
        screen.click("Generate code");
        String random = screen.value("BC3");
        assertTrue(random.startsWith("BC3-"), random);
        screen.click("Body");
        assertNotEquals("#FFFFFF", screen.value("hex"));

        screen.click("Character");
        screen.click("Reset");
        assertTrue(screen.run("screen").contains("text: Reset character"));
        screen.click("Reset");
        screen.click("Body");
        assertEquals("#FFFFFF", screen.value("hex"), "reset brings back the default skin");

        screen.click("Character");
        screen.click("BC3");
        screen.run("type BC3-broken");
        screen.click("Import code");
        assertTrue(screen.run("screen").contains("text: Invalid code"));
        assertEquals("", screen.value("BC3"));
        screen.click("BC3");
        screen.run("type " + random);
        screen.click("Import code");
        screen.click("Generate code");
        assertEquals(random, screen.value("BC3"));
    }

    @Test
    void gearMenuSwitchesTheFeatureTheMusicAndTheFourThemesWithTheirMusic() {
        assertTrue(ClientPreferenceStorage.loadMusicEnabled(), "music is on until turned off");
        String opened = screen.openEditor();
        assertEquals(1, opened.split("\\[music] better_character:theme_planicie_", -1).length - 1, "a playing track is kept, frame after frame");
        for (String[] theme : new String[][] {{"Sky", "ceu"}, {"Flames", "chamas"}, {"Plains", "planicie"}, {"Space", "espaco"}}) {
            screen.click("Customize your character");
            String played = screen.click(theme[0]);
            assertTrue(played.contains("[music] better_character:theme_" + theme[1] + "_"), played);
        }
        screen.click("Customize your character");
        screen.click("Music: on");
        assertFalse(screen.run("tick 2").contains("[music]"), "the theme music stays off");
        screen.click("Better Character: on");
        assertEquals("Better Character: off", screen.widget("Better Character: off").group(1));

        CustomizationData saved = confirmed();
        assertEquals("espaco", saved.getBackgroundStyle());
        assertFalse(saved.isBetterCharacterEnabled());
        assertFalse(ClientPreferenceStorage.loadMusicEnabled());
    }

    @Test
    void escapeAsksBeforeDroppingChangesAndCancelLeavesWithoutSaving() {
        CompoundTag before = onServer().serializeNBT();
        screen.openEditor();
        screen.click("Female");
        screen.run("key 256");
        assertTrue(screen.run("screen").contains("text: Unsaved changes"));
        screen.click("Discard and exit");
        screen.tickUntil("[screen] none: back to the game");

        CustomizationScreen.openWithTransition();
        screen.tickUntil("[screen] CustomizationScreen");
        screen.click("Broad");
        screen.click("Cancel");
        screen.tickUntil("[screen] none: back to the game");
        assertEquals(before, onServer().serializeNBT());
    }

    @Test
    void confirmOutOfAWorldKeepsTheLookOnDisk() {
        screen.console.example.stop();
        screen.openEditor();
        screen.click("Female");
        screen.click("Confirm");
        assertTrue(PendingCustomizationStorage.load().isGenderFemale());
        screen.tickUntil("[screen] TitleScreen");
    }

    @Test
    void clothingLockedWhileTheEditorIsOpenTurnsDisabledWithItsTooltip() {
        screen.openEditor();
        screen.click("Clothes");
        assertEquals("active", screen.widget("Top 05").group(6));
        screen.run("/bettercharacter disable tops top_05");
        Matcher locked = screen.widget("Top 05");
        assertEquals("inactive", locked.group(6));
        assertTrue(locked.group(0).contains("tooltip=\"Top 05 / Locked: redeem a voucher to use it\""), locked.group(0));
    }

    @Test
    void aFemaleLookConfirmedInTheEditorIsDrawnWithItsChestByTheFrameThatEndsTheFade() throws InterruptedException {
        screen.openEditor();
        screen.click("Female");
        screen.click("Confirm");
        screen.tickUntil("[screen] FadeScreen");
        Thread.sleep(300);
        String frame = screen.run("render");
        assertTrue(frame.contains("FadeScreen: ") && frame.contains("[screen] none: back to the game"), frame);
        for (int tick = 0; tick < 100 && !frame.contains("layers drawn: ChestBumpLayer;"); tick++) frame = screen.run("tick", "render");
        assertTrue(frame.contains("Dev: SLIM model") && frame.contains("layers drawn: ChestBumpLayer;"), frame);
    }

    @Test
    void holdingRightClickOnAnOwnedPieceReturnsItAsAVoucher() {
        screen.run("/bettercharacter give Dev tops top_03", "use");
        screen.openEditor();
        screen.click("Clothes");
        int[] piece = screen.bounds("Top 03");
        screen.run("drag " + (piece[0] + piece[2] / 2) + " " + (piece[1] + piece[3] / 2), "press key.mouse.right");
        String held = screen.tickUntil("[action bar] Top 03 was returned as a voucher");
        screen.run("release key.mouse.right");
        assertTrue(screen.run("inv").contains("Voucher: Top 03"), held);
    }

    @Test
    void galleryStoresTheDraftAsksTwiceBeforeOverwritingCopiesCodesAndLoadsASlot() {
        screen.openEditor();
        screen.click("Female");
        screen.click("Character");
        assertTrue(screen.click("Presets").contains("[screen] PresetGalleryScreen"));
        screen.click("Name");
        screen.run("type Hero");
        screen.click("Save");
        assertTrue(screen.run("screen").contains("text: Preset saved"));
        CharacterPresetStorage.Preset stored = CharacterPresetStorage.load().get(0);
        assertEquals("Hero", stored.name());
        assertTrue(ShareCodeCodec.decode(stored.code()).isGenderFemale());

        screen.click("Save");
        assertTrue(screen.run("screen").contains("text: This slot is taken: press Save again to overwrite"));
        screen.click("Slot 2");
        screen.click("Hero");
        screen.click("Save");
        assertTrue(screen.run("screen").contains("text: This slot is taken"), "choosing a slot disarms the overwrite");
        screen.click("Save");
        assertTrue(screen.run("screen").contains("text: Preset saved"));
        screen.click("Copy code");
        assertEquals(CharacterPresetStorage.load().get(0).code(), screen.console.example.minecraft().keyboardHandler.getClipboard());
        assertTrue(screen.click("gui.back").contains("[screen] CustomizationScreen"));

        screen.click("Body");
        screen.click("Male");
        screen.click("Character");
        screen.click("Presets");
        screen.click("Hero");
        assertTrue(screen.click("Load").contains("[screen] CustomizationScreen"));
        assertTrue(confirmed().isGenderFemale());
    }

    @Test
    void presetWheelAppliesThePickedSlotThroughTheServerAndEscapeAppliesNothing() {
        CustomizationData look = new CustomizationData();
        look.setHairId("short_02");
        CharacterPresetStorage.save(0, "Curls", look);
        look.setHairId("long_02");
        CharacterPresetStorage.save(1, "Braids", look);
        screen.run("press key.better_character.preset_wheel", "release key.better_character.preset_wheel", "key 256");
        assertFalse(screen.run("tick").contains("PresetWheelScreen"), "a press the title screen took opens nothing later");
        assertTrue(screen.run("press key.better_character.preset_wheel", "tick").contains("[screen] PresetWheelScreen"));
        screen.run("key 256");
        assertEquals("none", onServer().getHairId(), "Esc applies nothing");

        screen.run("release key.better_character.preset_wheel", "press key.better_character.preset_wheel", "tick");
        // Slot 2 sits a sixth of a turn clockwise from the top of the wheel.
        screen.run("drag 386 142");
        String applied = screen.run("release key.better_character.preset_wheel");
        assertTrue(applied.contains("[action bar] Preset applied: Braids"), applied);
        assertTrue(applied.contains("[screen] none: back to the game"), applied);
        screen.run("tick");
        assertEquals("long_02", onServer().getHairId());

        screen.run("tick 10", "release key.better_character.preset_wheel", "press key.better_character.preset_wheel", "tick");
        assertTrue(screen.run("key 49").contains("[action bar] Preset applied: Curls"));
        screen.run("tick");
        assertEquals("short_02", onServer().getHairId());
    }

    @Test
    void presetSlotsAreAlwaysSixWithCleanedNamesAndABrokenCodeCountsAsEmpty() throws IOException {
        List<CharacterPresetStorage.Preset> presets = CharacterPresetStorage.load();
        assertEquals(6, presets.size());
        assertFalse(presets.get(5).hasAppearance());
        presets = CharacterPresetStorage.save(5, "  Night\u0007 Walker of the Northern Frozen Wastes ", new CustomizationData());
        assertEquals("Night Walker of the Northern Fro", presets.get(5).name());
        assertTrue(presets.get(5).hasAppearance());
        assertFalse(new CharacterPresetStorage.Preset("Broken", "BC3-broken").hasAppearance());

        Path file = gameDirectory.resolve("config/better_character/profiles/"
                + screen.console.example.player().getUUID().toString().replace("-", "") + "/character_presets.nbt");
        Files.delete(file);
        Files.createDirectories(file.resolve("in the way"));
        assertThrows(IllegalStateException.class, () -> CharacterPresetStorage.save(0, "Lost", new CustomizationData()));
    }

    @Test
    void transitionOpensTheScreenOnlyOnceThePrewarmIsDone() {
        CompletableFuture<Void> prewarm = new CompletableFuture<>();
        ScreenTransition.fadeOutThenOpenAsync(null, CustomizationScreen::new, () -> prewarm);
        assertFalse(screen.run("tick 10").contains("[screen] CustomizationScreen"));
        prewarm.complete(null);
        assertTrue(screen.run("tick").contains("[screen] CustomizationScreen"));
    }
}
