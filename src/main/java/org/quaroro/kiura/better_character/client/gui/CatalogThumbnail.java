/*
 * Draws one catalogue thumbnail, tinting a mask image into its own dynamic texture when tint
 * assets exist and falling back to the plain thumbnail otherwise. Assets load on the first render,
 * the texture is refilled only when the chosen appearance colour changes, and close releases
 * everything so a later render loads again.
 */
package org.quaroro.kiura.better_character.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Lazily recolors one 64x64 catalogue thumbnail to the current appearance colour. */
final class CatalogThumbnail implements AutoCloseable {
    private final String category;
    private final String id;
    private final CustomizationData appearance;
    private NativeImage mask;
    private DynamicTexture texture;
    private ResourceLocation location;
    private float neutral = 128f;
    /**
     * -1 makes the first render fill the texture.
     */
    private int lastColor = -1;
    /**
     * Set once loading has been tried, so a missing asset is not reopened every frame.
     */
    private boolean attempted;

    CatalogThumbnail(String category, String id, CustomizationData appearance) {
        this.category = category;
        this.id = id;
        this.appearance = appearance;
    }

    /**
     * Lists which categories have tinted thumbnails; among marks only two ids do.
     */
    static boolean isTinted(String category, String id) {
        return switch (category) {
            case "hair", "facial_hair", "eyes", "faces" -> true;
            case "marks" -> "aging_01".equals(id) || "scarring_01".equals(id);
            default -> false;
        };
    }

    private static ResourceLocation resource(String path) {
        return ResourceLocation.fromNamespaceAndPath("better_character", path);
    }

    private void prepare() {
        if (attempted) return;
        attempted = true;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        String base = "textures/gui/catalog_tint/" + category + "/" + id;
        // Both the image and its JSON metadata must open; try-with-resources closes both streams
        // whatever happens.
        try (InputStream image = resources.open(resource(base + ".png"));
                InputStreamReader meta = new InputStreamReader(resources.open(resource(base + ".json")),
                        StandardCharsets.UTF_8)) {
            mask = NativeImage.read(image);
            JsonObject json = JsonParser.parseReader(meta).getAsJsonObject();
            neutral = json.get("neutral").getAsFloat();
            texture = new DynamicTexture(new NativeImage(mask.getWidth(), mask.getHeight(), false));
            // A random path gives every instance its own texture registration.
            location = resource("dynamic/catalog/" + UUID.randomUUID());
            Minecraft.getInstance().getTextureManager().register(location, texture);
        } catch (Exception ignored) {
            close();
            // close() clears attempted, so it is set again here to stop a failed load from being
            // retried on each render.
            attempted = true;
        }
    }

    void render(GuiGraphics graphics, ResourceLocation vanilla, int x, int y, int w, int h) {
        prepare();
        if (texture == null) {
            graphics.blit(vanilla, x, y, w, h, 0f, 0f, 64, 64, 64, 64);
            return;
        }
        // Hair and facial hair follow the hair colour, eyes the eye colour, and faces and marks
        // the body colour.
        int color = switch (category) {
            case "hair", "facial_hair" -> appearance.getHairColor();
            case "eyes" -> appearance.getEyeColor();
            default -> appearance.getBodyColor();
        };
        // Rewrites every mask pixel through the tint and uploads only when the colour differs from
        // the last upload.
        if (color != lastColor) {
            NativeImage pixels = texture.getPixels();
            for (int py = 0; py < mask.getHeight(); py++) {
                for (int px = 0; px < mask.getWidth(); px++) {
                    pixels.setPixelRGBA(px, py, ThumbnailTint.tint(mask.getPixelRGBA(px, py), color, neutral));
                }
            }
            texture.upload();
            lastColor = color;
        }
        // Eyes draw the plain thumbnail beneath the tinted layer; faces add an overlay on top of
        // it.
        if ("eyes".equals(category)) graphics.blit(vanilla, x, y, w, h, 0f, 0f, 64, 64, 64, 64);
        graphics.blit(location, x, y, w, h, 0f, 0f, 64, 64, 64, 64);
        if ("faces".equals(category)) {
            graphics.blit(resource("textures/gui/catalog_overlay/faces/" + id + ".png"),
                    x, y, w, h, 0f, 0f, 64, 64, 64, 64);
        }
    }

    @Override
    public void close() {
        // Releasing the registered location frees the texture through the texture manager; a
        // texture that never got registered is closed directly. Resetting attempted lets the next
        // render reload.
        if (location != null) Minecraft.getInstance().getTextureManager().release(location);
        else if (texture != null) texture.close();
        if (mask != null) mask.close();
        mask = null; texture = null; location = null; attempted = false; lastColor = -1;
    }
}
