/*
 * Tests the editor preview renderer on both of its paths. With Better Character on, a draft is
 * drawn with its composed "preview" texture. Once its recoloured hair extension has been built
 * over client ticks, the draft is also drawn with that texture. With Better Character off, the
 * live player is drawn with its own skin. Each case records into a fresh GuiGraphics and checks
 * render types, vertex counts, and that the renderer leaves the pose stack and player state as
 * they were.
 */
package org.quaroro.kiura.better_character.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.NeoForgeConsole;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class PreviewRendererTest {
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

    private static GuiGraphics graphics() {
        return new GuiGraphics(new MultiBufferSource.BufferSource());
    }

    @Test
    void draftIsDrawnWithItsComposedSkinAndHairExtension() {
        CustomizationData draft = new CustomizationData();
        draft.setBodyColor(0x8050A0);
        draft.setHairId("medium_01");
        draft.setHairColor(0x33CC66);
        GuiGraphics graphics = graphics();

        PreviewRenderer.render(graphics, 60, 120, 40, 0, "preview", draft);

        Map<RenderType, List<MultiBufferSource.Vertex>> drawn = graphics.bufferSource().drawn();
        // Takes the first render type recorded, which the checks below expect to be the composed
        // skin.
        RenderType skin = drawn.keySet().iterator().next();
        assertEquals("text", skin.name());
        assertEquals(TextureCompositor.publishedTexture("preview"), skin.texture());
        // 12 boxes of 24 vertices each (six faces of four) give 288 vertices for the whole figure.
        assertEquals(12 * 24, drawn.get(skin).size());
        // The pose stack is back to the identity, so render pops every pose it pushes.
        assertEquals(new Matrix4f(), graphics.pose().last().pose());
        // The hair extension is recoloured over client ticks. On each tick the draft is drawn
        // again into a new frame, until a render type appears whose texture path holds the hair id
        // and the colour in lowercase hex.
        RenderType hair = ClientTicks.until(console, () -> {
            GuiGraphics frame = graphics();
            PreviewRenderer.render(frame, 60, 120, 40, 0, "preview", draft);
            return frame.bufferSource().drawn().keySet().stream()
                    .filter(type -> type.texture().getPath().startsWith("hair_extension_colored/medium_01_33cc66"))
                    .findFirst().orElse(null);
        });
        assertEquals("text", hair.name());

        GuiGraphics head = graphics();
        PreviewRenderer.renderHead(head, 0, 0, 20, 30, "preview", draft);
        // The head alone is 2 boxes of 24 vertices, 48 in all. It shares the skin render type and
        // is drawn with the same hair extension.
        assertEquals(2 * 24, head.bufferSource().drawn().get(skin).size());
        assertTrue(head.bufferSource().drawn().containsKey(hair));
    }

    @Test
    void livePlayerIsDrawnThroughItsRendererLitFlatAndLeftAsItWas() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        player.yBodyRot = 33.0F;
        CustomizationData vanilla = new CustomizationData();
        vanilla.setBetterCharacterEnabled(false);
        GuiGraphics graphics = graphics();
        // With Better Character off, the "live" owner goes through the player's own renderer
        // rather than a composed texture.
        PreviewRenderer.render(graphics, 60, 120, 40, 20, "live", vanilla);

        List<MultiBufferSource.Vertex> vertices = graphics.bufferSource().drawn()
                .get(RenderType.entityCutoutNoCull(player.getSkin().texture()));
        assertEquals(12 * 24, vertices.size());
        // Every vertex normal points along +z, which is the "lit flat" part of the test's name.
        assertTrue(vertices.stream().allMatch(vertex -> vertex.normal[2] == 1.0F));
        // The body rotation set before rendering is still 33 afterwards.
        assertEquals(33.0F, player.yBodyRot);
    }
}
