/*
 * Drives the Forge 1.12.2 port's integrated client through ForgeLegacyExample's text console and
 * checks what it prints. Each test starts a fresh game in its own temporary folder and lets ten
 * ticks pass. It then types console lines through run, which returns only the output added since
 * its previous call by remembering how much of the shared buffer it has already read. The button,
 * active, click, drag and hex helpers all list the open screen again with the screen command and
 * find buttons there by id, so they must be called while the screen they target is open.
 * Assertions look for screen changes, packet lines Dev's client sent or received, render lines,
 * and profile files on disk.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiScreen;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.client.gui.ShareCodeCodec;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.legacy.ClientProfiles;

/** The Forge 1.12.2 port's client jobs, typed into its start's console as the integrated client. */
class ForgeLegacyClientTest {
    /**
     * JUnit gives each test a new empty folder here, and start hands it to the port as the game
     * folder, so profile files written by one test never reach another.
     */
    @TempDir
    Path game;
    /**
     * Collects everything the port prints and is never reset, so run keeps a read offset into it
     * instead of clearing it.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int read;
    /**
     * Output of the first ten ticks, kept apart because run would otherwise give those lines only
     * to whichever call came first; the CPM test checks the report sent during them.
     */
    private String started;

    @BeforeEach
    void start() {
        // start must come before any handle call; the stream is created with autoflush so printed
        // lines are in the buffer by the time run reads it.
        ForgeLegacyExample.start(new PrintStream(bytes, true, StandardCharsets.UTF_8), game.toFile());
        started = run("tick 10");
    }

