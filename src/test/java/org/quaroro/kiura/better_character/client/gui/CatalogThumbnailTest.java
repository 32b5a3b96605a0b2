/*
 * Tests the catalog thumbnail that tints hair art to the character's hair colour. It renders into
 * a GuiGraphics whose drawn() list records each draw as text, and takes the texture location from
 * the first recorded blit. It then checks that the tinted texture's pixels follow a colour change
 * and that the texture is gone once the thumbnail is closed. A style without tint art falls back
 * to the vanilla thumbnail.
 */
package org.quaroro.kiura.better_character.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import example.NeoForgeConsole;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class CatalogThumbnailTest {
    private static final ResourceLocation VANILLA = ResourceLocation.fromNamespaceAndPath("better_character",
            "textures/gui/catalog/hair/short_01.png");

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
    void thumbnailIsTintedToTheHairColourAndFollowsItsChange() {
        CustomizationData appearance = new CustomizationData();
        appearance.setHairColor(0xA03020);
        GuiGraphics graphics = new GuiGraphics(new MultiBufferSource.BufferSource());
        ResourceLocation tinted;
        try (CatalogThumbnail thumbnail = new CatalogThumbnail("hair", "short_01", appearance)) {
            thumbnail.render(graphics, VANILLA, 0, 0, 32, 32);
            // A recorded draw is space separated, with the texture location second. Only its path
            // is kept and is rebuilt in the better_character namespace so the texture can be
            // looked up.
            String[] blit = graphics.drawn().get(0).split(" ");
            tinted = ResourceLocation.fromNamespaceAndPath("better_character", blit[1].split(":")[1]);
            assertEquals(0xA03020, rgb(tinted));

            appearance.setHairColor(0x2040A0);
            thumbnail.render(graphics, VANILLA, 0, 0, 32, 32);
            // The same location now holds the new colour, so the thumbnail repaints its texture in
            // place.
            assertEquals(0x2040A0, rgb(tinted));
        }
        // Closing the thumbnail removes its tinted texture from the texture manager.
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(tinted));

        // Without tint art the vanilla thumbnail is drawn.
        try (CatalogThumbnail plain = new CatalogThumbnail("hair", "short_02", appearance)) {
            plain.render(graphics, VANILLA, 0, 0, 32, 32);
        }
        assertTrue(graphics.drawn().get(graphics.drawn().size() - 1).startsWith("blit " + VANILLA + " "));
    }

    /**
     * Reads pixel (32, 32) and reorders the packed ABGR value to RGB. For 0xFF2030A0, the low byte
     * A0 moves to red, 30 stays green and 20 moves to blue, giving 0xA03020.
     */
    private static int rgb(ResourceLocation texture) {
        NativeImage image = Minecraft.getInstance().getTextureManager().getTexture(texture).getPixels();
        int abgr = image.getPixelRGBA(32, 32);
        return (abgr & 0xFF) << 16 | abgr & 0xFF00 | abgr >> 16 & 0xFF;
    }
}
