/*
 * Tests how hidden limbs and body shape reach the vanilla player model parts. Models are baked
 * from the vanilla player layer and drawn into a recording buffer. The number of vertices drawn
 * with the Steve skin shows which parts were drawn. LimbVisibility and NativeFemaleRendering both
 * hand out scopes used in try-with-resources. The tests check that the model is hidden or reshaped
 * only while a scope is open and is back to normal after it closes.
 */
package org.quaroro.kiura.better_character.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import example.NeoForgeConsole;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.customization.BodyLimb;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class PlayerPartRenderingTest {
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

    /**
     * One render type is used for both drawing and counting. drawnVertices looks vertices up under
     * this key, so a part drawn under another type would not be counted.
     */
    private static final RenderType SKIN = RenderType.entityCutoutNoCull(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    private static PlayerModel<LivingEntity> model() {
        return new PlayerModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
    }

    /**
     * Draws the whole model into a new buffer source at full brightness 0xF000F0, with overlay 0
     * and colour -1. Returns how many vertices the buffer recorded for SKIN.
     */
    private static int drawnVertices(PlayerModel<?> model) {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        model.renderToBuffer(new PoseStack(), buffers.getBuffer(SKIN), 0xF000F0, 0, -1);
        return buffers.drawn().get(SKIN).size();
    }

    @Test
    void hiddenLimbsAreNotDrawnNorTheirItemsAndArmour() {
        CustomizationData data = new CustomizationData();
        data.setLimbHidden(BodyLimb.LEFT_ARM, true);
        PlayerModel<LivingEntity> player = model();
        int whole = drawnVertices(player);

        // Hiding lasts only while the scope is open. Each of the two boxes has six faces of four
        // vertices, so 2 × 6 × 4 = 48 vertices go missing.
        try (LimbVisibility.Scope ignored = LimbVisibility.hide(player, data)) {
            // The arm and its sleeve: two boxes of six faces.
            assertEquals(whole - 48, drawnVertices(player));
        }
        // Closing the scope makes the arm drawn again.
        assertEquals(whole, drawnVertices(player));

        assertTrue(LimbVisibility.hiddenArm(data, HumanoidArm.LEFT));
        assertFalse(LimbVisibility.hiddenArm(data, HumanoidArm.RIGHT));
        // The player model is used through its HumanoidModel type, the way armour models are. This
        // shows that mask and apply set part visibility without needing the player-only layers.
        HumanoidModel<LivingEntity> armour = model();
        LimbVisibility.apply(armour, LimbVisibility.mask(data, false));
        assertFalse(armour.leftArm.visible);
        assertTrue(armour.rightArm.visible);

        // With Better Character off only a CPM model keeps the limb hidden.
        data.setBetterCharacterEnabled(false);
        // Once Better Character is disabled for the data, the extra flag alone decides the result.
        assertFalse(LimbVisibility.hiddenArm(data, HumanoidArm.LEFT, false));
        assertTrue(LimbVisibility.hiddenArm(data, HumanoidArm.LEFT, true));
    }

    @Test
    void scopeReshapesVanillaPartsAndSkipsHiddenOnesAsTheModelPartMixinCallsIt() {
        CustomizationData data = new CustomizationData();
        data.setMaleBodyShape(BodyShape.BROAD);
        data.setLimbHidden(BodyLimb.RIGHT_LEG, true);
        PlayerModel<LivingEntity> player = model();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

        try (NativeFemaleRendering.Scope ignored = NativeFemaleRendering.open(player, data, null, false)) {
            // Inside the scope, a BROAD male body scales the head by 1.02 and the body by 1.06
            // along x, read from the matrix's first entry.
            assertEquals(1.02F, shaped(player.head).m00(), 1.0E-6F);
            assertEquals(1.06F, shaped(player.body).m00(), 1.0E-6F);
            // render returns true for the hidden right leg and false for the visible left leg. The
            // final check shows that neither call drew a vertex itself.
            assertTrue(NativeFemaleRendering.render(player.rightLeg, Map.of(), new PoseStack(),
                    buffers.getBuffer(SKIN), 0xF000F0, 0, 1, 1, 1, 1));
            assertFalse(NativeFemaleRendering.render(player.leftLeg, Map.of(), new PoseStack(),
                    buffers.getBuffer(SKIN), 0xF000F0, 0, 1, 1, 1, 1));
        }
        // Once the scope closes, the body is no longer reshaped and its pose stays the identity.
        assertEquals(new Matrix4f(), shaped(player.body));

        // Without the bundled female mesh a female body stays on the vanilla parts.
        data.setGenderFemale(true);
        try (NativeFemaleRendering.Scope ignored = NativeFemaleRendering.open(player, data, null, false)) {
            // With female set but no bundled female mesh, usesNative is false and render declines
            // the body as well.
            assertFalse(NativeFemaleRendering.usesNative(player, data));
            assertFalse(NativeFemaleRendering.render(player.body, Map.of(), new PoseStack(),
                    buffers.getBuffer(SKIN), 0xF000F0, 0, 1, 1, 1, 1));
        }
        assertTrue(buffers.drawn().get(SKIN).isEmpty());
    }

    private static Matrix4f shaped(ModelPart part) {
        PoseStack stack = new PoseStack();
        NativeFemaleRendering.shapeVanillaPart(part, stack);
        return stack.last().pose();
    }
}
