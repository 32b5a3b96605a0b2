/*
 * Tests single rules directly on a fresh console for each test. These cover the per-player
 * throttles on appearance and height changes, and how height scales the hitbox and render drop.
 * They also cover how the client keeps a pending upload beside its confirmed copy on disk.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;
import org.quaroro.kiura.better_character.client.ClientCustomizationEvents;
import org.quaroro.kiura.better_character.client.PendingCustomizationStorage;
import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.network.NetworkHandler;

/** The rules the NeoForge jobs rest on, each where it can fail on its own. */
class NeoForgeRulesTest {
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
        console.example.stop();
    }

    @Test
    void changeThrottlesAcceptAgainWhenTheClockRunsBackwardsAndForgetOnLogout() {
        var level = dev.serverLevel();
        level.setGameTime(100);
        // At game time 100 both changes are accepted, since neither has been seen before.
        assertTrue(NetworkHandler.acceptAppearanceChange(dev));
        assertTrue(NetworkHandler.acceptHeightChange(dev), "height has its own throttle");
        level.setGameTime(105);
        // Five ticks later both are refused.
        assertFalse(NetworkHandler.acceptAppearanceChange(dev));
        assertFalse(NetworkHandler.acceptHeightChange(dev));
        // With the clock moved back to 50, both are accepted again.
        level.setGameTime(50);
        assertTrue(NetworkHandler.acceptAppearanceChange(dev));
        assertTrue(NetworkHandler.acceptHeightChange(dev));
        level.setGameTime(55);
        assertFalse(NetworkHandler.acceptHeightChange(dev));
        // Forgetting the player clears the throttle, so a change that was just refused at 55 is
        // accepted.
        NetworkHandler.forgetPlayer(dev.getUUID());
        assertTrue(NetworkHandler.acceptHeightChange(dev));
    }

    @Test
    void heightScalesTheHitboxUnlessCpmOrLyingDown() {
        CustomizationData data = dev.getData(CustomizationAttachments.CUSTOMIZATION);
        data.setHeightScale(1.1F);
        // Both legs are hidden, which halves the hitbox height.
        data.setHiddenLimbs(BodyLimb.LEFT_LEG.mask() | BodyLimb.RIGHT_LEG.mask());
        EntityDimensions standing = dev.getDefaultDimensions(Pose.STANDING);
        EntityDimensions scaled = BetterCharacterHeightApi.scaleDimensions(dev, Pose.STANDING, standing);
        assertEquals(standing.width(), scaled.width());
        // For example, 1.8 × 1.1 × 0.5 = 0.99. The width stays the same.
        assertEquals(1.8F * 1.1F * 0.5F, scaled.height(), 1e-5);
        assertEquals(1.62F * 1.1F * 0.5F, scaled.eyeHeight(), 1e-5);
        assertEquals(0.75F, BetterCharacterHeightApi.getRenderDrop(dev));

        dev.setPose(Pose.SLEEPING);
        assertEquals(0.0F, BetterCharacterHeightApi.getRenderDrop(dev));
        // Lying down gives no drop, and the height is only scaled: 0.2 × 1.1 = 0.22, with no
        // halving for the hidden legs.
        assertEquals(0.2F * 1.1F, BetterCharacterHeightApi.scaleDimensions(dev, Pose.SLEEPING,
                dev.getDefaultDimensions(Pose.SLEEPING)).height(), 1e-5);

        // While this UUID is flagged for the body model mod, the scale reads 1.0. The flag is set
        // through a static call, so it is turned off again before the test ends.
        BodyModelCompatibility.setServer(dev.getUUID(), true);
        assertEquals(1.0F, BetterCharacterHeightApi.getScale(dev));
        BodyModelCompatibility.setServer(dev.getUUID(), false);
    }

    @Test
    void pendingUploadWinsOverTheConfirmedCopyAndACorruptFileIsSetAside() throws IOException {
        // The profile folder is named by the UUID with its dashes removed.
        Path profile = gameDirectory.resolve("config/better_character/profiles/"
                + dev.getUUID().toString().replace("-", ""));
        CustomizationData confirmed = new CustomizationData();
        confirmed.setHairId("long_01");
        assertTrue(ClientCustomizationEvents.submitAppearance(confirmed));
        // Submitting writes the pending upload first. The tick that brings the acknowledgement
        // removes it, and load then reads the confirmed copy.
        assertTrue(Files.exists(profile.resolve("pending_upload.nbt")));
        console.run("tick");
        assertFalse(Files.exists(profile.resolve("pending_upload.nbt")), "the acknowledgement settles it");
        assertEquals("long_01", PendingCustomizationStorage.load().getHairId());

        Files.writeString(profile.resolve("pending_upload.nbt"), "not a profile");
        // A pending file that cannot be read is renamed with a ".corrupt-" suffix, and load falls
        // back to the confirmed copy.
        assertEquals("long_01", PendingCustomizationStorage.load().getHairId(), "the confirmed copy is used");
        try (var files = Files.list(profile)) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("pending_upload.nbt.corrupt-")));
        }
        Files.delete(profile.resolve("appearance.nbt"));
        // With neither file usable, load answers null.
        assertNull(PendingCustomizationStorage.load());
        assertFalse(PendingCustomizationStorage.trySavePending(null), "a failed save answers false");
    }
}
