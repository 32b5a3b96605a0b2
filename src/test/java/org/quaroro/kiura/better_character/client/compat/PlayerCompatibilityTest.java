/*
 * Checks that, with none of the compatibility mods loaded, each hook tried here falls back to
 * plain vanilla behaviour. Each test starts a fresh example in its own temporary game directory
 * and stops it afterwards. The test joins a player named Alex, finds the matching client player,
 * and bakes a fresh player model to pass to the hooks.
 */
package org.quaroro.kiura.better_character.client.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.vertex.PoseStack;

import example.NeoForgeConsole;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.compat.MorphCompatibility;
import org.quaroro.kiura.better_character.model.BendPose;

class PlayerCompatibilityTest {
    @TempDir
    Path gameDirectory;
    NeoForgeConsole console;

    @BeforeEach
    void start() {
        console = new NeoForgeConsole(gameDirectory);
    }

    @AfterEach
    void stop() {
        console.example.stop();
    }

    @Test
    void absentCompatModsLeaveThePlainPath() {
        console.run("join Alex");
        Minecraft minecraft = Minecraft.getInstance();
        // The client player is looked up by the UUID of the server player with the same name, so
        // the join has to be visible on both sides by this point.
        AbstractClientPlayer player = (AbstractClientPlayer) minecraft.level.getPlayerByUUID(
                console.example.server().getPlayerList().getPlayerByName("Alex").getUUID());
        PlayerModel<AbstractClientPlayer> model = new PlayerModel<>(
                minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        PoseStack stack = new PoseStack();

        assertFalse(CpmCosmeticCompatibility.isActive(model));
        assertFalse(CpmCosmeticCompatibility.isPlayerModelActive(player));
        assertFalse(CpmCosmeticCompatibility.isLocalModelActive());
        assertSame(BendPose.NONE, PlayerAnimatorCompatibility.capture(player));
        // These calls return nothing, so the test only requires that they run without throwing.
        PlayerAnimatorCompatibility.initializeGarment(model);
        PlayerAnimatorCompatibility.applyGarment(model, BendPose.NONE);
        PlayerAnimatorCompatibility.mixedBodyLayer(new Object());
        PlayerAnimatorCompatibility.upperTransform(stack, BendPose.NONE);
        // The pose stack still holds the identity matrix, so upperTransform added no transform.
        assertEquals(new Matrix4f(), stack.last().pose());
        assertFalse(RealCameraCompatibility.isBindingPass());
        assertFalse(MorphCompatibility.isMorphed(player));
        // With no appearance mod present, the source of a player's appearance is that player's own
        // UUID.
        assertEquals(player.getUUID(), PlayerAppearanceCompatibility.resolveSource(player));
    }
}
