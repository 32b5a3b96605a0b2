/*
 * Builds and draws a recolored hair-extension layer around a model's head. A luminance-based tone
 * map is read once per hair from its PNG, multiplied by the requested hair color on a single
 * background thread, optionally downscaled, and registered as a dynamic texture on the main
 * thread. Render-path callers use colorAdaptiveTexture, which never waits: it returns a ready
 * texture, starts a build, or falls back to the owner's previous texture for the same hair. Ready
 * textures sit in an access-ordered map guarded by the class lock, and textures no owner points to
 * are released one per pass once their estimated size exceeds the idle budget. A generation
 * counter, bumped on reset and part of every key, makes work started before a reset be thrown
 * away, while the geometry side draws three textured boxes in head space using fixed pixel
 * rectangles of a 2048×768 atlas.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix4f;
import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.slf4j.Logger;

public final class HairExtensionRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pixel size of the atlas that the UV rectangles index; vertex divides UVs by these, and
     * textureBytes uses their ratio to estimate output height.
     */
    public static final int TEXTURE_WIDTH  = 2048;
    public static final int TEXTURE_HEIGHT = 768;

    /**
     * Each rectangle is {u0, v0, u1, v1} in atlas pixels, and each base face is 256×256.
     */
    private static final int[] BASE_UP      = { 256,   0,  512, 256};
    private static final int[] BASE_DOWN    = { 512,   0,  768, 256};
    private static final int[] BASE_RIGHT   = {   0, 256,  256, 512};
    private static final int[] BASE_FRONT   = { 256, 256,  512, 512};
    private static final int[] BASE_LEFT    = { 512, 256,  768, 512};
    private static final int[] BASE_BACK    = { 768, 256, 1024, 512};

    /**
     * Overlay side faces are 512 pixels tall (v 256..768) because they cover both overlay boxes;
     * their top and bottom faces stay 256×256.
     */
    private static final int[] OVERLAY_UP      = {1280,   0, 1536, 256};
    private static final int[] OVERLAY_DOWN    = {1536,   0, 1792, 256};
    private static final int[] OVERLAY_RIGHT   = {1024, 256, 1280, 768};
    private static final int[] OVERLAY_FRONT   = {1280, 256, 1536, 768};
    private static final int[] OVERLAY_LEFT    = {1536, 256, 1792, 768};
    private static final int[] OVERLAY_BACK    = {1792, 256, 2048, 768};

    /**
     * Equals 1/16: geometry below is in model pixels and vertex scales each coordinate by this, so
     * 4.5 becomes 0.28125.
     */
    private static final float MODEL_SCALE       = 0.0625f;
    /**
     * The base shell extends 0.01 beyond a cube of ±4 on x and z and -8..0 on y, so its faces lie
     * just outside surfaces drawn at those bounds. Negative y is up here: the top face uses normal
     * (0,-1,0).
     */
    private static final float BASE_HALF_SIZE    = 4.01f;
    private static final float BASE_TOP_Y        = -8.01f;
    private static final float BASE_BOTTOM_Y     = 0.01f;
    /**
     * Overlay boxes are wider at ±4.5; the upper one spans y -8.5..0 and the lower one 0..8,
     * sharing the plane y=0.
     */
    private static final float OVERLAY_HALF_SIZE = 4.5f;
    private static final float OVERLAY_TOP_Y     = -8.5f;
    private static final float OVERLAY_BOTTOM_Y  = 8.0f;
    /**
     * Equals 8.5/16.5, the upper box's share of the overlay's total height, so both halves keep
     * the same texel density. With 512-pixel sides, round(512×0.5151515)=264, giving the upper
     * slice v 256..520 and the lower slice v 520..768.
     */
    private static final float OVERLAY_SPLIT_FRACTION = 0.5151515f;

    private static final int[] OVERLAY_RIGHT_UPPER = verticalSlice(OVERLAY_RIGHT, 0f, OVERLAY_SPLIT_FRACTION);
    private static final int[] OVERLAY_FRONT_UPPER = verticalSlice(OVERLAY_FRONT, 0f, OVERLAY_SPLIT_FRACTION);
    private static final int[] OVERLAY_LEFT_UPPER  = verticalSlice(OVERLAY_LEFT,  0f, OVERLAY_SPLIT_FRACTION);
    private static final int[] OVERLAY_BACK_UPPER  = verticalSlice(OVERLAY_BACK,  0f, OVERLAY_SPLIT_FRACTION);

    private static final int[] OVERLAY_RIGHT_LOWER = verticalSlice(OVERLAY_RIGHT, OVERLAY_SPLIT_FRACTION, 1f);
    private static final int[] OVERLAY_FRONT_LOWER = verticalSlice(OVERLAY_FRONT, OVERLAY_SPLIT_FRACTION, 1f);
    private static final int[] OVERLAY_LEFT_LOWER  = verticalSlice(OVERLAY_LEFT,  OVERLAY_SPLIT_FRACTION, 1f);
    private static final int[] OVERLAY_BACK_LOWER  = verticalSlice(OVERLAY_BACK,  OVERLAY_SPLIT_FRACTION, 1f);

    /**
     * Caches, per texture location string, whether the extension PNG exists in the resource
     * manager or on the classpath, negative results included; only clearResourceCache and
     * onResourceReload empty it.
     */
    private static final Map<String, Boolean> RESOURCE_PRESENCE = new ConcurrentHashMap<>();
    /**
     * Set when an eviction pass stopped with idle textures still over budget. It is read and
     * written only inside code holding the class lock, which is why a plain field is enough.
     */
    private static boolean evictionPending;
    // Mantén o peso das texturas idle da LRU abaixo de 96 MiB.
    private static final long MAX_IDLE_HAIR_BYTES = 96L * 1024 * 1024;

    /**
     * Identity of one tinted texture. resources carries cacheGeneration at creation, so keys built
     * before a reset never match keys built after it; callers mask color to 24 bits;
     * outputResolution is the target width.
     */
    private record HairTextureKey(String hairId, int color, int resources, int outputResolution) {}
    /**
     * Compact tone map of one source image: for each pixel with non-zero alpha, its row-major
     * index y×width+x, its alpha, and its luminance relative to the image's mean. Transparent
     * pixels are not stored.
     */
    private record ToneAtlas(int width, int height, int[] positions, byte[] alphas, float[] factors) {}

    /**
     * Tone maps by hair id, shared by all colors of that hair so the source PNG is decoded once
     * between resets.
     */
    private static final Map<String, ToneAtlas> TONE_ATLASES = new ConcurrentHashMap<>();

    /** LRU por orde de acceso das texturas tinguidas. */
    private static final Map<HairTextureKey, ResourceLocation> COLORED_TEXTURES =
            new LinkedHashMap<>(32, 0.75f, true);

    /** Última textura tinguida resolta por cada propietario (xogador ou preview). */
    private static final Map<Object, HairTextureKey> OWNER_TEXTURES =
            new ConcurrentHashMap<>();
    /**
     * In-flight builds by key, so concurrent requests for the same texture share one future and
     * one task; entries remove themselves when their future completes.
     */
    private static final Map<HairTextureKey, CompletableFuture<ResourceLocation>> PENDING_TEXTURES =
            new ConcurrentHashMap<>();
    /**
     * One worker with a 64-slot queue, so builds run strictly one at a time; the daemon thread
     * does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor TINT_EXECUTOR = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64),
            runnable -> {
                Thread thread = new Thread(runnable, "Better Character Hair Tint");
                thread.setDaemon(true);
                return thread;
            },
            (runnable, executor) -> {
                // When the queue is full, the oldest queued task is dropped and its future fails,
                // freeing a slot so the newest request is queued instead.
                Runnable discarded = executor.getQueue().poll();
                if (discarded instanceof TintTask task) task.discard();
                if (!executor.isShutdown()) executor.execute(runnable);
            });
    /**
     * Volatile because it is read without the lock on the tint thread, on the main thread and by
     * callers building keys.
     */
    private static volatile int cacheGeneration;

    /** Marxe mínima dos canles para que as cores extremas conserven o detalle do ton. */
    private static final int EXTREME_TINT_MARGIN = 18;

    private HairExtensionRenderer() {}

    public static synchronized void clearResourceCache() {
        // Bumping the generation makes any build still queued or running fail its check on
        // completion and close its image instead of registering it.
        cacheGeneration++;
        Minecraft minecraft = Minecraft.getInstance();
        // Every cached texture is released, not just idle ones, since the owner links that keep
        // textures active are cleared below as well.
        for (ResourceLocation texture : COLORED_TEXTURES.values()) {
            minecraft.getTextureManager().release(texture);
        }
        COLORED_TEXTURES.clear();
        OWNER_TEXTURES.clear();
        evictionPending = false;
        // Waiting callers receive null rather than a failure.
        PENDING_TEXTURES.values().forEach(future -> future.complete(null));
        PENDING_TEXTURES.clear();
        TONE_ATLASES.clear();
        RESOURCE_PRESENCE.clear();
    }

    /**
     * Unlike clearResourceCache, this leaves COLORED_TEXTURES and OWNER_TEXTURES intact:
     * old-generation textures keep serving as lastColorTexture fallbacks until owners resolve new
     * keys, after which they become idle and fall under the eviction budget.
     */
    public static synchronized void onResourceReload() {
        cacheGeneration++;
        PENDING_TEXTURES.values().forEach(future -> future.complete(null));
        PENDING_TEXTURES.clear();
        TONE_ATLASES.clear();
        RESOURCE_PRESENCE.clear();
    }

    /** Descarta a textura asociada a un propietario. */
    public static synchronized void invalidate(Object ownerKey) {
        invalidateOwners(Collections.singleton(ownerKey));
    }

    public static synchronized void invalidateOwners(Collection<?> ownerKeys) {
        if (ownerKeys == null || ownerKeys.isEmpty()) return;
        for (Object ownerKey : ownerKeys) OWNER_TEXTURES.remove(ownerKey);
        // Dropping owner links may turn their textures idle, so the budget is rechecked; since one
        // pass releases at most one texture, the flag keeps later pumpCacheMaintenance calls
        // working.
        evictionPending = true;
        evictColoredTextures();
    }

    public static synchronized void pumpCacheMaintenance() {
        // Exits cheaply when the last pass already brought idle textures within budget; otherwise
        // each call releases at most one more.
        if (!evictionPending) return;
        evictColoredTextures();
    }

    public static boolean shouldRender(CustomizationData data) {
        if (data == null || data.getHairId() == null || "none".equals(data.getHairId())) {
            return false;
        }
        // Hair is also hidden when CustomizationCatalog reports that the worn accessories hide it.
        return !CustomizationCatalog.hidesHair(data.getAccessoryIds());
    }

    public static boolean showLongOverlay(CustomizationData data) {
        // Any outerwear id starting with "hood_" suppresses the lower overlay; null data gives
        // false.
        return data != null
                && data.getOuterwearIds().stream().noneMatch(id -> id.startsWith("hood_"));
    }

    public static boolean isColorTextureReady(CustomizationData data) {
        // Returns true when there is nothing to tint (hair not drawn or no extension PNG), so
        // callers waiting on readiness never block on such data.
        if (!shouldRender(data) || extensionTexture(data.getHairId()) == null) return true;
        // Built exactly like the key in colorAdaptiveTexture, with the current generation and
        // configured resolution, so readiness here means a cache hit there.
        HairTextureKey key = new HairTextureKey(data.getHairId(), data.getHairColor() & 0xFFFFFF,
                cacheGeneration, BetterCharacterClientConfig.composedTextureResolution());
        // containsKey does not count as an access, so unlike get it leaves the LRU order
        // unchanged.
        synchronized (HairExtensionRenderer.class) { return COLORED_TEXTURES.containsKey(key); }
    }

    public static ResourceLocation extensionTexture(String hairId) {
        if (hairId == null || "none".equals(hairId)) return null;
        // For hair id "x" this is better_character:textures/customization/hair_extensions/x.png.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "better_character", "textures/customization/hair_extensions/" + hairId + ".png");
        // Cachéase a presenza do recurso para non consultalo en cada chamada.
        Boolean cachedPresence = RESOURCE_PRESENCE.get(location.toString());
        if (cachedPresence != null) return cachedPresence ? location : null;
        // Checks the resource manager first and then assets/<namespace>/<path> on the classpath,
        // the same places openExtensionResource reads from.
        boolean present = Minecraft.getInstance()
                .getResourceManager().getResource(location).isPresent()
                || classpathResource(location) != null;
        RESOURCE_PRESENCE.put(location.toString(), present);
        return present ? location : null;
    }

    /**
     * Resolve a textura tinguida sen bloquear. Mentres se xera, devolve a última
     * textura lista do propietario para o mesmo cabelo.
     */
    public static ResourceLocation colorAdaptiveTexture(Object ownerKey, String hairId, int hairColor) {
        ResourceLocation sourceLocation = extensionTexture(hairId);
        // The owner link is dropped so no stale fallback is kept for hair without an extension.
        if (sourceLocation == null) { OWNER_TEXTURES.remove(ownerKey); return null; }
        HairTextureKey key = new HairTextureKey(hairId, hairColor & 0xFFFFFF, cacheGeneration,
                BetterCharacterClientConfig.composedTextureResolution());
        ResourceLocation cached;
        // A LRU compártese co fío principal e só se le baixo o bloqueo da clase.
        synchronized (HairExtensionRenderer.class) { cached = COLORED_TEXTURES.get(key); }
        if (cached != null) {
            // Recording the owner marks this key active so eviction skips it, and may leave the
            // owner's previous key idle; the eviction pass runs right after for that reason.
            OWNER_TEXTURES.put(ownerKey, key);
            synchronized (HairExtensionRenderer.class) { evictColoredTextures(); }
            return cached;
        }
        // getNow is non-null only if the future had already completed, for example when
        // requestColoredTexture finds the key cached; a failed or discarded build becomes null
        // here instead of throwing.
        ResourceLocation generated = requestColoredTexture(key, sourceLocation)
                .exceptionally(error -> null).getNow(null);
        if (generated != null) {
            OWNER_TEXTURES.put(ownerKey, key);
            synchronized (HairExtensionRenderer.class) { evictColoredTextures(); }
            return generated;
        }
        // While the new color builds, the owner keeps showing its previous color of the same hair,
        // if that texture still exists.
        return lastColorTexture(ownerKey, hairId);
    }

    /** Devolve a última textura lista do propietario se segue a corresponder ao mesmo cabelo. */
    public static ResourceLocation lastColorTexture(Object ownerKey, String expectedHairId) {
        HairTextureKey previous = OWNER_TEXTURES.get(ownerKey);
        if (previous == null) return null;
        // A hair change invalidates the fallback; the two-argument remove drops the mapping only
        // if no newer key was recorded meanwhile.
        if (expectedHairId == null || !previous.hairId().equals(expectedHairId)) {
            OWNER_TEXTURES.remove(ownerKey, previous); return null;
        }
        synchronized (HairExtensionRenderer.class) {
            ResourceLocation texture = COLORED_TEXTURES.get(previous);
            // The previous texture was evicted or cleared, so the stale link is dropped as well.
            if (texture == null) OWNER_TEXTURES.remove(ownerKey, previous);
            return texture;
        }
    }

    public static RenderType previewRenderType(ResourceLocation texture) {
        // Use with renderPreview, whose vertices match this type's format; the reversed faces
        // emitted by quad supply the back side.
        return RenderType.text(texture);
    }

    public static RenderType worldRenderType(ResourceLocation texture) {
        // Use with renderWorld, which supplies overlay and normals; no extra back faces are
        // emitted for this type.
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Prepara a textura tinguida con antelación. */
    public static CompletableFuture<Void> prewarmColorTexture(String hairId, int hairColor) {
        ResourceLocation sourceLocation = extensionTexture(hairId);
        if (sourceLocation == null) return CompletableFuture.completedFuture(null);
        HairTextureKey key = new HairTextureKey(hairId, hairColor & 0xFFFFFF, cacheGeneration,
                BetterCharacterClientConfig.composedTextureResolution());
        synchronized (HairExtensionRenderer.class) {
            if (COLORED_TEXTURES.containsKey(key)) return CompletableFuture.completedFuture(null);
        }
        // The value is discarded; a failed or discarded build still completes the returned future
        // exceptionally.
        return requestColoredTexture(key, sourceLocation).thenApply(ignored -> null);
    }

    private static CompletableFuture<ResourceLocation> requestColoredTexture(
            HairTextureKey key, ResourceLocation sourceLocation) {
        synchronized (HairExtensionRenderer.class) {
            ResourceLocation ready = COLORED_TEXTURES.get(key);
            if (ready != null) return CompletableFuture.completedFuture(ready);
        }
        // Fast path before allocating; putIfAbsent below settles races so that only one task is
        // submitted per key.
        CompletableFuture<ResourceLocation> existing = PENDING_TEXTURES.get(key);
        if (existing != null) return existing;
        CompletableFuture<ResourceLocation> created = new CompletableFuture<>();
        existing = PENDING_TEXTURES.putIfAbsent(key, created);
        if (existing != null) return existing;
        // Captured at submission; the main-thread callback compares it with the live counter
        // before registering.
        int generation = cacheGeneration;
        // Registered before submission so the pending entry disappears however the future ends:
        // success, null from a reset, a build error, or discard by the rejection handler. The
        // two-argument remove leaves a newer future for the same key alone.
        created.whenComplete((result, exception) -> PENDING_TEXTURES.remove(key, created));
        // A full queue triggers the rejection handler, which discards the oldest queued task
        // rather than this one.
        TINT_EXECUTOR.execute(new TintTask(key, sourceLocation, generation, created));
        return created;
    }

    private static void buildColoredTexture(HairTextureKey key, ResourceLocation sourceLocation,
            int generation, CompletableFuture<ResourceLocation> future) {
        try {
            // Atlases are shared per hair id; with putIfAbsent the first one stored wins.
            ToneAtlas atlas = TONE_ATLASES.get(key.hairId());
            if (atlas == null) {
                atlas = readToneAtlas(sourceLocation);
                ToneAtlas existing = TONE_ATLASES.putIfAbsent(key.hairId(), atlas);
                if (existing != null) atlas = existing;
            }
            // Tinting and downscaling run on the tint thread; only registration needs the main
            // thread.
            NativeImage image = downscaleForUpload(
                    tintAtlas(atlas, key.color()), key.outputResolution());
            // Hair "a", color 0x8040ff, generation 2 and resolution 1024 give
            // better_character:hair_extension_colored/a_8040ff_r2_1024, so each generation
            // registers under a new name.
            ResourceLocation generated = ResourceLocation.fromNamespaceAndPath(
                    "better_character", "hair_extension_colored/" + key.hairId() + "_"
                    + String.format("%06x", key.color()) + "_r" + key.resources() + "_"
                    + key.outputResolution());
            Minecraft.getInstance().execute(() -> {
                // A reset happened since submission: the image holds native memory and must be
                // closed, and waiters get null.
                if (generation != cacheGeneration) {
                    image.close();
                    future.complete(null);
                    return;
                }
                Minecraft.getInstance().getTextureManager().register(
                        generated, new DynamicTexture(image));
                synchronized (HairExtensionRenderer.class) {
                    // put counts as an access and places the new texture at the most-recent end;
                    // eviction then checks the budget with it included.
                    COLORED_TEXTURES.put(key, generated);
                    evictColoredTextures();
                }
                future.complete(generated);
            });
        } catch (Exception e) {
            LOGGER.warn("[better_character] N\u00e3o foi poss\u00edvel preparar a cor da extens\u00e3o {}",
                    key.hairId(), e);
            // Errors while reading or tinting are logged and passed to waiters;
            // colorAdaptiveTexture maps them to null.
            future.completeExceptionally(e);
        }
    }

    private static ToneAtlas readToneAtlas(ResourceLocation sourceLocation) throws IOException {
        NativeImage image;
        try (InputStream is = openExtensionResource(sourceLocation)) { image = NativeImage.read(is); }
        // First pass: the mean luminance over pixels with non-zero alpha becomes the neutral tone.
        double sum = 0.0;
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) {
            int pixel = image.getPixelRGBA(x, y);
            if (unpackA(pixel) != 0) { sum += luminance(pixel); count++; }
        }
        // A fully transparent image gives count 0, empty arrays and the neutral default of 128.
        float neutral = count == 0 ? 128.0f : (float) (sum / count);
        int[] positions = new int[count];
        byte[] alphas = new byte[count];
        float[] factors = new float[count];
        int index = 0;
        // Second pass uses the same alpha test, so exactly count entries are filled. Pixels are
        // visited column by column, but each stores its own row-major index.
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) {
            int pixel = image.getPixelRGBA(x, y);
            int alpha = unpackA(pixel);
            if (alpha == 0) continue;
            positions[index] = y * image.getWidth() + x;
            alphas[index] = (byte) alpha;
            // Factor is luminance over neutral, clamped to 0..2.2: with neutral 100, luminance 150
            // gives 1.5 and 250 gives 2.2. Below a neutral of 1 the ratio would blow up, so every
            // factor becomes 1.
            factors[index] = neutral < 1.0f ? 1.0f : Math.max(0.0f, Math.min(2.2f, luminance(pixel) / neutral));
            index++;
        }
        ToneAtlas atlas = new ToneAtlas(image.getWidth(), image.getHeight(), positions, alphas, factors);
        // The decoded image is closed; only the arrays are kept.
        image.close();
        return atlas;
    }

    /** Usa o recurso do xestor de recursos e, se falta, o do classpath. */
    private static InputStream openExtensionResource(ResourceLocation location) throws IOException {
        Optional<Resource> resource =
                Minecraft.getInstance().getResourceManager().getResource(location);
        // The caller closes the returned stream.
        if (resource.isPresent()) return resource.get().open();
        InputStream fallback = HairExtensionRenderer.class.getClassLoader()
                .getResourceAsStream(classpathPath(location));
        if (fallback != null) return fallback;
        throw new IOException("Hair extension resource not found: " + location);
    }

    private static URL classpathResource(ResourceLocation location) {
        return HairExtensionRenderer.class.getClassLoader().getResource(classpathPath(location));
    }

    private static String classpathPath(ResourceLocation location) {
        // For better_character:textures/x.png this gives assets/better_character/textures/x.png.
        return "assets/" + location.getNamespace() + "/" + location.getPath();
    }

    /** Tingue só os píxeles opacos; o resto do atlas queda transparente. */
    private static NativeImage tintAtlas(ToneAtlas atlas, int hairColor) {
        NativeImage image = new NativeImage(atlas.width(), atlas.height(), true);
        // Each channel of the adjusted tint is multiplied by the pixel's factor: tint (128,64,255)
        // with factor 1.5 gives (192,96,255), blue clamped from 383.
        int safeHairColor = preserveExtremeToneDetail(hairColor);
        int tr = (safeHairColor >> 16) & 0xFF, tg = (safeHairColor >> 8) & 0xFF, tb = safeHairColor & 0xFF;
        for (int index = 0; index < atlas.positions().length; index++) {
            int position = atlas.positions()[index];
            // Decodes the row-major index stored by readToneAtlas.
            int x = position % atlas.width(), y = position / atlas.width();
            float factor = atlas.factors()[index];
            // Alpha is copied unchanged from the source; only color comes from the tint.
            image.setPixelRGBA(x, y, pack(clamp255(Math.round(tr * factor)),
                    clamp255(Math.round(tg * factor)), clamp255(Math.round(tb * factor)),
                    atlas.alphas()[index] & 0xFF));
        }
        return image;
    }

    /** Redución con media ponderada polo alfa ata a resolución de destino. */
    private static NativeImage downscaleForUpload(NativeImage source, int targetWidth) {
        // No upscaling: when the target is at least as wide, the source is returned as is.
        if (targetWidth >= source.getWidth()) return source;
        // The factor is an integer ratio of widths: 2048 wide to 512 gives scale 4 and height
        // 768/4=192. Leftover columns or rows from a non-divisible width are ignored.
        int scale = source.getWidth() / targetWidth, targetHeight = source.getHeight() / scale;
        NativeImage target = new NativeImage(targetWidth, targetHeight, true);
        int samples = scale * scale;
        for (int x = 0; x < targetWidth; x++) for (int y = 0; y < targetHeight; y++) {
            long sumR = 0, sumG = 0, sumB = 0; int sumA = 0;
            for (int dx = 0; dx < scale; dx++) for (int dy = 0; dy < scale; dy++) {
                int pixel = source.getPixelRGBA(x * scale + dx, y * scale + dy), alpha = unpackA(pixel);
                // Color is weighted by alpha so transparent texels do not pull edge colors toward
                // their own RGB. In a 2×2 block with two texels of red 200 at alpha 255 and two
                // transparent ones, red stays 200 and alpha becomes 510/4=127.
                sumR += (long) unpackR(pixel) * alpha; sumG += (long) unpackG(pixel) * alpha;
                sumB += (long) unpackB(pixel) * alpha; sumA += alpha;
            }
            int red = sumA == 0 ? 0 : (int) (sumR / sumA), green = sumA == 0 ? 0 : (int) (sumG / sumA);
            int blue = sumA == 0 ? 0 : (int) (sumB / sumA); sumA /= samples;
            target.setPixelRGBA(x, y, pack(red, green, blue, sumA));
        }
        // The source is consumed here; the caller owns only the returned image.
        source.close();
        return target;
    }

    /** Afasta as cores extremas do negro e do branco sen cambiar a tonalidade. */
    private static int preserveExtremeToneDetail(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // A tint whose brightest channel is below 18 is scaled up proportionally until that
        // channel reaches 18, so (9,3,0) becomes (18,6,0). Multiplying a near-black tint by tone
        // factors would otherwise flatten all shading to black.
        if (max < EXTREME_TINT_MARGIN) {
            // O negro puro pasa a un gris moi escuro.
            if (max == 0) return 0x121212;
            float scale = EXTREME_TINT_MARGIN / (float) max;
            return (clamp255(Math.round(r * scale)) << 16) | (clamp255(Math.round(g * scale)) << 8)
                    | clamp255(Math.round(b * scale));
        }
        int ceiling = 255 - EXTREME_TINT_MARGIN;
        // Near-white tints, with every channel above 237, are scaled down so the brightest reaches
        // 237: white becomes (237,237,237), leaving room for factors above 1 before clamping at
        // 255.
        if (min > ceiling) {
            float scale = ceiling / (float) max;
            return (clamp255(Math.round(r * scale)) << 16) | (clamp255(Math.round(g * scale)) << 8)
                    | clamp255(Math.round(b * scale));
        }
        // Mid-range colors pass through, masked to 24 bits.
        return rgb & 0xFFFFFF;
    }

    /** Libera texturas idle cando o seu peso supera 96 MiB. */
    private static void evictColoredTextures() {
        // Keys any owner still points at are active and are neither counted nor evicted. Callers
        // must hold the class lock, since COLORED_TEXTURES is iterated and modified here.
        Set<HairTextureKey> active = Set.copyOf(OWNER_TEXTURES.values());
        long idleBytes = 0;
        for (HairTextureKey key : COLORED_TEXTURES.keySet()) {
            if (!active.contains(key)) idleBytes += textureBytes(key);
        }
        // With the 96 MiB budget, exactly 64 idle textures 1024 wide (1,572,864 bytes each) fit.
        if (idleBytes <= MAX_IDLE_HAIR_BYTES) {
            evictionPending = false;
            return;
        }
        // Iteration starts at the least recently used entry, so the oldest idle texture is
        // released first.
        Iterator<Map.Entry<HairTextureKey, ResourceLocation>> iterator =
                COLORED_TEXTURES.entrySet().iterator();
        int released = 0;
        while (idleBytes > MAX_IDLE_HAIR_BYTES && iterator.hasNext() && released < 1) {
            Map.Entry<HairTextureKey, ResourceLocation> entry = iterator.next();
            HairTextureKey removedKey = entry.getKey();
            // Active entries are skipped and keep their place in the LRU.
            if (active.contains(removedKey)) continue;
            ResourceLocation removed = entry.getValue();
            iterator.remove();
            idleBytes -= textureBytes(removedKey);
            // Removing the entry alone would leave the texture registered; release frees it in the
            // texture manager.
            Minecraft.getInstance().getTextureManager().release(removed);
            released++;
        }
        // Non comer toda a LRU nunha soa pasada; expulsa o excedente incremental de 1 en 1.
        evictionPending = idleBytes > MAX_IDLE_HAIR_BYTES;
    }

    /** Bytes RGBA da textura á resolución de saída. */
    private static long textureBytes(HairTextureKey key) {
        int width = key.outputResolution();
        // Height assumes the atlas's 2048:768 ratio: width 1024 gives 384, so 1024×384×4 =
        // 1,572,864 bytes. It is an estimate from the key, not a read of the actual texture.
        int height = TEXTURE_HEIGHT * width / TEXTURE_WIDTH;
        return (long) width * height * 4L;
    }

    private static float luminance(int pixel) {
        // Rec. 601 luma weights over 0..255 channels.
        return unpackR(pixel) * 0.299f + unpackG(pixel) * 0.587f + unpackB(pixel) * 0.114f;
    }

    /**
     * Reverse of pack: red in the low byte, alpha in the top byte.
     */
    private static int unpackR(int pixel) { return pixel & 0xFF; }
    private static int unpackG(int pixel) { return (pixel >> 8) & 0xFF; }
    private static int unpackB(int pixel) { return (pixel >> 16) & 0xFF; }
    private static int unpackA(int pixel) { return (pixel >> 24) & 0xFF; }
    /** Crea o empaquetado ABGR que usa {@link NativeImage} no seu sistema little-endian. */
    private static int pack(int r, int g, int b, int a) {
        return (r & 0xFF) | ((g & 0xFF) << 8) | ((b & 0xFF) << 16) | ((a & 0xFF) << 24);
    }

    private static int clamp255(int value) { return Math.max(0, Math.min(255, value)); }

    /** Variante para o preview da GUI: sen sombreado e con cara traseira. */
    public static void renderPreview(PoseStack stack,
                                     ModelPart head,
                                     ModelPart body,
                                     VertexConsumer consumer,
                                     int light,
                                     int overlay,
                                     float alpha,
                                     boolean showLongOverlay) {
        render(stack, head, body, consumer, light, overlay, alpha, false, showLongOverlay);
    }

    /** Variante para entidades reais con brillo do mundo; o preview conserva a luz plana. */
    public static void renderWorld(PoseStack stack,
                                   ModelPart head,
                                   ModelPart body,
                                   VertexConsumer consumer,
                                   int light,
                                   int overlay,
                                   float alpha,
                                   boolean showLongOverlay) {
        render(stack, head, body, consumer, light, overlay, alpha, true, showLongOverlay);
    }

    private static void render(PoseStack stack, ModelPart head, ModelPart body,
                               VertexConsumer consumer,
                               int light, int overlay, float alpha, boolean shaded, boolean showLongOverlay) {
        // Fully transparent requests draw nothing.
        if (alpha <= 0.0f) return;
        // Sen tinte de vértice: a cor xa vén na textura.
        float r = 1.0f;
        float g = 1.0f;
        float b = 1.0f;

        // Drawing in head space makes the hair follow the head's rotation; popPose restores the
        // caller's stack.
        stack.pushPose();
        head.translateAndRotate(stack);

        // The base shell draws all six faces.
        box(stack.last(), consumer, light, BASE_HALF_SIZE, BASE_TOP_Y, BASE_BOTTOM_Y,
                BASE_UP, BASE_DOWN, BASE_RIGHT, BASE_FRONT, BASE_LEFT, BASE_BACK,
                true, true, overlay, r, g, b, alpha, shaded);
        // The upper overlay has no bottom face and the lower one no top face, so nothing is drawn
        // on their shared y=0 plane.
        box(stack.last(), consumer, light, OVERLAY_HALF_SIZE, OVERLAY_TOP_Y, 0.0f,
                OVERLAY_UP, OVERLAY_DOWN, OVERLAY_RIGHT_UPPER, OVERLAY_FRONT_UPPER,
                OVERLAY_LEFT_UPPER, OVERLAY_BACK_UPPER,
                true, false, overlay, r, g, b, alpha, shaded);
        // The lower half is skipped when outerwear hides it or the body part is invisible; a null
        // body counts as visible.
        if (showLongOverlay && (body == null || body.visible)) {
            box(stack.last(), consumer, light, OVERLAY_HALF_SIZE, 0.0f, OVERLAY_BOTTOM_Y,
                    OVERLAY_UP, OVERLAY_DOWN, OVERLAY_RIGHT_LOWER, OVERLAY_FRONT_LOWER,
                    OVERLAY_LEFT_LOWER, OVERLAY_BACK_LOWER,
                    false, true, overlay, r, g, b, alpha, shaded);
        }

        stack.popPose();
    }

    private static int[] verticalSlice(int[] uv, float start, float end) {
        // Keeps u and cuts v by fractions of the rectangle's height, rounding each edge;
        // OVERLAY_SPLIT_FRACTION shows the numbers.
        int height = uv[3] - uv[1];
        return new int[]{
                uv[0], uv[1] + Math.round(height * start),
                uv[2], uv[1] + Math.round(height * end)
        };
    }

    private static void box(PoseStack.Pose pose, VertexConsumer out, int light, float halfSize,
                            float topY, float bottomY, int[] up, int[] down, int[] right, int[] front,
                            int[] left, int[] back, boolean renderTop, boolean renderBottom,
                            int overlay, float r, float g, float b, float alpha,
                            boolean shaded) {
        // Each face lists its corners in the order quad assigns texture corners: top-right,
        // top-left, bottom-left, bottom-right of the UV rectangle.
        float min = -halfSize;
        float max = halfSize;

        // Fronte (-Z).
        quad(pose, out, light, max, topY, min, min, topY, min, min, bottomY, min, max, bottomY, min,
                front, 0, 0, -1, overlay, r, g, b, alpha, shaded);
        // Atrás (+Z).
        quad(pose, out, light, min, topY, max, max, topY, max, max, bottomY, max, min, bottomY, max,
                back, 0, 0, 1, overlay, r, g, b, alpha, shaded);
        // Dereita do personaxe (-X).
        quad(pose, out, light, min, topY, min, min, topY, max, min, bottomY, max, min, bottomY, min,
                right, -1, 0, 0, overlay, r, g, b, alpha, shaded);
        // Esquerda do personaxe (+X).
        quad(pose, out, light, max, topY, max, max, topY, min, max, bottomY, min, max, bottomY, max,
                left, 1, 0, 0, overlay, r, g, b, alpha, shaded);
        // Top and bottom faces are optional so stacked boxes can omit their shared face.
        if (renderTop) {
            quad(pose, out, light, max, topY, max, min, topY, max, min, topY, min, max, topY, min,
                    up, 0, -1, 0, overlay, r, g, b, alpha, shaded);
        }
        if (renderBottom) {
            quad(pose, out, light, max, bottomY, min, min, bottomY, min, min, bottomY, max, max, bottomY, max,
                    down, 0, 1, 0, overlay, r, g, b, alpha, shaded);
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer out, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int[] uv, float nx, float ny, float nz,
                             int overlay, float r, float g, float b, float alpha,
                             boolean shaded) {
        // Vertices a, b, c, d receive texture corners (u1,v0), (u0,v0), (u0,v1), (u1,v1).
        vertex(pose, out, light, ax, ay, az, uv[2], uv[1], nx, ny, nz, overlay, r, g, b, alpha, shaded);
        vertex(pose, out, light, bx, by, bz, uv[0], uv[1], nx, ny, nz, overlay, r, g, b, alpha, shaded);
        vertex(pose, out, light, cx, cy, cz, uv[0], uv[3], nx, ny, nz, overlay, r, g, b, alpha, shaded);
        vertex(pose, out, light, dx, dy, dz, uv[2], uv[3], nx, ny, nz, overlay, r, g, b, alpha, shaded);

        // O preview usa o tipo text() sen cara traseira; a entidade usa cutout sen cull.
        if (!shaded) {
            // The same four vertices in reverse order with the normal negated form a back face, so
            // the unshaded preview also shows the inside of each box.
            vertex(pose, out, light, dx, dy, dz, uv[2], uv[3], -nx, -ny, -nz, overlay, r, g, b, alpha, false);
            vertex(pose, out, light, cx, cy, cz, uv[0], uv[3], -nx, -ny, -nz, overlay, r, g, b, alpha, false);
            vertex(pose, out, light, bx, by, bz, uv[0], uv[1], -nx, -ny, -nz, overlay, r, g, b, alpha, false);
            vertex(pose, out, light, ax, ay, az, uv[2], uv[1], -nx, -ny, -nz, overlay, r, g, b, alpha, false);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer out, int light,
                               float x, float y, float z, int u, int v,
                               float nx, float ny, float nz,
                               int overlay, float r, float g, float b, float alpha,
                               boolean shaded) {
        Matrix4f matrix = pose.pose();
        // Positions go from model pixels to blocks and UVs from atlas pixels to 0..1, e.g. u 1280
        // becomes 0.625 and v 256 becomes 0.3333.
        VertexConsumer vertex = out.addVertex(matrix, x * MODEL_SCALE, y * MODEL_SCALE, z * MODEL_SCALE)
                .setColor(r, g, b, alpha)
                .setUv(u / (float) TEXTURE_WIDTH, v / (float) TEXTURE_HEIGHT);
        if (shaded) {
            // setNormal with the pose transforms the normal so lighting follows the head's
            // rotation.
            vertex.setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
        } else {
            // O tipo text() só leva luz, sen overlay nin normal.
            vertex.setLight(light);
        }
    }

    /** Tarefa de tintura que se descarta se a cola se enche con solicitudes máis recentes. */
    private static final class TintTask implements Runnable {
        /**
         * Carries everything buildColoredTexture needs, including the generation captured at
         * submission.
         */
        private final HairTextureKey key;
        private final ResourceLocation source;
        private final int generation;
        private final CompletableFuture<ResourceLocation> future;

        private TintTask(HairTextureKey key, ResourceLocation source, int generation,
                         CompletableFuture<ResourceLocation> future) {
            this.key = key;
            this.source = source;
            this.generation = generation;
            this.future = future;
        }

        @Override
        public void run() { buildColoredTexture(key, source, generation, future); }

        /**
         * Called by the rejection handler for a queued task that never ran: waiters see a failure,
         * colorAdaptiveTexture turns it into null, and the completion hook removes the pending
         * entry.
         */
        private void discard() {
            future.completeExceptionally(new RejectedExecutionException(
                    "Tintura substitu\u00edda por uma solicita\u00e7\u00e3o mais recente"));
        }
    }
}
