/*
 * Checks that a player skin is composed off the main thread from appearance data and cached per
 * key. Nothing is returned until the first skin is ready, and a change the skin ignores keeps the
 * same entry. A change that matters keeps the old entry showing until a new one replaces it, and
 * the old texture is then released.
 */
package org.quaroro.kiura.better_character.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class LegacyTexturesTest {
    /**
     * Polls up to 500 times, 10 ms apart, running queued main-thread tasks each time, and returns
     * the first entry that differs from old.
     */
    private static LegacyTextures.Entry await(Object key, CustomizationData data, LegacyTextures.Entry old) throws Exception {
        for (int i = 0; i < 500; i++) {
            Minecraft.func_71410_x().runScheduledTasks();
            LegacyTextures.Entry entry = LegacyTextures.get(key, data);
            if (entry != null && entry != old) return entry;
            Thread.sleep(10);
        }
        throw new AssertionError("no skin was composed");
    }

    private static int pixel(LegacyTextures.Entry entry, int gridX, int gridY) {
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        // Samples a 2048-wide image with 32-pixel grid cells, 5 pixels into the cell: cell (8, 8)
        // is pixel (261, 261), which is index 261 * 2048 + 261 = 534789.
        return textures.func_110581_b(entry.skin).func_110565_c()[(gridY * 32 + 5) * 2048 + gridX * 32 + 5];
    }

    @Test
    void theSkinIsComposedOffThreadAndReplacedWhenItsLookChanges() throws Exception {
        CustomizationData data = new CustomizationData();
        data.setBodyColor(0x336699);
        assertNull(LegacyTextures.get("dev", data), "nothing to show before the first skin is made");
        LegacyTextures.Entry first = await("dev", data, null);
        assertEquals(0xFF336699, pixel(first, 8, 8), "the grey body art takes the body colour");
        // The unsigned shift keeps only the alpha byte, so 0 means fully clear.
        assertEquals(0, pixel(first, 40, 8) >>> 24, "the hat layer stays clear of body colour");
        assertNull(first.hair);

        data.setHeightScale(1.05F);
        assertSame(first, LegacyTextures.get("dev", data), "height does not change the skin");

        data.setBodyColor(0x112233);
        assertSame(first, LegacyTextures.get("dev", data), "the old skin shows while the new one is made");
        LegacyTextures.Entry second = await("dev", data, first);
        assertNotSame(first.skin, second.skin);
        assertEquals(0xFF112233, pixel(second, 8, 8));
        assertNull(Minecraft.func_71410_x().func_110434_K().func_110581_b(first.skin), "the old texture is released");
        LegacyTextures.clear();
    }
}