    /** Runs the console lines and answers what they printed. */
    private String run(String... lines) {
        for (String line : lines)
            ForgeLegacyExample.handle(line);
        // The whole buffer is decoded again on every call and everything past read is new; for
        // example, with 120 characters already read and 40 more printed, fresh is the last 40 and
        // read becomes 160.
        String all = bytes.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    /** Where the open screen's button with this id is: x, y, width, height. */
    private int[] button(int id) {
        // Each listed button reads ' #id "label" x y width height ', where x and y may be
        // negative. The space after the id keeps id 2 from matching #20 or #8021, and a space is
        // appended to the output so a button listed last still matches the trailing space.
        Matcher found = Pattern.compile(" #" + id + " \"[^\"]*\" (-?\\d+) (-?\\d+) (\\d+) (\\d+) ").matcher(run("screen") + " ");
        // Fails with the missing id rather than returning a position for a button that is not
        // there.
        assertTrue(found.find(), "no button " + id);
        return new int[]{Integer.parseInt(found.group(1)), Integer.parseInt(found.group(2)),
                Integer.parseInt(found.group(3)), Integer.parseInt(found.group(4))};
    }

    /** Whether the open screen's button with this id is active. */
    private boolean active(int id) {
        // Uses the same listing pattern as button, but the height must be followed by the word
        // active, so an inactive button makes find return false.
        return Pattern.compile(" #" + id + " \"[^\"]*\" -?\\d+ -?\\d+ \\d+ \\d+ active").matcher(run("screen")).find();
    }

    /** Clicks the middle of each button, by id, on the open screen. */
    private String click(int... ids) {
        StringBuilder out = new StringBuilder();
        // Each id is looked up again after the previous click, so a click that opens another
        // screen moves the next lookup onto that screen; click(66, 77, 61) finds 77 on whatever 66
        // opened.
        for (int id : ids) {
            int[] at = button(id);
            // The middle uses integer halves that round down: a button at x 100 with width 41 is
            // clicked at x 120.
            out.append(run("click " + (at[0] + at[2] / 2) + " " + (at[1] + at[3] / 2)));
        }
        return out.toString();
    }

    /** The last packet Dev's client sent with this action. */
    private static String sent(String out, int action) {
        // lastIndexOf picks the newest packet when several were sent, and the space after the
        // action keeps action 1 from matching 10.
        int at = out.lastIndexOf("[packet from Dev] " + action + " ");
        assertTrue(at >= 0, out);
        // Relies on the packet line ending in a newline; without one, indexOf gives -1 and
        // substring throws.
        return out.substring(at, out.indexOf('\n', at));
    }

    /** The profile files under the game folder, by name. */
    private long profiles(String name) throws Exception {
        // Files.walk descends every subfolder, so the file is counted wherever it sits under
        // profiles, and it throws if the folder does not exist yet. The stream is closed by
        // try-with-resources because walk keeps directories open.
        try (Stream<Path> files = Files.walk(game.resolve("config/better_character/profiles"))) {
            return files.filter(file -> file.getFileName().toString().equals(name)).count();
        }
    }

    /** Presses the left button at the button's x offset and middle, drags to the other offset, releases. */
    private String drag(int id, int from, int to) {
        // from and to are offsets from the button's left edge, so 1 and width - 1 sweep the whole
        // width; the pointer moves to the start before the press so the press lands on the button.
        int[] at = button(id);
        int y = at[1] + at[3] / 2;
        return run("drag " + (at[0] + from) + " " + y, "press -100", "drag " + (at[0] + to) + " " + y, "release -100");
    }

    /** Types a colour into the picker's hex field (left of Apply, from the grid's left edge) and presses Enter. */
    private String hex(String color) {
        int[] apply = button(81);
        // The field is clicked 10 pixels right of button 50's left edge and 9 pixels below button
        // 81's top.
        run("click " + (button(50)[0] + 10) + " " + (apply[1] + 9));
        for (int i = 0; i < 7; i++)
            run("key 14");
        // Only the output of the typing and the final key is returned, so callers see what that
        // key caused.
        return run("type " + color, "key 28");
    }

    /** Z opens the editor, which takes input once it has shown for a moment. */
    private String openEditor() {
        // One tick with the key held lets the port see it down before the release, and the five
        // further ticks cover the editor's delay before it takes clicks.
        return run("press 44", "tick", "release 44", "tick 5");
    }

    @Test
    void mainMenuButtonOpensTheEditorAndTheRevealFadesBackToTheMenu() {
        // quit leaves the world for the main menu, where the port places its own button 8021 next
        // to button 2.
        String out = run("quit");
        assertTrue(out.contains("[screen] GuiMainMenu"), out);
        int[] multiplayer = button(2);
        int[] shortcut = button(8021);
        // The shortcut sits at Multiplayer's right edge plus a 4 pixel gap; a Multiplayer button
        // at x 100 with width 200 puts it at x 304, on the same row.
        assertEquals(multiplayer[0] + multiplayer[2] + 4, shortcut[0], "beside Multiplayer");
        assertEquals(multiplayer[1], shortcut[1]);
        out = click(8021);
        assertTrue(out.contains("[screen] EditorScreen"), out);
        // After key 1 the editor hands over to LegacyRevealScreen, which must return to
        // GuiMainMenu within the 20 ticks.
        out = run("tick 5", "key 1", "tick 20", "screen");
        assertTrue(out.contains("[screen] LegacyRevealScreen\n[screen] GuiMainMenu"), out);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is exactly
        // how many times '#8021 ' is listed; going back to the menu must not add a second
        // shortcut.
        assertEquals(1, out.split("#8021 ", -1).length - 1, "the shortcut is added once");
    }

    @Test
    void inTheWorldZOpensTheEditorAndGTheWheelAndTheEditorWinsWhenBothFire() {
        // The press names the key binding and the release uses code 44, the same key openEditor
        // presses.
        String out = run("press key.better_character.open_customization", "tick", "release 44", "tick 5", "key 1", "tick 20");
        // The output must end with the return to no screen after the reveal.
        assertTrue(out.contains("[screen] EditorScreen") && out.endsWith("[screen] none\n"), out);
        out = run("press 34", "tick", "release 34", "tick");
        assertTrue(out.contains("[screen] WheelScreen\n[screen] none"), out);
        // With both keys pressed in the same tick, only the editor may open and the wheel screen
        // must never appear.
        out = run("press 34", "press 44", "tick", "release 34", "release 44");
        assertTrue(out.contains("[screen] EditorScreen") && !out.contains("WheelScreen"), out);
    }

    @Test
    void editorTabsAndEditsAreUploadedOnConfirmAndTheUploadSettles() throws Exception {
        openEditor();
        click(66, 77, 61);
        int[] height = button(64);
        // Dragging from 1 to width - 1 takes the height slider to its top value, shown as 1.125.
        drag(64, 1, height[2] - 1);
        assertTrue(run("screen").contains("\"Height: 1.125\""));
        // A click with the trailing 1 brings the height back to 1.000, as the next assertion
        // checks.
        run("click " + (height[0] + 5) + " " + (height[1] + 5) + " 1");
        assertTrue(run("screen").contains("\"Height: 1.000\""));
        // The upload later expects heightScale:1.005f, so this single scroll of 120 moves 1.000 up
        // to 1.005.
        run("scroll " + (height[0] + 5) + " " + (height[1] + 5) + " 120");
        // Button 65 is dragged from its right end back to its left edge.
        drag(65, button(65)[2] - 1, 0);
        int[] chest = button(68);
        run("scroll " + (chest[0] + 5) + " " + (chest[1] + 5) + " -120");
        click(86, 202);
        hex("123456");
        click(11, 92, 101, 201);
        click(12, 100);
        int[] eyebrow = button(84);
        // quarter is a fourth of the slider's width less one; a width of 101 gives 25. Clicking at
        // three quarters reads +10, and the later click at one quarter gives the -10 the upload
        // carries.
        int quarter = (eyebrow[2] - 1) / 4;
        run("click " + (eyebrow[0] + 3 * quarter) + " " + (eyebrow[1] + 5));
        assertTrue(run("screen").contains("\"Eyebrow height: +10\""));
        run("click " + (eyebrow[0] + 3 * quarter) + " " + (eyebrow[1] + 5) + " 1");
        assertTrue(run("screen").contains("\"Eyebrow height: +0\""));
        run("click " + (eyebrow[0] + quarter) + " " + (eyebrow[1] + 5));
        click(13, 101);
        int[] swatch = button(200);
        run("click " + swatch[0] + " " + (swatch[1] + 40));
        click(14, 101, 15, 102, 93);
        hex("00FF00");
        click(91, 103, 92, 101, 93);
        hex("0000FF");
        click(16, 100);
        hex("FF0000");
        click(17, 101, 53, 62, 54, 302, 53);
        String settings = run("screen");
        // The settings screen must show both toggles off before button 53 closes it again.
        assertTrue(settings.contains("\"Better Character: off\"") && settings.contains("\"Music: off\""), settings);
        click(53);
        click(51);
        // Right after the confirm and before any tick, exactly one pending upload file exists.
        assertEquals(1, profiles("pending_upload.nbt"), "kept until the server acknowledges it");
        // Twenty ticks let the client send packet 0 and the server answer with packet 1.
        String out = run("tick 20");
        String upload = sent(out, 0);
        // Each field is matched as text inside the printed NBT, and colours are printed in
        // decimal: the 123456 typed earlier appears as bodyColor:1193046, 00FF00 as 65280, 0000FF
        // as 255 and FF0000 as 16711680.
        for (String field : new String[]{"genderFemale:1b", "femaleBodyShape:\"broad\"", "slimModel:0b", "heightScale:1.005f",
                "femaleCurves:-100", "femaleChestSize:48", "hiddenLimbs:2", "bodyColor:1193046", "hairId:\"long_01\"",
                "hairColor:9132587", "facialHairIds:\"eyebrows_01\"", "eyebrowOffsetY:-10", "eyesId:\"eyes_01\"",
                "eyeColor:16777215", "facesId:\"face_style_01\"", "shirtId:\"top_01\"", "topTint:65280",
                "pantsId:\"bottom_02\"", "outerwearTints:{hood_01:255}", "accessoryTints:{necklace_01:16711680}",
                "markIds:\"freckles_01\"", "betterCharacterEnabled:0b", "backgroundStyle:\"espaco\""})
            assertTrue(upload.contains(field), field + " in " + upload);
        // Once packet 1 carries the ack, the pending file is gone and appearance.nbt holds the
        // saved look.
        assertTrue(out.contains("[packet to Dev] 1 ") && out.contains("ack:1b"), out);
        assertEquals(0, profiles("pending_upload.nbt"), "the acknowledged upload settles");
        assertEquals(1, profiles("appearance.nbt"));
    }

    @Test
    void randomizeResetAndShareCodesOnTheCharacterTab() {
        openEditor();
        click(18, 40, 82);
        // The code read back through GuiScreen.func_146277_j after button 82 is decoded and
        // compared with a default CustomizationData.
        CustomizationData random = ShareCodeCodec.decode(GuiScreen.func_146277_j());
        assertFalse(random.hasSameAppearance(new CustomizationData()), "randomized");
        click(41);
        assertTrue(run("screen").contains(" #400 "), "the reset asks first");
        click(400, 82);
        assertTrue(ShareCodeCodec.decode(GuiScreen.func_146277_j()).hasSameAppearance(new CustomizationData()), "reset");
        // The random code is handed back through GuiScreen.func_146275_d, so button 83 loads it
        // and button 51 uploads it.
        GuiScreen.func_146275_d(ShareCodeCodec.encode(random));
        click(83, 51);
        String upload = sent(run("tick 3"), 0);
        // The comma after bodyColor keeps a shorter number from matching as a prefix of a longer
        // one.
        assertTrue(upload.contains("hairId:\"" + random.getHairId() + "\"")
                && upload.contains("bodyColor:" + random.getBodyColor() + ","), upload);
        GuiScreen.func_146275_d("not a code");
        run("tick 20");
        openEditor();
        click(18, 83);
        // An unreadable code changes nothing, and the refusal is drawn as text on the next render.
        assertTrue(run("render").contains("[render] text Código de aparência inválido."), "the bad code is refused");
    }

    @Test
    void cancelAsksBeforeDroppingChangesAndOfflineTheEditorSavesToTheProfile() throws Exception {
        openEditor();
        click(66, 50);
        click(402);
        run("key 1");
        // With a change pending, key 1 brings up a question; answering 401 closes the editor
        // without sending packet 0.
        String out = click(401) + run("tick 20");
        assertTrue(out.contains("[screen] none") && !out.contains("[packet from Dev] 0 "), out);
        openEditor();
        click(66);
        run("key 1");
        // Answering 400 instead keeps the edit, so the next packet 0 carries genderFemale:1b.
        out = click(400) + run("tick 3");
        assertTrue(sent(out, 0).contains("genderFemale:1b"), out);

        run("tick 20", "quit");
        click(8021);
        run("tick 5");
        // From the main menu there is no server, so confirming writes the edit to the profile that
        // ClientProfiles.load reads instead of sending a packet.
        click(60, 75, 51);
        out = run("tick 20");
        assertFalse(out.contains("[packet from Dev]"), out);
        assertTrue(out.contains("[screen] GuiMainMenu"), out);
        CustomizationData saved = ClientProfiles.load();
        assertTrue(!saved.isGenderFemale() && saved.getBodyShape() == BodyShape.SLENDER, "saved to the account's profile");
    }

    @Test
    void shiftHoldingAnOwnedPieceForFiveSecondsWithdrawsItsVoucher() {
        run("/bettercharacter give Dev tops top_01", "use", "/bettercharacter lock on");
        openEditor();
        click(15);
        int[] piece = button(102);
        // Shift is held while the left button holds the piece for 106 ticks, past five seconds at
        // 20 ticks per second; the client must send phase 0 to start and phase 1 to commit, and
        // inv then shows the returned voucher.
        String out = run("press 42", "drag " + (piece[0] + 5) + " " + (piece[1] + 5), "press -100", "tick 106", "release -100",
                "release 42", "tick", "inv");
        assertTrue(out.contains("[packet from Dev] 3 {key:\"tops/top_01\",phase:0}")
                && out.contains("[packet from Dev] 3 {key:\"tops/top_01\",phase:1}"), out);
        assertTrue(out.contains(": 1 x better_character:unlock_tops_top_01"), out);
    }

    @Test
    void slotsSaveAskBeforeReplacingLoadIntoTheEditorAndGoBack() {
        openEditor();
        click(66, 18, 52);
        // The slots screen needs up to 20 ticks to appear after button 52.
        assertTrue(run("tick 20").contains("[screen] SlotsScreen"));
        assertFalse(active(10), "nothing to load yet");
        click(20);
        assertTrue(active(10), "saved into the first slot");
        click(1);
        assertTrue(run("tick 20").contains("[screen] EditorScreen"));
        click(10, 60, 18, 52);
        run("tick 20");
        click(20);
        // Saving again into slot 20 once it holds a preset raises question 40 first; 41 declines,
        // and the question closes.
        assertTrue(run("screen").contains(" #40 "), "an occupied slot asks first");
        click(41);
        assertFalse(run("screen").contains(" #40 "));
        // This time 40 accepts the replacement, and 1 goes back to the editor.
        click(20, 40, 1);
        run("tick 20");
        click(10, 66, 18, 52);
        run("tick 20");
        click(10);
        assertTrue(run("tick 20").contains("[screen] EditorScreen"));
        click(51);
        // Loading the replaced slot and confirming must upload its male preset.
        assertTrue(sent(run("tick 3"), 0).contains("genderFemale:0b"), "the replaced preset was loaded");
    }

    @Test
    void theWheelUploadsTheSlotPickedByMouseOrNumberAndEscapeCancels() {
        CustomizationData female = new CustomizationData();
        female.setGenderFemale(true);
        // ClientProfiles.slot writes both presets before the wheel opens, in slots 0 and 2.
        ClientProfiles.slot(0, "Her", female);
        CustomizationData blue = new CustomizationData();
        blue.setBodyColor(0x0000FF);
        ClientProfiles.slot(2, "Blue", blue);
        // The pointer is placed at 400 150 before G opens the wheel, and releasing G uploads the
        // slot under it, which here is the female preset in slot 0.
        String out = run("tick 6", "drag 400 150", "press 34", "tick 2", "release 34", "tick 3");
        assertTrue(out.contains("[screen] WheelScreen") && out.contains("[screen] none"), out);
        assertTrue(sent(out, 0).contains("genderFemale:1b") && out.contains("ack:1b"), out);
        // key 4 chooses the Blue preset, whose 0x0000FF prints as bodyColor:255.
        out = run("tick 6", "press 34", "tick", "key 4", "release 34", "tick 3");
        assertTrue(sent(out, 0).contains("bodyColor:255,"), out);
        // key 1 closes the open wheel without any upload.
        out = run("tick 6", "press 34", "tick", "key 1", "release 34", "tick 3");
        assertTrue(out.contains("[screen] WheelScreen\n[screen] none") && !out.contains("[packet from Dev] 0 "), out);
    }

    @Test
    void theCpmModeIsReportedWhenReadyAndAgainWhileTheServerDiffersAndStartsOverAfterDisconnecting() {
        // The first ten ticks already carried Dev's report that the CPM mode is off.
        assertTrue(started.contains("[packet from Dev] 4 {cpm:0b}"), started);
        // After the server announces cpm true, the client keeps reporting 0b while the two differ,
        // until the server sends cpm:0b back.
        String out = run("tick 12", "send 4 {cpm:true}", "tick 45");
        int answer = out.indexOf("[packet to Dev] 4 {cpm:1b,");
        assertTrue(answer >= 0 && out.indexOf("[packet from Dev] 4 {cpm:0b}", answer) > answer
                && out.contains("[packet to Dev] 4 {cpm:0b,"), out);
        // Once both sides agree, no further report goes out in 45 ticks.
        assertFalse(run("tick 45").contains("[packet from Dev] 4 "), "settled");
        out = run("quit", "play", "tick 12");
        // After leaving and playing again, the report starts over and the appearance is uploaded
        // again.
        assertTrue(out.contains("[packet from Dev] 4 {cpm:0b}") && out.contains("[packet from Dev] 0 "), out);
    }

    @Test
    void thePortDrawsPlayersWithTheComposedSkinLeavingOutHiddenArmsAndTheirItemsAndDrawsPreviewsAndThumbnails() {
        // With hiddenLimbs 2 the right arm and sleeve drop out of Dev's part list and no item is
        // drawn; with 1 the held item is drawn in both third and first person.
        String hideRight = "send 0 {epoch:0L,appearance:{dataVersion:28,hiddenLimbs:2}}";
        // Alex joins so that a second player's model is drawn in the same frame.
        String out = run("/bettercharacter give Dev tops top_01", "join Alex", hideRight, "tick 20", "render");
        Matcher dev = Pattern.compile("\\[render] model NativeFemaleLegacyModel for Dev with minecraft:dynamic/bc112_skin_\\d+: (.*)")
                .matcher(out);
        assertTrue(dev.find() && dev.group(1).contains("left arm, right leg") && !dev.group(1).contains("right arm")
                && !dev.group(1).contains("right sleeve"), out);
        assertTrue(out.contains("[render] model NativeFemaleLegacyModel for Alex with minecraft:dynamic/bc112_skin_"), out);
        assertFalse(out.contains("[render] item "), "no item on a hidden arm, in the world or in first person");
        out = run("send 0 {epoch:0L,appearance:{dataVersion:28,hiddenLimbs:1}}", "tick 20", "render");
        assertTrue(out.contains("[render] item better_character:unlock_tops_top_01 THIRD_PERSON_RIGHT_HAND of Dev")
                && out.contains("[render] item better_character:unlock_tops_top_01 FIRST_PERSON_RIGHT_HAND of Dev"), out);
        // After select 1, the first-person view draws the right arm and sleeve from the composed
        // skin.
        out = run("select 1", "tick", "render");
        assertTrue(Pattern.compile("\\[render] right arm in first person for Dev by Player with minecraft:dynamic/bc112_skin_\\d+: "
                + "arm, sleeve").matcher(out).find(), out);

        openEditor();
        out = run("tick 5", "render");
        // In the editor, the preview is an armor stand drawn with IdleModel and the composed skin.
        assertTrue(out.contains("[render] model IdleModel for Armor Stand with minecraft:dynamic/bc112_skin_"), out);
        click(11);
        int[] cell = button(101);
        out = run("render");
        // The thumbnail is drawn 3 pixels in from button 101's corner; a cell at 50,60 draws it at
        // 53,63.
        assertTrue(out.contains("[render] image minecraft:dynamic/bc112_thumbnail_1 at " + (cell[0] + 3) + "," + (cell[1] + 3)), out);
    }
}
