/*
 * Builds player textures from customization pieces. Callers ask get or equipment with a key and at
 * once receive the last finished Entry for that key, or null. When the key's signature has
 * changed, a single daemon worker composes a fresh 2048×2048 pixel array by decoding source
 * images, tinting them and stacking them through layer, layerClothing and blend. The arrays are
 * then handed on through func_152344_a, whose task uploads them as DynamicTextures and stores the
 * Entry in CACHE. PENDING and the volatile generation counter let both stages drop work that a
 * newer request, invalidate or clear has superseded.
 */
package org.quaroro.kiura.better_character.legacy;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.quaroro.kiura.better_character.client.render.FabricTint;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/**
 * Composes the texture pieces described by {@link CustomizationData}
 * into one 2048×2048 skin laid out on the 64×64 player skin grid.
 */
public final class LegacyTextures {
    /**
     * Side of the composed square in pixels: 64 skin cells times 32, so each skin-grid cell
     * becomes a 32×32 block.
     */
    private static final int SIZE = 64 * 32;
    /**
     * Side of each square breast-override texture. Half of it, 512, is also the 16-cell block that
     * slim rearranges.
     */
    private static final int DETAIL_SIZE = 512 * 2;
    /** Small access-ordered cache of decoded source images. */
    private static final Map<ResourceLocation, Source> SOURCES =
            new LinkedHashMap<ResourceLocation, Source>(16, 0.75F, true) {
                // Evicts the least recently accessed image once a ninth one is added, so at most 8
                // decoded sources stay in memory.
                @Override protected boolean removeEldestEntry(Map.Entry<ResourceLocation, Source> e) {
                    return size() > 8;
                }
            };
    /**
     * Remembers, per location, whether it could be opened, including failures, until clear empties
     * it.
     */
    private static final Map<ResourceLocation, Boolean> PRESENT = new ConcurrentHashMap<>();
    /**
     * Fabric masks keyed by the clothing part location. Only masks that loaded successfully are
     * stored here.
     */
    private static final Map<ResourceLocation, FabricTint.Mask> FABRIC_MASKS =
            new HashMap<>();
    /**
     * Every location fabricMask has attempted, successful or not, so a missing or mismatched mask
     * is not probed again.
     */
    private static final Set<ResourceLocation> TRIED_FABRIC_MASKS =
            new HashSet<>();
    /**
     * Alpha-weighted neutral tone of each garment's masked area. It is shared by layerClothing and
     * breastOverride, which compute it the same way.
     */
    private static final Map<ResourceLocation, Float> FABRIC_NEUTRALS =
            new HashMap<>();
    /**
     * Finished entries in access order. get trims this map to 12 by evicting the least recently
     * used key and releasing its textures.
     */
    private static final Map<Object, Entry> CACHE =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Signature currently being built for each key. A task whose signature no longer matches
     * discards its result.
     */
    private static final Map<Object, String> PENDING =
            new ConcurrentHashMap<>();
    /**
     * One thread with a 24-slot queue and AbortPolicy. When the queue is full, execute throws
     * RejectedExecutionException, which get catches, so requests are dropped rather than blocking
     * the caller.
     */
    private static final ThreadPoolExecutor WORK =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(24), r -> {
                        // Daemon thread, so a queued composition does not keep the JVM alive.
                        Thread t = new Thread(r, "BC 1.12 textures");
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Incremented by clear. Tasks capture it at submission and give up if it changed before they
     * finish.
     */
    private static volatile int generation;

    /**
     * One uploaded result: the data it was built from, its skin and optional hair texture, and
     * uploaded breast sheets keyed by the part location they replace.
     */
    public static final class Entry {
        public final CustomizationData data;
        public final ResourceLocation skin;
        public final ResourceLocation hair;
        /**
         * Prefixed with "body:" or "equipment:" so the two kinds of request under one key can be
         * told apart.
         */
        final String signature;
        final Map<ResourceLocation, ResourceLocation> breastOverrides;

        Entry(CustomizationData d, ResourceLocation skin,
                ResourceLocation hair, String signature) {
            this(d, skin, hair, signature, Collections.emptyMap());
        }
        Entry(CustomizationData d, ResourceLocation skin,
                ResourceLocation hair, String signature,
                Map<ResourceLocation, ResourceLocation> overrides) {
            data = d;
            this.skin = skin;
            this.hair = hair;
            this.signature = signature;
            // Copied into an unmodifiable map, so later changes to the caller's map do not reach
            // the entry.
            breastOverrides = Collections.unmodifiableMap(new LinkedHashMap<>(overrides));
        }

        /**
         * Returns the uploaded replacement for that override sheet when one was built. Otherwise
         * it returns the unaltered resource location.
         */
        ResourceLocation breastOverride(String category, String id) {
            ResourceLocation original = part("breast_overrides/" + category, id);
            return breastOverrides.getOrDefault(original, original);
        }
    }

    /**
     * Decoded ARGB pixels plus the bounding box of non-transparent pixels, with x1 and y1
     * exclusive, and an alpha-weighted mean luma used as the tint reference.
     */
    private static final class Source {
        final int width, height, x0, y0, x1, y1;
        final int[] pixels;
        final float neutral;

        Source(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            // Row-major packed ARGB, so pixel (x, y) is at y * width + x.
            pixels = image.getRGB(0, 0, width, height, null, 0, width);
            double sum = 0;
            double weight = 0;
            int minX = width, minY = height, maxX = 0, maxY = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each pixel's luma counts in proportion to its alpha. For example, a
                    // half-transparent pixel with alpha 128 weighs about half as much as an opaque
                    // one.
                    int p = pixels[y * width + x], a = p >>> 24;
                    if (a != 0) {
                        sum += luma(p) * a;
                        weight += a;
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        // Plus one because the maxima are exclusive bounds, matching the loops in
                        // layer.
                        maxX = Math.max(maxX, x + 1);
                        maxY = Math.max(maxY, y + 1);
                    }
                }
            }
            // A fully transparent image gets 128. The floor of 1 keeps tint from dividing by zero
            // on an all-black image.
            neutral = weight == 0 ? 128 : Math.max(1, (float) (sum / weight));
            // For a fully transparent image these stay inverted, with x0 equal to width and x1
            // equal to 0, so layer's loops draw nothing.
            x0 = minX; y0 = minY; x1 = maxX; y1 = maxY;
        }
    }

    /**
     * Maps a category and id to textures/customization/<category>/<id>.png in the better_character
     * namespace. Categories may contain slashes, such as "breast_overrides/clothes_top".
     */
    public static ResourceLocation part(String category, String id) {
        return new ResourceLocation("better_character",
                "textures/customization/" + category + "/" + id + ".png");
    }

    /**
     * Tries to open the resource stream and records whether that succeeded. Any exception counts
     * as absent, and the answer is cached until clear.
     */
    public static boolean exists(ResourceLocation path) {
        return PRESENT.computeIfAbsent(path, p -> {
            try (InputStream ignored = Minecraft.func_71410_x().func_110442_L()
                    .func_110536_a(p).func_110527_b()) {
                return true;
            } catch (Exception missing) { return false; }
        });
    }

    /**
     * Returns null for a missing resource. It throws when the data cannot be decoded or either
     * side exceeds 4096 pixels, and the bad image is not cached.
     */
    private static Source read(ResourceLocation path) throws Exception {
        Source s = SOURCES.get(path);
        if (s != null) return s;
        // Going through exists first lets a known-missing part return without another open
        // attempt.
        if (!exists(path)) return null;
        try (InputStream in = Minecraft.func_71410_x().func_110442_L()
                .func_110536_a(path).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null || image.getWidth() > 4096
                    || image.getHeight() > 4096)
                throw new IllegalArgumentException("Invalid texture: " + path);
            s = new Source(image);
            SOURCES.put(path, s);
            return s;
        }
    }

    /**
     * Signature of the data that affects the body texture. It is built from the legacy NBT form
     * with the listed keys removed, so a change to only those keys reuses the cached texture.
     */
    private static String signature(CustomizationData d) {
        NBTTagCompound t = LegacyNbt.legacy(d.serializeNBT());
        t.func_82580_o("appearanceRevision");
        t.func_82580_o("heightScale"); t.func_82580_o("backgroundStyle");
        t.func_82580_o("maleBodyShape"); t.func_82580_o("femaleBodyShape");
        t.func_82580_o("femaleCurves"); t.func_82580_o("femaleChestSize");
        t.func_82580_o("hiddenLimbs");
        // NBTTagCompound.toString serializes every remaining tag, so any other difference yields a
        // different string.
        return t.toString();
    }

    /**
     * Covers only what an equipment texture depends on. Body colour, face and hair are left out,
     * so changing them does not rebuild equipment.
     */
    private static String equipmentSignature(CustomizationData d) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("shirt", d.getShirtId());
        t.func_74778_a("pants", d.getPantsId());
        t.func_74778_a("outerwear", String.join(",", d.getOuterwearIds()));
        t.func_74778_a("accessories", String.join(",", d.getAccessoryIds()));
        t.func_74757_a("slim", d.isSlimModel());
        t.func_74757_a("female", d.isGenderFemale());
        t.func_74768_a("topTint", d.getTopTint());
        t.func_74768_a("bottomTint", d.getBottomTint());
        NBTTagCompound extra = new NBTTagCompound();
        NBTTagCompound accessory = new NBTTagCompound();
        // Copying the tints into TreeMaps sorts them by id, so the same tints in a different map
        // order give the same string.
        new TreeMap<>(d.getOuterwearTints()).forEach(extra::func_74768_a);
        new TreeMap<>(d.getAccessoryTints()).forEach(accessory::func_74768_a);
        t.func_74782_a("outerwearTints", extra);
        t.func_74782_a("accessoryTints", accessory);
        return t.toString();
    }

    /** Returns the last usable texture immediately; generate misses off thread. */
    public static Entry get(Object key, CustomizationData requested) {
        // Body textures use the full appearance signature, with the "body:" prefix.
        return get(key, requested, false);
    }

    public static Entry equipment(Object key, CustomizationData requested,
            boolean slim) {
        // Works on a copy, so forcing the slim flag never changes the caller's data.
        CustomizationData fitted = requested.copy();
        fitted.setSlimModel(slim);
        return get(key, fitted, true);
    }

    /**
     * Non-blocking lookup. A matching cached entry is returned and any pending build for the key
     * is dropped. Otherwise, unless the same signature is already pending, a build is queued, and
     * the stale entry of the same kind is returned meanwhile.
     */
    private static Entry get(Object key, CustomizationData requested,
            boolean equipment) {
        String sig = (equipment ? "equipment:"
                + equipmentSignature(requested)
                : "body:" + signature(requested));
        Entry old = CACHE.get(key);
        // A match also clears PENDING, so a task still queued for an older signature will find a
        // mismatch and exit.
        if (old != null && old.signature.equals(sig)) {
            PENDING.remove(key); return old;
        }
        // Skips resubmission when this signature is already queued. Repeated calls per frame
        // therefore queue one task, and a new signature replaces the old in PENDING.
        if (!sig.equals(PENDING.get(key))) {
            PENDING.put(key, sig);
            CustomizationData d = requested.copy();
            // Captured together with a private copy of the data, so the task is unaffected by
            // later edits or by a clear in between.
            int gen = generation;
            try {
                WORK.execute(() -> {
                    try {
                        // Checked before the costly work, so superseded or cleared requests cost
                        // almost nothing.
                        if (gen != generation || !sig.equals(PENDING.get(key)))
                            return;
                        // compose, read, tinted and breastOverrides all run on the worker thread.
                        // This is the only place the worker reads the SOURCES and fabric maps,
                        // besides the cleanup task queued by clear.
                        int[] skin = compose(d, equipment);
                        // A separate hair atlas is built only for body textures whose hair has a
                        // hair_extensions image (see dedicated). Otherwise the hair was already
                        // drawn into the skin by compose.
                        Source atlas = equipment || !dedicated(d) ? null
                                : read(part("hair_extensions", d.getHairId()));
                        int[] hair = atlas == null ? null
                                : tinted(atlas, d.getHairColor());
                        Map<ResourceLocation, int[]> breast = equipment
                                || !d.isGenderFemale()
                                ? Collections.emptyMap()
                                : breastOverrides(d);
                        // The uploads and every CACHE change happen inside this callback, not on
                        // the worker.
                        Minecraft.func_71410_x().func_152344_a(() -> {
                            // Rechecked because clear, invalidate or a newer request may have run
                            // between composing and this callback.
                            if (gen != generation
                                    || !sig.equals(PENDING.get(key)))
                                return;
                            PENDING.remove(key);
                            ResourceLocation skinId = upload("skin", 64 * 32, 64 * 32,
                                    skin);
                            ResourceLocation hairId = atlas == null
                                    ? null : upload("hair", atlas.width,
                                    atlas.height, hair);
                            Map<ResourceLocation, ResourceLocation> overrides =
                                    new LinkedHashMap<>();
                            for (Map.Entry<ResourceLocation, int[]> override
                                    : breast.entrySet())
                                overrides.put(override.getKey(),
                                        upload("breast", DETAIL_SIZE,
                                        DETAIL_SIZE, override.getValue()));
                            // Replacing the entry first and then releasing the previous one frees
                            // the old textures only once the new ones are registered.
                            Entry previous = CACHE.put(key, new Entry(d,
                                    skinId, hairId, sig, overrides));
                            release(previous);
                            // The access-ordered iterator yields the least recently used key
                            // first. Each removed entry's textures are released.
                            while (CACHE.size() > 12) {
                                Object first = CACHE.keySet().iterator().next();
                                release(CACHE.remove(first));
                            }
                        });
                    } catch (Exception e) {
                        // PENDING.remove(key, sig) removes only this signature. A newer request
                        // queued meanwhile survives, while this failed one becomes eligible for a
                        // retry.
                        Minecraft.func_71410_x().func_152344_a(() -> {
                            if (gen == generation)
                                PENDING.remove(key, sig);
                        });
                        LogManager.getLogger("Better Character")
                                .error("Cannot compose appearance", e);
                    }
                });
            } catch (RejectedExecutionException full) {
                // Clearing the pending mark on a full queue lets the next call submit again
                // instead of waiting on a task that was never queued.
                PENDING.remove(key);
            }
        }
        // Returns the old entry only when it is the same kind as the request, so an equipment call
        // never receives a body texture stored under the same key, or the reverse.
        return old != null && old.signature.startsWith(equipment
                ? "equipment:" : "body:") ? old : null;
    }

    /**
     * Copies the array into a new DynamicTexture's pixel buffer and registers it under a location
     * the texture manager generates from "bc112_" plus the name. The pixels array must not be
     * longer than w * h.
     */
    private static ResourceLocation upload(String name, int w, int h, int[] pixels) {
        DynamicTexture t = new DynamicTexture(w, h);
        System.arraycopy(pixels, 0, t.func_110565_c(), 0, pixels.length);
        t.func_110564_a();
        return Minecraft.func_71410_x().func_110434_K()
                .func_110578_a("bc112_" + name, t);
    }

    /**
     * Frees the skin, hair and every breast texture of an entry through the texture manager. It is
     * a no-op for null.
     */
    private static void release(Entry entry) {
        if (entry == null) return;
        Minecraft.func_71410_x().func_110434_K().func_147645_c(entry.skin);
        if (entry.hair != null)
            Minecraft.func_71410_x().func_110434_K().func_147645_c(entry.hair);
        for (ResourceLocation override : entry.breastOverrides.values())
            Minecraft.func_71410_x().func_110434_K().func_147645_c(override);
    }

    /**
     * Raising generation first makes any task already running discard its result.
     */
    public static void clear() {
        generation++; WORK.getQueue().clear(); PENDING.clear();
        for (Entry e : CACHE.values()) release(e);
        CACHE.clear();
        // The source and mask caches are plain maps the worker uses, so clearing them is queued on
        // that same thread, which avoids racing with a composition in progress.
        WORK.execute(() -> { SOURCES.clear(); PRESENT.clear();
            FABRIC_MASKS.clear(); TRIED_FABRIC_MASKS.clear();
            FABRIC_NEUTRALS.clear(); });
    }

    /**
     * Drops the cached entry and its textures. Removing the pending mark makes a task still in
     * flight find a mismatch and do nothing.
     */
    public static void invalidate(Object key) {
        PENDING.remove(key);
        release(CACHE.remove(key));
    }

    /**
     * True when hair is shown, is not "none" and has its own hair_extensions image. In that case
     * hair becomes a separate texture instead of being painted into the skin.
     */
    private static boolean dedicated(CustomizationData d) {
        return !CustomizationCatalog.hidesHair(d.getAccessoryIds())
                && !"none".equals(d.getHairId())
                && exists(part("hair_extensions", d.getHairId()));
    }

    /**
     * Clamps each RGB channel of color to 18–237 before tinting. For example, 0x0A80FF becomes red
     * 18, green 128, blue 237. Only opaque or partly opaque pixels are recoloured, and alpha is
     * kept.
     */
    private static int[] tinted(Source s, int color) {
        int adjusted = 0;
        for (int shift = 0; shift <= 16; shift += 8)
            adjusted |= Math.max(18, Math.min(237,
                    (color >> shift) & 0xff)) << shift;
        int[] result = s.pixels.clone();
        for (int i = 0; i < result.length; i++)
            if (result[i] >>> 24 != 0)
                result[i] = tint(result[i], adjusted, s.neutral);
        return result;
    }

    /**
     * Perceived brightness with the Rec. 601 weights, from 0 to 255.
     */
    private static float luma(int p) {
        return ((p >> 16) & 255) * .299F + ((p >> 8) & 255) * .587F
                + (p & 255) * .114F;
    }
    /**
     * Recolours a pixel by scaling the tint colour by its brightness relative to neutral, capped
     * at 2.2. For example, with neutral 100, a pixel of luma 150 gives f = 1.5, so a red channel
     * of 100 becomes 150. Each channel is clamped to 255, and the pixel's alpha is kept.
     */
    static int tint(int p, int c, float neutral) {
        float f = Math.min(2.2F, luma(p) / neutral);
        return (p & 0xff000000) | (Math.min(255, Math.round(((c >> 16) & 255) * f)) << 16)
                | (Math.min(255, Math.round(((c >> 8) & 255) * f)) << 8)
                | Math.min(255, Math.round((c & 255) * f));
    }
    /**
     * Straight-alpha source-over compositing of src onto dst. Opaque sources replace the pixel and
     * transparent ones leave it unchanged.
     */
    static int blend(int dst, int src) {
        int a = src >>> 24;
        if (a == 255) return src;
        if (a == 0) return dst;
        // For example, src alpha 128 over an opaque dst gives out = 128 + 255 * 127 / 255 = 255.
        // Each channel then becomes (128 * s + 127 * d) / 255.
        int da = dst >>> 24, out = a + da * (255 - a) / 255;
        if (out == 0) return 0;
        int r = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int v = (((src >> shift) & 255) * a + ((dst >> shift) & 255) * da
                    * (255 - a) / 255) / out;
            r |= v << shift;
        }
        return (out << 24) | r;
    }

    /**
     * Rectangles as {x0, y0, x1, y1} in skin-grid cells, with exclusive ends. overlay multiplies
     * them by 32 to test output pixels.
     */
    private static final int[][] OVERLAYS = {{32,0,64,16},{16,32,40,48},
            {40,32,56,48},{48,48,64,64},{0,32,16,48},{0,48,16,64}};
    /**
     * True when the output pixel lies in any OVERLAYS rectangle. Layers drawn with clearOverlay
     * leave those pixels untouched.
     */
    private static boolean overlay(int x, int y) {
        for (int[] r : OVERLAYS)
            if (x >= r[0] * 32 && y >= r[1] * 32 && x < r[2] * 32 && y < r[3] * 32)
                return true;
        return false;
    }

    /**
     * Convenience overloads that forward with no cutout and no fabric mask or palette.
     */
    private static void layer(int[] dst, String cat, String id, Integer color,
            int shift, boolean clearOverlay, boolean multiply) throws Exception {
        layer(dst, cat, id, color, shift, clearOverlay, multiply, null);
    }

    private static void layer(int[] dst, String cat, String id, Integer color,
            int shift, boolean clearOverlay, boolean multiply, Source cutout)
            throws Exception {
        layer(dst, cat, id, color, shift, clearOverlay, multiply, cutout,
                null, null);
    }

    /**
     * Scales a part onto the 2048 grid and composites it into dst. For each pixel it applies, in
     * order, an optional flat tint, a fabric palette, a cutout and a multiply, then blends. The
     * vertical shift moves the result and confines it to cells 8–16 on both axes.
     */
    private static void layer(int[] dst, String cat, String id, Integer color,
            int shift, boolean clearOverlay, boolean multiply, Source cutout,
            FabricTint.Mask fabric, FabricTint.Palette palette) throws Exception {
        if (id == null || "none".equals(id)) return;
        Source s = read(part(cat, id));
        if (s == null) return;
        // A part wider than 2048 whose content fits inside the top-left 2048 square is copied 1:1
        // from that square. Any other size is stretched to the whole grid.
        boolean crop = s.width > 64 * 32 && s.x1 <= 64 * 32 && s.y1 <= 64 * 32;
        int sw = crop ? 64 * 32 : s.width, sh = crop ? 64 * 32 : s.height;
        // Only the destination box that covers the source's visible pixels is visited. For
        // example, a 4096-wide source with content at x 100–3000 gives x0 = 50 and x1 = ceil(3000
        // * 2048 / 4096) = 1500.
        int x0 = s.x0 * 64 * 32 / sw, y0 = s.y0 * 64 * 32 / sh;
        // Rounded up, so a partly covered final pixel is still visited.
        int x1 = Math.min(64 * 32, (s.x1 * 64 * 32 + sw - 1) / sw);
        int y1 = Math.min(64 * 32, (s.y1 * 64 * 32 + sh - 1) / sh);
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            if (clearOverlay && overlay(x, y)) continue;
            // Nearest-neighbour sampling. The row stride is the real s.width even when cropping.
            int p = s.pixels[(y * sh / (64 * 32)) * s.width + x * sw / (64 * 32)];
            if (p >>> 24 == 0) continue;
            int ty = y + shift;
            // Out-of-range targets are skipped rather than clamped, so a shifted eyebrow cannot
            // smear across other parts of the skin.
            if (ty < 0 || ty >= 64 * 32 || (shift != 0 &&
                    (x < 256 || x >= 512 || ty < 256 || ty >= 512))) continue;
            if (color != null) p = tint(p, color, s.neutral);
            // Palettes only come from layerClothing, and fabricMask accepts only 2048×2048
            // sources. Destination coordinates therefore index the mask directly.
            if (palette != null) p = palette.argb(p, fabric.alpha(x, y));
            int i = ty * 64 * 32 + x;
            // The cutout is sampled at the same relative position and removes coverage in
            // proportion to its alpha. An opaque cutout pixel hides this layer completely, and
            // alpha 128 leaves p's alpha * 127 / 255.
            if (cutout != null) {
                int a = cutout.pixels[Math.min(cutout.height - 1,
                        y * cutout.height / (64 * 32)) * cutout.width
                        + Math.min(cutout.width - 1,
                        x * cutout.width / (64 * 32))] >>> 24;
                p = (p & 0x00ffffff) | (((p >>> 24) * (255 - a) / 255) << 24);
            }
            // Multiplies each colour channel by what is already drawn, keeping the source alpha.
            // compose uses this for bleeding_ marks, so they darken the skin beneath instead of
            // covering it.
            if (multiply) {
                int d = dst[i];
                p = (p & 0xff000000) | (((p >> 16) & 255) * ((d >> 16) & 255) / 255 << 16)
                    | (((p >> 8) & 255) * ((d >> 8) & 255) / 255 << 8)
                    | ((p & 255) * (d & 255) / 255);
            }
            // Composites through blend, so partly transparent layers mix with what is already
            // drawn.
            dst[i] = blend(dst[i], p);
        }
    }

    private static void layerClothing(int[] dst, String category, String id,
            int color) throws Exception {
        layerClothing(dst, category, id, color, null);
    }

    /**
     * Draws a garment. When the tint is 0 or more and the catalog supports tinting it, the colour
     * goes through a fabric mask and palette. A negative tint, an unsupported item or a missing
     * mask draws the art untinted.
     */
    private static void layerClothing(int[] dst, String category, String id,
            int color, Source cutout) throws Exception {
        if (id == null || "none".equals(id)) return;
        Source source = read(part(category, id));
        if (source == null) return;
        boolean supported = ClothingTintCatalog.supports(category, id);
        FabricTint.Mask mask = color >= 0 && supported
                ? fabricMask(category, id, source) : null;
        FabricTint.Palette palette = null;
        if (mask != null) {
            ResourceLocation key = part(category, id);
            Float neutral = FABRIC_NEUTRALS.get(key);
            // The neutral is measured once per part, over the mask's bounding box and weighted by
            // mask alpha, then reused until clear.
            if (neutral == null) {
                FabricTint.Neutral measured = new FabricTint.Neutral();
                for (int y = mask.minY; y < mask.maxY; y++)
                    for (int x = mask.minX; x < mask.maxX; x++)
                        measured.addArgb(source.pixels[y * source.width + x],
                                mask.alpha(x, y));
                neutral = measured.value();
                FABRIC_NEUTRALS.put(key, neutral);
            }
            palette = new FabricTint.Palette(color, neutral);
        }
        // No flat tint is passed, because the palette does any recolouring of clothing.
        layer(dst, category, id, null, 0, false, false, cutout, mask, palette);
    }

    /**
     * Builds tinted override sheets for the shirt and each worn outerwear piece, keyed by their
     * breast_overrides location. Pieces without a sheet are left out.
     */
    private static Map<ResourceLocation, int[]> breastOverrides(
            CustomizationData data) throws Exception {
        Map<ResourceLocation, int[]> result = new LinkedHashMap<>();
        breastOverride(result, "clothes_top", data.getShirtId(),
                data.getTopTint());
        for (String id : data.getOuterwearIds())
            breastOverride(result, "clothes_outer", id, data.getOuterwearTint(id));
        return result;
    }

    private static void breastOverride(Map<ResourceLocation, int[]> result,
            String category, String id, int color) throws Exception {
        // A negative tint means untinted, so no override sheet is produced.
        if (color < 0) return;
        String overrideCategory = "breast_overrides/" + category;
        ResourceLocation key = part(overrideCategory, id);
        if (!exists(key)) return;
        Source sheet = read(key);
        // The sheet itself must be 2048×2048 and have its own matching mask. Otherwise it is
        // skipped.
        FabricTint.Mask mask = sheet == null ? null
                : fabricMask(overrideCategory, id, sheet);
        if (mask == null) return;
        // The catalog's reference tone is only a fallback. When the garment's own art has a mask,
        // its measured neutral is used, so the override sheet is shaded like the garment drawn
        // onto the skin.
        float neutral = ClothingTintCatalog.referenceTone(category, id);
        Source original = read(part(category, id));
        FabricTint.Mask fabric = original == null ? null
                : fabricMask(category, id, original);
        if (fabric != null) {
            Float measured = FABRIC_NEUTRALS.get(part(category, id));
            if (measured == null) {
                FabricTint.Neutral value = new FabricTint.Neutral();
                for (int y = fabric.minY; y < fabric.maxY; y++)
                    for (int x = fabric.minX; x < fabric.maxX; x++)
                        value.addArgb(original.pixels[y * original.width + x],
                                fabric.alpha(x, y));
                measured = value.value();
                FABRIC_NEUTRALS.put(part(category, id), measured);
            }
            neutral = measured;
        }
        // The override sheet uses its own mask but is tinted by the garment's neutral and the same
        // colour, and is resampled to DETAIL_SIZE.
        FabricTint.Palette palette = new FabricTint.Palette(color, neutral);
        int[] pixels = tintDetail(sheet.pixels, sheet.width, sheet.height,
                mask, palette, DETAIL_SIZE);
        result.put(key, pixels);
    }

    /**
     * Tints a clothing detail sheet through its fabric mask, resampling it
     * to a square of {@code outputSize} pixels.
     */
    static int[] tintDetail(int[] source, int width, int height,
            FabricTint.Mask mask, FabricTint.Palette palette, int outputSize) {
        // Rejects inconsistent sizes and a mask that does not fit the sheet before any pixel is
        // read.
        if (width <= 0 || height <= 0 || outputSize <= 0
                || source.length != width * height || !mask.fits(width, height))
            throw new IllegalArgumentException("Invalid clothing detail dimensions");
        int[] output = new int[outputSize * outputSize];
        for (int y = 0; y < outputSize; y++) {
            for (int x = 0; x < outputSize; x++) {
                // Nearest-neighbour resampling. For example, a 2048-wide sheet sampled at output
                // 1024 reads every second source column. Every output pixel goes through the
                // palette, transparent ones included.
                int sx = x * width / outputSize;
                int sy = y * height / outputSize;
                output[y * outputSize + x] = palette.argb(
                        source[sy * width + sx], mask.alpha(sx, sy));
            }
        }
        return output;
    }

    /**
     * Loads textures/clothing_tint/<category>/<id>.png as a mask for a 2048×2048 part. It returns
     * null when the sizes differ, the mask is absent or unreadable, or the art and mask resources
     * disagree on func_177240_d.
     */
    private static FabricTint.Mask fabricMask(String category, String id,
            Source source) {
        ResourceLocation key = part(category, id);
        // Size is checked before the memo, so other sizes are never recorded and always return
        // null.
        if (source.width != 64 * 32 || source.height != 64 * 32) return null;
        if (TRIED_FABRIC_MASKS.contains(key))
            return FABRIC_MASKS.get(key);
        // Marked as tried before any check, so every failure is remembered too. The lookup on
        // later calls then returns null until clear.
        TRIED_FABRIC_MASKS.add(key);
        ResourceLocation mask = new ResourceLocation("better_character",
                "textures/clothing_tint/" + category + "/" + id + ".png");
        if (!exists(mask)) return null;
        try {
            IResourceManager manager = Minecraft.func_71410_x().func_110442_L();
            try (IResource art = manager.func_110536_a(key);
                 IResource marked = manager.func_110536_a(mask)) {
                if (!art.func_177240_d().equals(
                        marked.func_177240_d())) return null;
                BufferedImage image = ImageIO.read(marked.func_110527_b());
                // Masks of any size other than 2048×2048 are ignored, so mask and art pixels line
                // up one to one.
                if (image == null || image.getWidth() != 64 * 32
                        || image.getHeight() != 64 * 32) return null;
                FabricTint.Mask coverage = new FabricTint.Mask(64 * 32,
                        64 * 32, image::getRGB);
                FABRIC_MASKS.put(key, coverage);
                return coverage;
            }
        } catch (Exception invalid) {
            return null;
        }
    }

    /**
     * Chooses the accessory's folder. A male body uses a version made for the current shirt if one
     * exists, a female body uses accessories_female if present, and everything else falls back to
     * accessories.
     */
    private static String accessory(String id, CustomizationData d) {
        String variant = "accessories_variants/clothes_top/"
                + d.getShirtId();
        if (!d.isGenderFemale() && exists(part(variant, id))) return variant;
        return d.isGenderFemale() && exists(part("accessories_female", id))
                ? "accessories_female" : "accessories";
    }

    /**
     * Paints the layers bottom to top, so later calls cover earlier ones. Equipment requests skip
     * the body pass and start from a transparent canvas with clothing only.
     */
    private static int[] compose(CustomizationData d, boolean equipment)
            throws Exception {
        int[] pixels = new int[SIZE * SIZE];
        if (!equipment) {
            layer(pixels, "body", "base", d.getBodyColor(), 0, true, false);
            layer(pixels, "faces", d.getFacesId(), d.getBodyColor(), 0, true, false);
            layer(pixels, "eyes_shadow", d.getEyesId(), d.getBodyColor(), 0, true, false);
            // Aging and scarring are tinted with the body colour and go beneath facial hair.
            for (String m : d.getMarkIds()) if (m.equals("aging_01")
                    || m.equals("scarring_01"))
                layer(pixels, "marks", m, d.getBodyColor(), 0, false, false);
            // Tattoos and makeup keep their own colours.
            for (String m : d.getMarkIds()) if (m.startsWith("tattoo_")
                    || m.equals("makeup_01"))
                layer(pixels, "marks", m, null, 0, false, false);
            // Eyebrows move up by the eyebrow offset, since a positive offset becomes a negative
            // row shift in layer. Other facial hair is not shifted.
            for (String f : d.getFacialHairIds()) layer(pixels, "facial_hair", f,
                    d.getHairColor(), f.startsWith("eyebrows_")
                            ? -d.getEyebrowOffsetY() : 0, false, false);
            // All remaining marks go over facial hair, and bleeding_ marks are multiplied rather
            // than blended.
            for (String m : d.getMarkIds()) if (!m.startsWith("tattoo_")
                    && !m.equals("makeup_01") && !m.equals("aging_01")
                    && !m.equals("scarring_01"))
                layer(pixels, "marks", m, null, 0, false, m.startsWith("bleeding_"));
            layer(pixels, "mouth", d.getFacesId(), null, 0, true, false);
            // Hair is painted here only when shown and lacking its own atlas. Any hood_ outerwear
            // makes the hair skip the OVERLAYS regions.
            if (!CustomizationCatalog.hidesHair(d.getAccessoryIds())
                    && !dedicated(d))
                layer(pixels, "hair", d.getHairId(), d.getHairColor(), 0,
                        d.getOuterwearIds().stream().anyMatch(
                                id -> id.startsWith("hood_")), false);
            // The iris goes last, tinted with the eye colour over the untinted eye art.
            layer(pixels, "eyes", d.getEyesId(), null, 0, false, false);
            layer(pixels, "iris", d.getEyesId(), d.getEyeColor(), 0, false, false);
        }
        layerClothing(pixels, "clothes_bottom", d.getPantsId(),
                d.getBottomTint());
        String topCategory = ClothingTintCatalog.materialCategory(
                "clothes_top", d.getShirtId(), d.isGenderFemale());
        // Before the shirt is drawn, the trousers are faded where the shirt art is opaque.
        suppressPants(pixels, read(part(topCategory, d.getShirtId())));
        layerClothing(pixels, topCategory, d.getShirtId(),
                d.getTopTint());
        // The headband is held back so it can be drawn after the other accessories.
        for (String a : d.getAccessoryIds())
            if (!a.equals("headband_01")) layerClothing(pixels,
                    accessory(a, d), a, d.getAccessoryTint(a));
        // On body textures with visible hair, the hair image is used as a cutout, so the headband
        // only shows where the hair art is transparent.
        if (d.getAccessoryIds().contains("headband_01"))
            layerClothing(pixels, accessory("headband_01", d),
                    "headband_01", d.getAccessoryTint("headband_01"),
                    equipment || CustomizationCatalog.hidesHair(d.getAccessoryIds()) ? null
                            : read(part("hair", d.getHairId())));
        // Outerwear is drawn in the catalog's fixed order, whatever order the ids were stored in.
        for (String outer : CustomizationCatalog.OUTERWEAR)
            if (d.getOuterwearIds().contains(outer))
                layerClothing(pixels, "clothes_outer", outer, d.getOuterwearTint(outer));
        // Four 16×16-cell blocks are narrowed for the slim model after all layers are drawn, so
        // clothing is rearranged with the body.
        if (d.isSlimModel()) for (int[] r : new int[][]{{40,16},{40,32},{32,48},{48,48}})
            slim(pixels, r[0], r[1]);
        return pixels;
    }

    /**
     * Reduces the existing trouser pixels' alpha by the top's alpha. Each rule is {source x,
     * source y, target x, target y} in cells over a 16×16-cell block, so the top's art at one
     * place fades the trousers at another.
     */
    private static void suppressPants(int[] pixels, Source top) {
        if (top == null) return;
        for (int[] r : new int[][]{{0,16,0,32},{16,48,0,48}})
            for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) {
                int sx = r[0] * 32 + x, sy = r[1] * 32 + y;
                int a = top.pixels[(sy * top.height / (64 * 32))
                        * top.width + sx * top.width / (64 * 32)] >>> 24;
                // The source is sampled in the top image's own resolution, while the target is
                // written at 2048 scale.
                int i = (r[3] * 32 + y) * 64 * 32 + r[2] * 32 + x;
                pixels[i] = (pixels[i] & 0x00ffffff)
                        | (((pixels[i] >>> 24) * (255 - a) / 255) << 24);
            }
    }

    /**
     * Copies a 16×16-cell block aside, clears it, and redraws its faces. Each rule is {source x,
     * y, width, height, target x, y, width, height} in cells. Anything not written back stays
     * transparent.
     */
    private static void slim(int[] p, int ox, int oy) {
        ox *= 32; oy *= 32;
        int[] copy = new int[(DETAIL_SIZE / 2) * (DETAIL_SIZE / 2)];
        for (int y = 0; y < DETAIL_SIZE / 2; y++) {
            System.arraycopy(p, (oy + y) * 64 * 32 + ox, copy, y * DETAIL_SIZE / 2,
                    DETAIL_SIZE / 2); Arrays.fill(p, (oy + y) * 64 * 32 + ox,
                    (oy + y) * 64 * 32 + ox + DETAIL_SIZE / 2, 0);
        }
        // Four-cell faces are squeezed into three by nearest-neighbour sampling, and the faces
        // after them shift left one cell. For example, {4,0,4,4,4,0,3,4} draws source cells 4–8
        // into target cells 4–7, with target column x reading source column x * 4 / 3.
        for (int[] f : new int[][]{{4,0,4,4,4,0,3,4},{8,0,4,4,7,0,3,4},
                {0,4,4,12,0,4,4,12},{4,4,4,12,4,4,3,12},
                {8,4,4,12,7,4,4,12},{12,4,4,12,11,4,3,12}})
            for (int y = 0; y < f[7] * 32; y++) for (int x = 0; x < f[6] * 32; x++)
                p[(oy + f[5] * 32 + y) * 64 * 32 + ox + f[4] * 32 + x] =
                        copy[(f[1] * 32 + y * f[3] / f[7]) *
                                DETAIL_SIZE / 2 + f[0] * 32 + x * f[2] / f[6]];
    }
}
