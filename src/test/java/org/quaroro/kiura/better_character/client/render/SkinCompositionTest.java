/*
 * Tests the texture compositor, which builds skin atlases from the customization layers over
 * client ticks and publishes them under a location. Each test uses ClientTicks.until, ticking
 * until a lookup returns non-null. It then samples pixels at 64x64 skin coordinates, whatever the
 * atlas's real size. The tests cover publishing and dropping a player's atlas, preview rebuilds
 * for several owners, the chest texture, recoloured hair extensions shared across owners, tinted
 * clothing previews and the configured atlas resolution.
 */
package org.quaroro.kiura.better_character.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.NeoForgeConsole;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class SkinCompositionTest {
    @TempDir
    Path gameDirectory;
    NeoForgeConsole console;

    @BeforeEach
    void start() {
        console = new NeoForgeConsole(gameDirectory);
    }

    @AfterEach
    void stop() {
        // The first test stops the example itself, so the check skips a second stop once no local
        // player is left.
        if (Minecraft.getInstance().player != null) console.example.stop();
    }

    @Test
    void composesTheAtlasFromTheLayersPublishesItAfterClientTicksAndDropsItOnLogout() {
        CustomizationData data = new CustomizationData();
        data.setBodyColor(0xC08060);
        data.setHairId("short_01");
        data.setHairColor(0x402010);
        data.setEyesId("eyes_01");
        data.setEyeColor(0x2080C0);
        // No art for this face: its layer is skipped.
        data.setFacesId("face_style_01");
        data.setShirtId("top_01");
        data.setTopTint(0xC03020);
        data.addAccessory("necklace_01");
        LocalPlayer dev = Minecraft.getInstance().player;

        // As the skin mixin asks for the player's skin: the vanilla one until the atlas is published.
        ResourceLocation vanilla = dev.getSkin().texture();
        // Before any atlas has been published, the vanilla location passed in comes back, while
        // the composition is scheduled.
        assertEquals(vanilla, TextureCompositor.getOrSchedule(dev.getUUID(), data, vanilla));
        ResourceLocation atlas = ClientTicks.until(console, () -> TextureCompositor.publishedTexture(dev.getUUID()));

        // Once the atlas is published, the same call returns it, and isReady confirms it matches
        // this data.
        assertEquals(atlas, TextureCompositor.getOrSchedule(dev.getUUID(), data, vanilla));
        assertTrue(TextureCompositor.isReady(dev.getUUID(), data));
        // Body colour at (12, 10), hair at (12, 4) and eye colour at (10, 12) come back exactly as
        // set.
        assertEquals(0xC08060, ClientTicks.skinPixel(atlas, 12, 10));
        assertEquals(0x402010, ClientTicks.skinPixel(atlas, 12, 4));
        assertEquals(0x2080C0, ClientTicks.skinPixel(atlas, 10, 12));
        // 0xFFC800 matches none of the colours set here, so this pixel comes from a layer's own
        // art.
        assertEquals(0xFFC800, ClientTicks.skinPixel(atlas, 23, 20));
        // The top is only required to be mostly red, because its art is tinted with 0xC03020
        // rather than filled with it.
        int top = ClientTicks.skinPixel(atlas, 24, 26);
        assertTrue(ClientTicks.reddest(top), Integer.toHexString(top));

        // Stopping the example releases the player's atlas: neither the compositor nor the texture
        // manager keeps it afterwards.
        console.example.stop();
        assertNull(TextureCompositor.publishedTexture(dev.getUUID()));
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(atlas));
    }

    @Test
    void previewRebuildsOfThreeOwnersAskedTogetherAllPublish() {
        CustomizationData first = new CustomizationData();
        first.setBodyColor(0xC08060);
        CustomizationData second = first.copy();
        second.setBodyColor(0x6090C0);
        // Every owner is asked for the first data before any tick, then immediately for the
        // second, so all three have rebuilds pending at once.
        for (String owner : List.of("a", "b", "c")) TextureCompositor.getPreviewTextures(owner, first);
        // "a" is composed while "b" waits and "c" is asked for.
        for (String owner : List.of("a", "b", "c")) TextureCompositor.getPreviewTextures(owner, second);

        for (String owner : List.of("a", "b", "c")) {
            // Each owner is ticked until its preview reports current for the second data. Its
            // front atlas must then carry the second body colour.
            ResourceLocation front = ClientTicks.until(console, () -> {
                TextureCompositor.PreviewTextures preview = TextureCompositor.getPreviewTextures(owner, second);
                return preview.current() ? preview.front() : null;
            });
            assertEquals(0x6090C0, ClientTicks.skinPixel(front, 12, 10), owner);
        }
    }

    @Test
    void aMaleCharacterWithAnAccessoryUsesHisFrontAtlasAsTheChestTexture() {
        CustomizationData data = new CustomizationData();
        data.addAccessory("necklace_01");
        // With an accessory and otherwise default data, the chest texture is the same front atlas
        // built for this owner.
        assertEquals(TextureCompositor.getOrBuild("male", data), TextureCompositor.getChestTexture("male", data));
    }

    @Test
    void recolouredHairExtensionIsBuiltOnceForAColourAndReused() {
        // The first request only starts the build and returns null.
        assertNull(HairExtensionRenderer.colorAdaptiveTexture("first", "medium_01", 0x3366CC));
        ResourceLocation blue = ClientTicks.until(console,
                () -> HairExtensionRenderer.colorAdaptiveTexture("first", "medium_01", 0x3366CC));

        // A second owner asking for the same hair and colour gets the built texture at once, with
        // no ticks.
        assertEquals(blue, HairExtensionRenderer.colorAdaptiveTexture("second", "medium_01", 0x3366CC));
        int pixel = ClientTicks.skinPixel(blue, 12, 4);
        // The sampled hair pixel has more blue than red, as 0x3366CC does.
        assertTrue((pixel & 0xFF) > (pixel >> 16 & 0xFF), Integer.toHexString(pixel));
        // While another colour is made, the owner keeps its last texture.
        assertEquals(blue, HairExtensionRenderer.colorAdaptiveTexture("first", "medium_01", 0xCC3333));
        // Ticking until the owner's texture is no longer the blue one shows the red build is
        // eventually handed over.
        assertNotEquals(blue, ClientTicks.until(console, () -> {
            ResourceLocation red = HairExtensionRenderer.colorAdaptiveTexture("first", "medium_01", 0xCC3333);
            return blue.equals(red) ? null : red;
        }));
    }

    @Test
    void clothingPreviewIsTintedToTheChosenColour() {
        ResourceLocation neutral = ResourceLocation.fromNamespaceAndPath("better_character",
                "textures/gui/catalog/clothes_top/top_01.png");
        // A tint of -1 leaves the neutral catalog art as it is.
        assertEquals(neutral, TextureCompositor.getClothingPreview("clothes_top", "top_01", -1));

        ResourceLocation preview = TextureCompositor.getClothingPreview("clothes_top", "top_01", 0xB02020);

        // The tinted preview gets its own location, returned again for the same colour and
        // readable with no ticks.
        assertNotEquals(neutral, preview);
        assertEquals(preview, TextureCompositor.getClothingPreview("clothes_top", "top_01", 0xB02020));
        // skinPixel scales by the width over 64, so (32, 32) reads the centre of that scaled cell.
        int pixel = ClientTicks.skinPixel(preview, 32, 32);
        assertTrue(ClientTicks.reddest(pixel), Integer.toHexString(pixel));
    }

    @Test
    void configuredResolutionIsOneOfTheWholeFactorsAndTheAtlasIsDownscaledToIt() {
        // 300 is not accepted, so the resolution falls back to 2048.
        BetterCharacterClientConfig.COMPOSED_TEXTURE_RESOLUTION.set(300);
        assertEquals(2048, BetterCharacterClientConfig.composedTextureResolution());
        BetterCharacterClientConfig.COMPOSED_TEXTURE_RESOLUTION.set(512);
        try {
            CustomizationData data = new CustomizationData();
            data.setBodyColor(0x6090C0);
            UUID owner = UUID.randomUUID();
            // No vanilla texture is passed, since the test only reads the published atlas.
            TextureCompositor.getOrSchedule(owner, data, null);
            ResourceLocation atlas = ClientTicks.until(console, () -> TextureCompositor.publishedTexture(owner));

            // At 512 the atlas is 512 wide, so skinPixel scales by 512 / 64 = 8 and reads (12, 10)
            // at pixel (100, 84).
            assertEquals(512, Minecraft.getInstance().getTextureManager().getTexture(atlas).getPixels().getWidth());
            assertEquals(0x6090C0, ClientTicks.skinPixel(atlas, 12, 10));
        } finally {
            // The setting goes back to 2048 even if an assertion fails, so later tests start from
            // that value.
            BetterCharacterClientConfig.COMPOSED_TEXTURE_RESOLUTION.set(2048);
        }
    }
}
