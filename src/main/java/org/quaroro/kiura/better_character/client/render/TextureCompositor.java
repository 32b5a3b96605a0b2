/*
 * Composes character skin atlases on a 2048-pixel canvas from layered PNG parts, registers them as
 * GPU textures and returns their locations by cache key. Getters compare the signature cached for
 * a key with the one the requested data yields. A match returns at once; otherwise the atlas is
 * composed synchronously or on a background executor, whose result reaches the render thread
 * through Minecraft.execute or the paced world-upload queue. PENDING_BUILDS markers and
 * cacheGeneration form the cancellation token that background jobs recheck before publishing.
 * Equal signatures share one reference-counted texture, idle textures are released over a byte
 * budget, and decoded-art caches are cleared under COMPOSE_LOCK.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.customization.ClothingTintCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.slf4j.Logger;

/**
 * All state is static. CACHE, PUBLISHED_DATA and SHARED_TEXTURES are access-ordered or plain
 * LinkedHashMaps, so every read or write of them happens inside synchronized (CACHE). The
 * concurrent maps and queues are the only structures touched from worker threads without that
 * lock.
 */
public class TextureCompositor {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Sources already warned about, so each missing or odd-sized PNG is logged only once.
     * clearSourceCachesLocked empties both sets, so a later reload can warn again.
     */
    private static final Set<String> WARNED_MISSING_ART = ConcurrentHashMap.newKeySet();
    private static final Set<String> WARNED_BAD_SIZE = ConcurrentHashMap.newKeySet();

    /** Side of the composition canvas in pixels. */
    private static final int SIZE = 2048;
    /**
     * 64 MiB is 67,108,864 bytes of registered textures that no key owns. At the full 2048
     * resolution one atlas takes 2048*2048*4 = 16 MiB, so four idle atlases fit and a fifth
     * triggers eviction.
     */
    private static final long MAX_IDLE_TEXTURE_BYTES = 64L * 1024L * 1024L;
    /**
     * Caps how many textures one evictIdleTextures pass releases. Any excess stays flagged in
     * idleEvictionPending and is worked off by pumpCacheMaintenance on later ticks, spreading GPU
     * releases over several frames.
     */
    private static final int MAX_TEXTURE_RELEASES_PER_TICK = 2;

    /**
     * Published texture for one key: the signature it was composed from and the shared location it
     * points at. Several keys can hold equal entries that point at the same location.
     */
    private record CachedTexture(String signature, ResourceLocation location) {}

    /**
     * Access-ordered, so even get() reorders entries, which is why every read happens inside
     * synchronized (CACHE). Keys are the caller's cacheKey plus derived strings such as cacheKey +
     * "_chest" and owner + "_equipment_" + slim.
     */
    private static final Map<Object, CachedTexture> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Copy of the data each key was last published with. renderedData reads it so that limb
     * geometry follows the visible texture rather than the newest draft.
     */
    private static final Map<Object, CustomizationData> PUBLISHED_DATA = new LinkedHashMap<>();
    /**
     * Signature to registered texture. It is access-ordered so that evictIdleTextures, which
     * iterates from the start, meets the least recently used idle entries first.
     */
    private static final Map<String, SharedTexture> SHARED_TEXTURES =
            new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Maps a key to the signature a build for that key is still wanted for. Background jobs
     * compare against it before and after composing. Removing or replacing an entry is how a job
     * is cancelled, and putting an equal signature again is how duplicates are skipped.
     */
    private static final Map<Object, String> PENDING_BUILDS = new ConcurrentHashMap<>();
    /**
     * Futures handed out by prewarmAsync per pair key, so repeated calls for the same pending pair
     * share one future. Each future removes itself when it completes.
     */
    private static final Map<Object, CompletableFuture<Void>> PREWARM_COMPLETIONS =
            new ConcurrentHashMap<>();
    /**
     * Set when an owner is detached, or when the idle budget is still exceeded after a capped
     * pass. pumpCacheMaintenance runs eviction only while it is true.
     */
    private static boolean idleEvictionPending;

    /**
     * A fully composed world pair waiting for its paced upload. It carries the generation and pair
     * signature needed to check that it is still wanted, and it owns its images until they are
     * uploaded or closed.
     */
    private record PendingWorldUpload(
            Object pairKey,
            String pairSignature,
            int generation,
            Object cacheKey,
            Object chestKey,
            String frontSignature,
            String chestSignature,
            NativeImage front,
            NativeImage chest,
            CustomizationData data) {}

    /**
     * Registered texture shared by every key whose signature matches. owners counts those keys,
     * and bytes is width*height*4 for the idle budget. Both are changed only under CACHE.
     */
    private static final class SharedTexture {
        private final ResourceLocation location;
        private final long bytes;
        private int owners;

        private SharedTexture(ResourceLocation location, long bytes) {
            this.location = location;
            this.bytes = bytes;
        }
    }

    /**
     * Single daemon thread that runs only the newest work per key. Resubmitting a key that is
     * still queued replaces its Runnable without queuing the key twice, and a full key queue drops
     * its oldest key to make room.
     */
    private static final class CoalescingExecutor {
        private final Map<Object, Runnable> latest = new ConcurrentHashMap<>();
        private final java.util.concurrent.ArrayBlockingQueue<Object> keys;

        /**
         * Starts the daemon thread at once, so each static executor field gets its own thread when
         * the class is initialized.
         */
        private CoalescingExecutor(String threadName, int capacity) {
            this.keys = new java.util.concurrent.ArrayBlockingQueue<>(capacity);
            Thread thread = new Thread(this::runLoop, threadName);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Example with capacity 2 holding keys A and B: submitting A again only swaps A's work.
         * Submitting C polls A and drops A's work and its PENDING_BUILDS marker, so A's owner
         * schedules again on its next call; then C is queued.
         */
        private void submit(Object key, Runnable work) {
            // A non-null previous value means the key is already waiting in keys, so the new work
            // will run when that key is taken.
            Runnable previous = latest.put(key, work);
            if (previous != null) {
                return;
            }
            if (keys.offer(key)) {
                return;
            }

            Object oldest = keys.poll();
            if (oldest != null) {
                latest.remove(oldest);
                PENDING_BUILDS.remove(oldest);
            }
            // If another submitter refilled the queue in between, the work is withdrawn, but only
            // while it is still this exact Runnable.
            if (!keys.offer(key)) {
                latest.remove(key, work);
            }
        }

        /**
         * Dropping keys and work together keeps runLoop from finding orphan entries. A job that is
         * already running is not stopped here and relies on its own cancellation checks.
         */
        private void clear() {
            keys.clear();
            latest.clear();
        }

        /**
         * Work is removed when its key is taken, so a submit that arrives while that work runs
         * queues the key again instead of being lost. RuntimeExceptions are logged so that one
         * failing job does not end the thread; interruption ends it.
         */
        private void runLoop() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Object key = keys.take();
                    Runnable work = latest.remove(key);
                    if (work != null) {
                        work.run();
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (RuntimeException exception) {
                    LOGGER.error("[better_character] Falha inesperada no compositor", exception);
                }
            }
        }
    }

    /**
     * At most eight composed world pairs wait for upload. enqueueWorldUpload discards the oldest
     * beyond that and closes its images.
     */
    private static final int MAX_PENDING_WORLD_UPLOADS = 8;
    /**
     * After each upload pumpWorldUploads skips WORLD_UPLOAD_INTERVAL_TICKS - 1 calls, so with 2
     * one pair goes up every other call.
     */
    private static final int WORLD_UPLOAD_INTERVAL_TICKS = 2;
    private static final ConcurrentLinkedQueue<PendingWorldUpload> WORLD_UPLOADS =
            new ConcurrentLinkedQueue<>();
    private static int worldUploadCooldown;

    /**
     * Records, per oversized source, whether all its pixels outside the top-left SIZE square are
     * transparent. readPart uses this to crop such a source instead of rescaling it.
     */
    private static final Map<ResourceLocation, Boolean> PRESERVE_TOP_LEFT_UV_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Half-open pixel rectangle [minX, maxX) by [minY, maxY) holding every non-transparent pixel
     * of an image. The blit loops iterate only inside it.
     */
    private record PixelBounds(int minX, int minY, int maxX, int maxY) {
        /**
         * Returned by findBounds for a fully transparent image. Every loop over it runs zero
         * times.
         */
        private static final PixelBounds EMPTY = new PixelBounds(0, 0, 0, 0);

        boolean empty() {
            return minX >= maxX || minY >= maxY;
        }
    }

    /** Content bounds of each decoded source. */
    private static final Map<ResourceLocation, PixelBounds> CONTENT_BOUNDS_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Bounds keyed by image identity, held weakly so that discarded images drop out. boundsFor
     * falls back to the whole image when an image has no entry.
     */
    private static final Map<NativeImage, PixelBounds> IMAGE_BOUNDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Shared by scheduleBuild, scheduleWorldBuild and non-interactive equipment builds. Work is
     * coalesced per key, with room for 256 queued keys.
     */
    private static final CoalescingExecutor COMPOSITOR_EXECUTOR =
            new CoalescingExecutor("Better Character Texture Compositor", 256);
    /**
     * Separate small queue for editor equipment, so that previews do not wait behind world builds.
     */
    private static final CoalescingExecutor EQUIPMENT_PREVIEW_EXECUTOR =
            new CoalescingExecutor("Better Character Equipment Preview", 16);

    /**
     * One thread with an unbounded queue. schedulePreviewBuild drains that queue before each
     * submit, so at most one preview pair waits behind the running one.
     */
    private static final java.util.concurrent.ThreadPoolExecutor PREVIEW_EXECUTOR =
            new java.util.concurrent.ThreadPoolExecutor(
                    1, 1, 0L, java.util.concurrent.TimeUnit.MILLISECONDS,
                    new java.util.concurrent.LinkedBlockingQueue<>(),
                    runnable -> {
                        Thread thread = new Thread(runnable, "Better Character Preview Compositor");
                        thread.setDaemon(true);
                        return thread;
                    });

    /** Pair key and signature of the last preview pair submitted; only the render thread submits. */
    private static Map.Entry<Object, String> queuedPreviewPair;

    /**
     * Runs prewarmAsync compositions on their own thread, so they do not compete with the preview
     * and world queues.
     */
    private static final ExecutorService PREWARM_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "Better Character Transition Prewarm");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Bumped by clearAll and onResourceReload. Each job captures the value when it is scheduled
     * and discards its result if the value has changed since.
     */
    private static volatile int cacheGeneration;
    /**
     * Bumped on resource reload and embedded in every signature, so textures composed from older
     * packs never match a new request.
     */
    private static volatile int resourceVersion;

    /** Regions of the 64x64 skin UV that hold overlays. */
    private static final int[][] OVERLAY_RECTS_64 = {
            {32, 0, 64, 16}, {16, 32, 40, 48}, {40, 32, 56, 48},
            {48, 48, 64, 64}, {0, 32, 16, 48}, {0, 48, 16, 64}
    };

    /**
     * Returns the composited texture. With nothing cached it composes synchronously;
     * a stale entry is returned while a rebuild is scheduled.
     */
    public static ResourceLocation getOrBuild(Object cacheKey, CustomizationData data) {
        // Resolves the front atlas only; the chest atlas is not touched here.
        return getOrBuild(cacheKey, data, false);
    }

    /**
     * Resolves the front texture synchronously when the cached one does not match.
     */
    public static ResourceLocation getOrBuildImmediate(
            Object cacheKey, CustomizationData data) {
        // chestExpected is computed only so that rejectObsoleteBuilds can cancel chest and pair
        // builds belonging to older drafts of this character.
        String expected = signature(data, false);
        String chestExpected = needsChestVariant(data) ? signature(data, true) : null;
        rejectObsoleteBuilds(cacheKey, expected, chestExpected);
        // A signature match on the current entry returns without composing.
        synchronized (CACHE) {
            CachedTexture current = CACHE.get(cacheKey);
            if (current != null && current.signature().equals(expected)) {
                return current.location();
            }
        }
        // The copy is taken before composing, so later edits to data cannot change what is
        // composed or recorded as published.
        CustomizationData snapshot = data.copy();
        // Removing the marker makes any queued background build for this key fail its cancellation
        // check and discard its image, because the synchronous result below supersedes it.
        PENDING_BUILDS.remove(cacheKey);
        return buildSynchronously(cacheKey, snapshot, false, expected);
    }

    /**
     * Returns the preview pair. When an older pair exists it stays visible while the new
     * pair is composed in the background and published together.
     */
    public static PreviewTextures getPreviewTextures(Object cacheKey, CustomizationData data) {
        // Front and chest live under separate keys. The preview pair marker uses a third key, so
        // both halves are scheduled and published as one unit.
        Object chestKey = cacheKey + "_chest";
        String frontSignature = signature(data, false);
        boolean needsChest = needsChestVariant(data);
        String chestSignature = needsChest ? signature(data, true) : null;
        rejectObsoleteBuilds(cacheKey, frontSignature, chestSignature);
        Object pairKey = cacheKey + "_preview_pair";
        // Example: front signature F with no chest variant gives "F||shared"; with chest signature
        // C it is "F||C". rejectObsoleteBuilds builds the same string, so a marker for any other
        // pair has already been dropped.
        String pairSignature = frontSignature + "||" + (needsChest ? chestSignature : "shared");
        CachedTexture front;
        CachedTexture chest;
        synchronized (CACHE) {
            front = CACHE.get(cacheKey);
            chest = CACHE.get(chestKey);
        }
        boolean frontReady = front != null && front.signature().equals(frontSignature);
        // Without a chest variant the chest slot is not needed, so the pair counts as ready on the
        // front alone.
        boolean chestReady = !needsChest
                || (chest != null && chest.signature().equals(chestSignature));
        if (frontReady && chestReady) {
            // The side texture is the chest atlas when one exists; otherwise the front atlas
            // doubles as the side.
            ResourceLocation side = needsChest ? chest.location() : front.location();
            return new PreviewTextures(front.location(), side, false, true,
                    data.getHairId(), data.isSlimModel(), data);
        }

        CustomizationData snapshot = data.copy();
        // front == null means nothing has ever been published for this key. This branch applies
        // only while that first pair is already being built for exactly this signature.
        if (front == null && pairSignature.equals(PENDING_BUILDS.get(pairKey))) {
            // The first build is already publishing this complete pair. Keeping the
            // previewer black prevents a synchronous compose from stalling the editor.
            return new PreviewTextures(null, null, false, false,
                    data.getHairId(), data.isSlimModel(), data);
        }
        // Otherwise a first-ever request composes both halves on this thread, so the caller blocks
        // for up to two full compositions.
        if (front == null) {
            // Missing pieces must become visible immediately.
            ResourceLocation builtFront = buildSynchronously(cacheKey, snapshot, false, frontSignature);
            // Without a chest variant the front location is reused for the side.
            ResourceLocation builtSide = needsChest
                    ? buildSynchronously(chestKey, snapshot, true, chestSignature)
                    : builtFront;
            return new PreviewTextures(builtFront, builtSide, false, true,
                    data.getHairId(), data.isSlimModel(), data);
        }

        // An older pair exists, so the new one is composed in the background while the old one
        // keeps showing.
        schedulePreviewBuild(cacheKey, snapshot, needsChest, frontSignature, chestSignature);

        // Keep the current complete pair until the background publication finishes.
        ResourceLocation fallbackSide = front.location();
        // Always false here, because dedicated chest atlases use the full front layout.
        boolean fallbackSideCropped = false;
        // The published chest is used as the side only if it was composed from the same appearance
        // as the published front, ignoring the normal/chest suffix. Otherwise the front stands in,
        // so front and side never show different drafts.
        if (chest != null && sameAppearanceBase(front.signature(), chest.signature())) {
            fallbackSide = chest.location();
        }
        // Hair id, slim flag and geometry come from the published front signature and
        // PUBLISHED_DATA rather than from data. current is false, so callers know the draft is not
        // yet visible.
        return new PreviewTextures(front.location(), fallbackSide, fallbackSideCropped, false,
                hairIdFromSignature(front.signature()), slimFromSignature(front.signature(), false),
                renderedData(cacheKey, data));
    }

    /**
     * Returns the chest/arm texture that corresponds to the complete generation currently
     * published by the game.
     */
    public static ResourceLocation getChestTexture(Object cacheKey, CustomizationData data) {
        // Cancels pending builds for other drafts of this character before anything is looked up.
        rejectObsoleteBuilds(cacheKey, signature(data, false),
                needsChestVariant(data) ? signature(data, true) : null);
        // Without a chest variant (a male character, or no marks or accessories) the chest and
        // front atlases are identical, so the front texture is used.
        if (!needsChestVariant(data)) {
            return getOrBuild(cacheKey, data, false);
        }
        Object chestKey = cacheKey + "_chest";
        String signature = signature(data, true);
        CachedTexture cached;
        synchronized (CACHE) {
            cached = CACHE.get(chestKey);
        }
        if (cached != null && cached.signature().equals(signature)) {
            return cached.location();
        }
        String frontSignature = signature(data, false);
        // The front signature is passed so the world pair marker equals the one getOrSchedule sets
        // for the same data. Both callers then coalesce on one build, because scheduleWorldBuild
        // returns early on an equal marker.
        scheduleWorldBuild(cacheKey, data.copy(), true, frontSignature, signature);
        // Nothing is returned until the dedicated chest texture is ready.
        return null;
    }

    /** Immediate dedicated chest resolver. */
    public static ResourceLocation getChestTextureImmediate(
            Object cacheKey, CustomizationData data) {
        // Works like getChestTexture, but blocks instead of returning null.
        rejectObsoleteBuilds(cacheKey, signature(data, false),
                needsChestVariant(data) ? signature(data, true) : null);
        // Same shortcut as in getChestTexture: without a chest variant the front atlas serves as
        // the chest texture.
        if (!needsChestVariant(data)) {
            return getOrBuildImmediate(cacheKey, data);
        }
        Object chestKey = cacheKey + "_chest";
        String expected = signature(data, true);
        synchronized (CACHE) {
            CachedTexture current = CACHE.get(chestKey);
            if (current != null && current.signature().equals(expected)) {
                return current.location();
            }
        }
        CustomizationData snapshot = data.copy();
        // As in getOrBuildImmediate, dropping the chest marker makes a queued background chest
        // build discard its result.
        PENDING_BUILDS.remove(chestKey);
        return buildSynchronously(chestKey, snapshot, true, expected);
    }

    /**
     * Shared path of getOrBuild and prewarm. A cache hit returns at once, a stale entry stays
     * visible while scheduleBuild replaces it, and only an empty slot composes synchronously.
     */
    private static ResourceLocation getOrBuild(Object cacheKey, CustomizationData data, boolean isChestVariant) {
        String signature = signature(data, isChestVariant);

        // Only the front call cancels, and it passes the chest signature too, so one front request
        // clears obsolete markers on every related key.
        if (!isChestVariant) {
            rejectObsoleteBuilds(cacheKey, signature,
                    needsChestVariant(data) ? signature(data, true) : null);
        }

        CachedTexture cached;
        synchronized (CACHE) {
            cached = CACHE.get(cacheKey);
        }

        if (cached != null && cached.signature().equals(signature)) {
            return cached.location();
        }

        CustomizationData snapshot = data.copy();
        if (cached != null) {
            scheduleBuild(cacheKey, snapshot, isChestVariant, signature);
            return cached.location();
        }

        return buildSynchronously(cacheKey, snapshot, isChestVariant, signature);
    }

    /**
     * Non-blocking world path. It returns the published front when the whole pair matches;
     * otherwise it queues a world pair build and returns the previous front, or fallback when
     * nothing was ever published.
     */
    public static ResourceLocation getOrSchedule(Object cacheKey, CustomizationData data,
            ResourceLocation fallback) {
        String frontSignature = signature(data, false);
        boolean needsChest = needsChestVariant(data);
        String chestSignature = needsChest ? signature(data, true) : null;
        Object chestKey = cacheKey + "_chest";
        rejectObsoleteBuilds(cacheKey, frontSignature, chestSignature);
        CachedTexture cached;
        CachedTexture chest;
        synchronized (CACHE) {
            cached = CACHE.get(cacheKey);
            chest = CACHE.get(chestKey);
            // reuseSharedPair may bind both keys to textures already registered under these
            // signatures, for example by another character with the same appearance. The entries
            // are therefore read again, and the pair can become ready without composing.
            reuseSharedPair(cacheKey, data, frontSignature, chestSignature);
            cached = CACHE.get(cacheKey);
            chest = CACHE.get(chestKey);
        }
        boolean frontReady = cached != null && cached.signature().equals(frontSignature);
        boolean chestReady = !needsChest
                || (chest != null && chest.signature().equals(chestSignature));
        if (frontReady && chestReady) {
            return cached.location();
        }

        CustomizationData snapshot = data.copy();
        scheduleWorldBuild(cacheKey, snapshot, needsChest, frontSignature, chestSignature);

        // Keep the previous complete pair visible until the new pair is ready.
        return cached != null ? cached.location() : fallback;
    }

    /**
     * True only when the front and, if needed, the chest are published with the signatures data
     * yields now. It schedules nothing.
     */
    public static boolean isReady(Object cacheKey, CustomizationData data) {
        String expected = signature(data, false);
        boolean needsChest = needsChestVariant(data);
        String expectedChest = needsChest ? signature(data, true) : null;
        synchronized (CACHE) {
            CachedTexture current = CACHE.get(cacheKey);
            CachedTexture chest = CACHE.get(cacheKey + "_chest");
            return current != null && current.signature().equals(expected)
                    && (!needsChest || (chest != null
                    && chest.signature().equals(expectedChest)));
        }
    }

    /**
     * A separate chest atlas is needed only for female characters with marks or accessories.
     * composeLocked leaves those layers, and the slim arm remap, out of the chest variant, while
     * the front includes them.
     */
    private static boolean needsChestVariant(CustomizationData data) {
        return data.isGenderFemale()
                && (!data.getMarkIds().isEmpty() || !data.getAccessoryIds().isEmpty());
    }

    /** Keeps cancellation consistent for every public cache key of one character. */
    static void rejectObsoleteBuilds(Object cacheKey, String front, String chest) {
        // Each derived key is checked against what it would hold for this request. A null chest
        // means no chest marker is wanted, so any queued chest signature is dropped.
        rejectDifferent(cacheKey, front);
        rejectDifferent(cacheKey + "_chest", chest);
        // Same pair string format as getPreviewTextures, prewarmAsync and the schedule methods, so
        // an equal pair is left untouched.
        String pair = front + "||" + (chest == null ? "shared" : chest);
        rejectDifferent(cacheKey + "_preview_pair", pair);
        rejectDifferent(cacheKey + "_world_pair", pair);
    }

    /**
     * Removes the marker only if it still holds the value read, so a newer signature put
     * concurrently is kept. A matching or absent marker is left alone.
     */
    private static void rejectDifferent(Object key, String wanted) {
        String queued = PENDING_BUILDS.get(key);
        if (queued != null && !queued.equals(wanted)) {
            PENDING_BUILDS.remove(key, queued);
        }
    }

    /**
     * Reuses already registered GPU images for an exact resolved pair.
     */
    static boolean reuseSharedPair(Object cacheKey, CustomizationData data,
            String front, String chest) {
        // Succeeds only if every missing half has a registered texture with the exact signature.
        // If either half lacks one, nothing is bound, so a pair is never switched halfway.
        synchronized (CACHE) {
            CachedTexture currentFront = CACHE.get(cacheKey);
            CachedTexture currentChest = CACHE.get(cacheKey + "_chest");
            boolean frontReady = currentFront != null && currentFront.signature().equals(front);
            boolean chestReady = chest == null || (
                    currentChest != null && currentChest.signature().equals(chest));
            // These lookups also move the shared entries to most recently used, which delays their
            // eviction.
            SharedTexture sharedFront = frontReady ? null : SHARED_TEXTURES.get(front);
            SharedTexture sharedChest = chestReady ? null : SHARED_TEXTURES.get(chest);
            if ((!frontReady && sharedFront == null)
                    || (!chestReady && sharedChest == null)) {
                return false;
            }
            if (!frontReady) {
                bindOwner(cacheKey, front, sharedFront);
            }
            if (!chestReady) {
                bindOwner(cacheKey + "_chest", chest, sharedChest);
            }
            // Recording the data keeps renderedData consistent with the newly bound textures.
            PUBLISHED_DATA.put(cacheKey, data.copy());
            return true;
        }
    }

    /** Hair identifier embedded in the last published front-texture signature. */
    public static String cachedHairId(Object cacheKey) {
        // Returns null when the key has never been published.
        synchronized (CACHE) {
            CachedTexture cached = CACHE.get(cacheKey);
            return cached == null ? null : hairIdFromSignature(cached.signature());
        }
    }

    /**
     * Model actually backed by the published atlas. This must follow the texture, not the
     * latest draft, so vanilla arms and third-person animation stay coherent during a switch.
     */
    public static boolean renderedSlimModel(Object cacheKey, CustomizationData requested) {
        // When nothing is published, or the published entry matches, the request is what is shown.
        // Otherwise the slim flag is parsed from the published signature, falling back to the
        // request if the field is absent.
        String expected = signature(requested, false);
        synchronized (CACHE) {
            CachedTexture cached = CACHE.get(cacheKey);
            if (cached == null || cached.signature().equals(expected)) {
                return requested.isSlimModel();
            }
            return slimFromSignature(cached.signature(), requested.isSlimModel());
        }
    }

    /**
     * Geometry backed by the currently published generation.  It deliberately reads the
     * texture publication barrier rather than the draft stored in the character entry, so an
     * in-flight resize cannot desynchronise equipment layers from the visible limbs.
     */
    public static CustomizationData renderedData(Object cacheKey, CustomizationData requested) {
        // Before anything is published the requested data stands for itself, returned as a copy.
        synchronized (CACHE) {
            CustomizationData rendered = PUBLISHED_DATA.get(cacheKey);
            if (rendered == null) return requested.copy();
            CustomizationData snapshot = rendered.copy();
            // These values do not rewrite the skin atlas.  Applying the current editor
            // state makes sliders and visibility toggles immediate while all texture-bearing
            // properties above remain coherent with the published signature.
            snapshot.setMaleBodyShape(requested.getMaleBodyShape());
            snapshot.setFemaleBodyShape(requested.getFemaleBodyShape());
            snapshot.setFemaleCurves(requested.getFemaleCurves());
            snapshot.setFemaleChestSize(requested.getFemaleChestSize());
            snapshot.setHiddenLimbs(requested.getHiddenLimbs());
            return snapshot;
        }
    }

    /**
     * Latest chest texture actually published for this owner, falling back to the front
     * texture when the chest belongs to another appearance.
     */
    public static ResourceLocation publishedChestTexture(Object cacheKey) {
        // Returns null until a front is published for this key.
        synchronized (CACHE) {
            CachedTexture front = CACHE.get(cacheKey);
            CachedTexture chest = CACHE.get(cacheKey + "_chest");
            if (front == null) return null;
            if (chest != null && sameAppearanceBase(front.signature(), chest.signature())) {
                return chest.location();
            }
            return front.location();
        }
    }

    /** Dedicated chest/arm textures are complete front atlases. */
    public static boolean publishedChestTextureIsCropped(Object cacheKey) {
        return false;
    }

    /**
     * Returns the front location as published, without comparing it to any request.
     */
    public static ResourceLocation publishedTexture(Object cacheKey) {
        synchronized (CACHE) {
            CachedTexture front = CACHE.get(cacheKey);
            return front == null ? null : front.location();
        }
    }

    /**
     * Blocking warm-up. The front goes through getOrBuild, so a stale front is only scheduled
     * rather than rebuilt; a missing or stale chest is composed synchronously.
     */
    public static void prewarm(Object cacheKey, CustomizationData data) {
        getOrBuild(cacheKey, data, false);
        // Same condition as needsChestVariant.
        if (data.isGenderFemale()
                && (!data.getMarkIds().isEmpty() || !data.getAccessoryIds().isEmpty())) {
            Object chestKey = cacheKey + "_chest";
            String expected = signature(data, true);
            synchronized (CACHE) {
                CachedTexture cached = CACHE.get(chestKey);
                if (cached != null && cached.signature().equals(expected)) return;
            }
            CustomizationData snapshot = data.copy();
            PENDING_BUILDS.remove(chestKey);
            buildSynchronously(chestKey, snapshot, true, expected);
        }
    }

    /**
     * Composes the pair off the render thread. The resulting pair is uploaded as one
     * publication after its latest pixels are complete.
     */
    public static CompletableFuture<Void> prewarmAsync(Object cacheKey,
            CustomizationData data) {
        Object chestKey = cacheKey + "_chest";
        Object pairKey = cacheKey + "_preview_pair";
        boolean needsChest = needsChestVariant(data);
        String frontSignature = signature(data, false);
        String chestSignature = needsChest ? signature(data, true) : null;
        String pairSignature = frontSignature + "||"
                + (needsChest ? chestSignature : "shared");
        rejectObsoleteBuilds(cacheKey, frontSignature, chestSignature);
        synchronized (CACHE) {
            CachedTexture front = CACHE.get(cacheKey);
            CachedTexture chest = CACHE.get(chestKey);
            if (front != null && front.signature().equals(frontSignature)
                    && (!needsChest || (chest != null
                    && chest.signature().equals(chestSignature)))) {
                return CompletableFuture.completedFuture(null);
            }
        }
        // A second call for the same pending pair returns the existing future instead of composing
        // again.
        CompletableFuture<Void> underway = PREWARM_COMPLETIONS.get(pairKey);
        if (pairSignature.equals(PENDING_BUILDS.get(pairKey))
                && underway != null) {
            return underway;
        }

        CustomizationData snapshot = data.copy();
        CompletableFuture<Void> completion = new CompletableFuture<>();
        // The future unregisters itself with remove(key, value), so a newer future registered
        // under the same pair key stays.
        PREWARM_COMPLETIONS.put(pairKey, completion);
        completion.whenComplete((ignored, error) ->
                PREWARM_COMPLETIONS.remove(pairKey, completion));
        // Claiming the pair and dropping the single-key markers cancels any front-only or
        // chest-only background build for this owner.
        PENDING_BUILDS.put(pairKey, pairSignature);
        PENDING_BUILDS.remove(cacheKey);
        PENDING_BUILDS.remove(chestKey);

        // cancelled becomes true if the caches are reset, or if another pair signature replaces
        // this one, for example through a later getPreviewTextures with different data.
        int generation = cacheGeneration;
        BooleanSupplier cancelled = () -> generation != cacheGeneration
                || !pairSignature.equals(PENDING_BUILDS.get(pairKey));
        PREWARM_EXECUTOR.execute(() -> {
            NativeImage composedFront = null;
            NativeImage composedChest = null;
            try {
                // compose returns null when cancelled, after closing its own canvas.
                composedFront = compose(snapshot, false, cancelled);
                if (composedFront == null) {
                    PENDING_BUILDS.remove(pairKey, pairSignature);
                    completion.complete(null);
                    return;
                }
                if (needsChest) {
                    composedChest = compose(snapshot, true, cancelled);
                    if (composedChest == null) {
                        // The front is already composed, so it is closed here before bailing out.
                        composedFront.close();
                        PENDING_BUILDS.remove(pairKey, pairSignature);
                        completion.complete(null);
                        return;
                    }
                }
                // Downscaling runs on the prewarm thread, so only registration work remains for
                // the render thread.
                composedFront = downscaleForUpload(composedFront);
                if (composedChest != null) {
                    composedChest = downscaleForUpload(composedChest);
                }

                NativeImage completedFront = composedFront;
                NativeImage completedChest = composedChest;
                // The upload waits for the dedicated hair colour texture, so body and hair of the
                // new look appear together. The render-thread task then rechecks cancellation
                // before publishing.
                hairPublicationBarrier(snapshot).whenComplete((ignored, hairError) ->
                        Minecraft.getInstance().execute(() -> {
                            if (!cancelled.getAsBoolean() && hairError == null) {
                                upload(cacheKey, frontSignature, completedFront, snapshot);
                                if (completedChest != null) {
                                    upload(chestKey, chestSignature, completedChest, snapshot);
                                }
                            } else {
                                // Cancelled or failed: these images never reached a texture, so
                                // they must be closed here.
                                completedFront.close();
                                if (completedChest != null) completedChest.close();
                            }
                            // Uses remove(key, value), so a newer pair's marker stays intact.
                            PENDING_BUILDS.remove(pairKey, pairSignature);
                            if (hairError != null) {
                                completion.completeExceptionally(hairError);
                            } else {
                                completion.complete(null);
                            }
                        }));
            } catch (RuntimeException error) {
                // Failures in compose or downscale close whatever images are still held locally
                // and fail the future.
                if (composedFront != null) composedFront.close();
                if (composedChest != null) composedChest.close();
                PENDING_BUILDS.remove(pairKey, pairSignature);
                LOGGER.error("[better_character] Não foi possível pré-aquecer o preview", error);
                completion.completeExceptionally(error);
            }
        });
        return completion;
    }

    /**
     * Uses the configured output resolution, which is part of the key, so changing the setting
     * makes every cached texture stale.
     */
    private static String signature(CustomizationData data, boolean isChestVariant) {
        return signature(data, isChestVariant, BetterCharacterClientConfig.composedTextureResolution());
    }

    /**
     * Builds the cache key for one atlas by concatenating every input that changes its pixels. The
     * tint maps are wrapped in TreeMap so their entries print in sorted, stable order.
     */
    static String signature(CustomizationData data, boolean isChestVariant, int resolution) {
        // Hair colour only affects the atlas while it still paints composed hair or facial hair.
        boolean dedicatedHair = HairExtensionRenderer.shouldRender(data)
                && HairExtensionRenderer.extensionTexture(data.getHairId()) != null;
        // Example: a dedicated hair extension with no facial hair writes the literal
        // "extension_color" field. Recolouring that hair then leaves the atlas signature
        // unchanged, and the existing atlas is reused.
        boolean composedHairUsesColor = !dedicatedHair || !data.getFacialHairIds().isEmpty();
        // Field order matters. hairIdFromSignature reads the fourth pipe-separated field as the
        // hair id, and slimFromSignature searches for "|slim=".
        String base = Integer.toHexString(data.getBodyColor()) + "|"
                + (composedHairUsesColor ? Integer.toHexString(data.getHairColor()) : "extension_color")
                + "|"
                + Integer.toHexString(data.getEyeColor()) + "|"
                + data.getHairId() + "|"
                + String.join(",", data.getFacialHairIds()) + "|browY=" + data.getEyebrowOffsetY() + "|"
                + data.getEyesId() + "|" + data.getFacesId() + "|"
                + data.getShirtId() + "|" + data.getPantsId() + "|"
                + String.join(",", data.getOuterwearIds()) + "|female=" + data.isGenderFemale()
                + "|slim=" + data.isSlimModel() + "|resources=" + resourceVersion
                + "|output=" + resolution
                + "|topTint=" + data.getTopTint()
                + "|bottomTint=" + data.getBottomTint()
                + "|extraTints=" + new java.util.TreeMap<>(data.getOuterwearTints())
                + "|accessoryTints=" + new java.util.TreeMap<>(data.getAccessoryTints());
        // The chest variant leaves out marks and accessories, so they are not part of its
        // signature. signatureBase cuts at the "|normal|" and "|chest_without_overlays" markers.
        if (isChestVariant) {
            return base + "|chest_without_overlays";
        } else {
            return base + "|normal|"
                    + String.join(",", data.getMarkIds()) + "|"
                    + String.join(",", data.getAccessoryIds());
        }
    }

    /**
     * Key for the equipment-only atlas. slim is passed separately because the atlas is composed
     * with the model flag overridden by it.
     */
    static String equipmentSignature(CustomizationData data, boolean slim, int resolution) {
        return "equipment|"
                + data.getShirtId() + "|" + data.getPantsId() + "|"
                + String.join(",", data.getOuterwearIds()) + "|"
                + String.join(",", data.getAccessoryIds()) + "|female="
                + data.isGenderFemale() + "|slim=" + slim
                + "|topTint=" + data.getTopTint()
                + "|bottomTint=" + data.getBottomTint()
                + "|extraTints=" + new java.util.TreeMap<>(data.getOuterwearTints())
                + "|accessoryTints=" + new java.util.TreeMap<>(data.getAccessoryTints())
                + "|resources=" + resourceVersion + "|output=" + resolution;
    }

    public static ResourceLocation getEquipmentOrSchedule(Object owner,
            CustomizationData data, boolean slim) {
        return getEquipmentOrSchedule(owner, data, slim, false);
    }
    /**
     * Same as getEquipmentOrSchedule, except that the cosmetic equipment toggle is ignored.
     */
    public static ResourceLocation getCpmEquipmentOrSchedule(Object owner,
            CustomizationData data, boolean slim) {
        return getEquipmentOrSchedule(owner, data, slim, true);
    }

    /**
     * Never composes synchronously. It returns the published or shared equipment atlas; otherwise
     * it schedules one and returns the previous location, or null.
     */
    private static ResourceLocation getEquipmentOrSchedule(Object owner,
            CustomizationData data, boolean slim, boolean cpm) {
        if (data == null || (!cpm && !data.isCosmeticEquipmentEnabled())) return null;
        // Slim and wide arms get separate slots, built from the owner's string form plus
        // "_equipment_true" or "_equipment_false".
        Object key = owner + "_equipment_" + slim;
        String signature = equipmentSignature(
                data, slim, BetterCharacterClientConfig.composedTextureResolution());
        rejectDifferent(key, signature);
        CachedTexture cached;
        synchronized (CACHE) {
            cached = CACHE.get(key);
            if (cached != null && cached.signature().equals(signature)) {
                return cached.location();
            }
            // Another owner has already published this exact equipment, so binding here costs no
            // composition.
            SharedTexture shared = SHARED_TEXTURES.get(signature);
            if (shared != null) {
                bindOwner(key, signature, shared);
                return shared.location;
            }
        }
        // put returns the previous marker. An equal one means this exact build is already queued
        // or running.
        if (!signature.equals(PENDING_BUILDS.put(key, signature))) {
            CustomizationData snapshot = data.copy();
            // The snapshot takes the requested arm model, so composeEquipment remaps the arms for
            // it.
            snapshot.setSlimModel(slim);
            int generation = cacheGeneration;
            // Editor owners use the small preview queue.
            CoalescingExecutor executor = isInteractiveOwner(owner)
                    ? EQUIPMENT_PREVIEW_EXECUTOR : COMPOSITOR_EXECUTOR;
            executor.submit(key, () -> {
                NativeImage atlas;
                try {
                    // composeEquipment checks this supplier between layers and throws
                    // CancellationException, handled below, when a newer draft or a reset arrives.
                    atlas = composeEquipment(snapshot, () -> generation != cacheGeneration
                            || !signature.equals(PENDING_BUILDS.get(key)));
                    // Checked again after composing, because the request may have changed after
                    // the last layer check.
                    if (generation != cacheGeneration || !signature.equals(PENDING_BUILDS.get(key))) {
                        atlas.close();
                        return;
                    }
                    atlas = downscaleForUpload(atlas);
                } catch (CancellationException obsolete) {
                    PENDING_BUILDS.remove(key, signature);
                    return;
                } catch (RuntimeException invalid) {
                    PENDING_BUILDS.remove(key, signature);
                    LOGGER.error("[better_character] Cannot compose visual equipment", invalid);
                    return;
                }
                NativeImage completed = atlas;
                // Final check on the render thread, where the upload happens.
                Minecraft.getInstance().execute(() -> {
                    if (generation == cacheGeneration && signature.equals(PENDING_BUILDS.get(key))) {
                        PENDING_BUILDS.remove(key, signature);
                        upload(key, signature, completed, snapshot);
                    } else {
                        completed.close();
                    }
                });
            });
        }
        // The previous atlas stays visible until the new one is uploaded; this is null when the
        // slot never had one.
        return cached == null ? null : cached.location();
    }

    private static NativeImage composeEquipment(CustomizationData data) {
        return composeEquipment(data, () -> false);
    }

    /**
     * Editor owners are string keys ending in "_editor", or exactly "editor_preview". Any other
     * object counts as a world owner.
     */
    static boolean isInteractiveOwner(Object owner) {
        return owner instanceof String key
                && (key.endsWith("_editor") || key.equals("editor_preview"));
    }

    /**
     * Throws rather than returning null, so a cancelled equipment build unwinds straight out of
     * the layer sequence.
     */
    private static void requireEquipmentRequest(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Obsolete equipment draft");
        }
    }

    /**
     * Clothing-only atlas: pants, top, accessories, then outerwear in catalog order, with no body,
     * face or hair.
     */
    private static NativeImage composeEquipment(CustomizationData data, BooleanSupplier cancelled) {
        requireEquipmentRequest(cancelled);
        synchronized (COMPOSE_LOCK) {
            // Checked again after acquiring COMPOSE_LOCK, because a main composition may have held
            // the lock long enough for this request to go stale.
            requireEquipmentRequest(cancelled);
            NativeImage canvas = new NativeImage(SIZE, SIZE, true);
            try {
                layerClothing(canvas, "clothes_bottom", data.getPantsId(), data.getBottomTint());
                requireEquipmentRequest(cancelled);
                layerClothesTop(canvas, data.getShirtId(), data.getTopTint(), data.isGenderFemale());
                requireEquipmentRequest(cancelled);
                for (String id : data.getAccessoryIds()) {
                    layerAccessory(canvas, id, data); requireEquipmentRequest(cancelled);
                }
                // Iterating the catalog rather than the selected ids fixes the stacking order
                // regardless of selection order.
                for (String id : CustomizationCatalog.OUTERWEAR) {
                    if (data.getOuterwearIds().contains(id)) {
                        layerClothing(canvas, "clothes_outer", id, data.getOuterwearTint(id));
                        requireEquipmentRequest(cancelled);
                    }
                }
                if (data.isSlimModel()) remapDefaultArmsToSlim(canvas);
                return canvas;
            } catch (CancellationException obsolete) {
                canvas.close();
                throw obsolete;
            } catch (IOException | RuntimeException invalid) {
                canvas.close();
                throw new IllegalStateException("Cannot compose visual equipment", invalid);
            }
        }
    }

    private static NativeImage compose(CustomizationData data, boolean isChestVariant) {
        return compose(data, isChestVariant, () -> false);
    }

    // Serializes decoding and composition, and guards closing the decoded sources.
    private static final Object COMPOSE_LOCK = new Object();

    /**
     * Whole compositions are serialized, so only one 16 MiB canvas is built at a time, and
     * clearSourceCaches cannot close a decoded part mid-composition.
     */
    private static NativeImage compose(
            CustomizationData data, boolean isChestVariant, BooleanSupplier cancelled) {
        synchronized (COMPOSE_LOCK) {
            return composeLocked(data, isChestVariant, cancelled);
        }
    }

    /**
     * Returns null when a newer build has superseded the request.
     */
    private static NativeImage composeLocked(
            CustomizationData data, boolean isChestVariant, BooleanSupplier cancelled) {
        // Layer order below is the stacking order: each later layer is drawn over the result so
        // far. The canvas reaches the caller only when complete and is closed on every abort or
        // failure.
        NativeImage canvas = new NativeImage(SIZE, SIZE, true);
        try {
            // Base: body, then faces and eye shadow in skin colour.
            layerTint(canvas, "body", "base", data.getBodyColor());
            // Cancellation is polled between layers. abortIfCancelled has already closed the
            // canvas, so returning null here leaks nothing.
            if (abortIfCancelled(canvas, cancelled)) return null;
            // Faces and eye shadow are tinted with the skin colour, like the body.
            layerTint(canvas, "faces",        data.getFacesId(), data.getBodyColor());
            layerTint(canvas, "eyes_shadow",  data.getEyesId(),  data.getBodyColor());
            if (abortIfCancelled(canvas, cancelled)) return null;

            // Marks.
            if (!isChestVariant) {
                // Marks are applied in several passes over the same list, which fixes their
                // stacking regardless of list order: skin-tinted aging and scarring first, then
                // makeup, then tattoos.
                for (String markId : data.getMarkIds()) {
                    if ("aging_01".equals(markId) || "scarring_01".equals(markId)) {
                        layerTint(canvas, "marks", markId, data.getBodyColor());
                    }
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
                if (data.getMarkIds().contains("makeup_01")) {
                    layerNormal(canvas, "marks", "makeup_01");
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }

                for (String markId : data.getMarkIds()) {
                    if (markId.startsWith("tattoo_")) {
                        layerNormal(canvas, "marks", markId);
                    }
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
            }

            // Eyebrows follow the hair colour and persist independently of beards. Regular
            // facial hair remains tinted by the same channel.
            for (String facialHairId : data.getFacialHairIds()) {
                // Beards and other facial hair are tinted first, and eyebrows afterwards in their
                // own pass, so eyebrows always land on top.
                if (!facialHairId.startsWith("eyebrows_")) {
                    layerTint(canvas, "facial_hair", facialHairId, data.getHairColor());
                }
                if (abortIfCancelled(canvas, cancelled)) return null;
            }
            for (String facialHairId : data.getFacialHairIds()) {
                if (facialHairId.startsWith("eyebrows_")) {
                    // The eyebrow offset moves pixels only within the head band; see
                    // blitTintHeadShifted.
                    layerTintEyebrow(canvas, facialHairId, data.getHairColor(), data.getEyebrowOffsetY());
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
            }

            // Scars and other plain marks stay uncoloured; bleeding marks are multiplied.
            if (!isChestVariant) {
                // Second group: scars, then every mark no other pass handles, then bleeding marks
                // multiplied onto what lies below, so they darken rather than cover.
                for (String markId : data.getMarkIds()) {
                    if (markId.startsWith("scar_")) {
                        layerNormal(canvas, "marks", markId);
                    }
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
                for (String markId : data.getMarkIds()) {
                    // Skips every prefix or id already drawn by another pass, so no mark is drawn
                    // twice.
                    if (markId.startsWith("scar_")
                            || markId.startsWith("tattoo_")
                            || "makeup_01".equals(markId)
                            || "scarring_01".equals(markId)
                            || "aging_01".equals(markId)
                            || markId.startsWith("bleeding_")) continue;
                    layerNormal(canvas, "marks", markId);
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
                for (String markId : data.getMarkIds()) {
                    if (markId.startsWith("bleeding_")) {
                        layerMultiply(canvas, "marks", markId);
                        if (abortIfCancelled(canvas, cancelled)) return null;
                    }
                }
            }

            // Mouth goes above all marks.
            layerOptionalNormal(canvas, "mouth", data.getFacesId());

            // With a hood, the hair is tinted with its overlay regions cleared, so it does not sit
            // over the hood layer.
            boolean wearingHood = data.getOuterwearIds().stream().anyMatch(id -> id.startsWith("hood_"));
            // Accessories that hide the hair skip the hair layer entirely.
            if (!CustomizationCatalog.hidesHair(data.getAccessoryIds())) {
                boolean dedicatedHair = HairExtensionRenderer.shouldRender(data)
                        && HairExtensionRenderer.extensionTexture(data.getHairId()) != null;
                // A dedicated hair extension replaces the flat hair layer.
                if (!dedicatedHair) {
                    // The overlay is removed only in a copy of the cached part; see layerTint.
                    layerTint(canvas, "hair", data.getHairId(), data.getHairColor(), wearingHood);
                }
                if (abortIfCancelled(canvas, cancelled)) return null;
            }
            // Eyes are drawn after the hair, so hair never covers them, and the iris is tinted
            // over them.
            layerNormal(canvas, "eyes", data.getEyesId());
            layerTint(canvas, "iris", data.getEyesId(), data.getEyeColor());
            if (abortIfCancelled(canvas, cancelled)) return null;

            // Pants go first so that suppressPantsOverlayUnderTop can fade the leg overlay
            // wherever the top's art covers it.
            layerClothing(canvas, "clothes_bottom", data.getPantsId(), data.getBottomTint());
            layerClothesTop(canvas, data.getShirtId(), data.getTopTint(), data.isGenderFemale());
            if (abortIfCancelled(canvas, cancelled)) return null;

            if (!isChestVariant) {
                // The headband is held back and drawn after the other accessories, under the hair
                // mask, so hair stays in front of it.
                for (String accessoryId : data.getAccessoryIds()) {
                    if ("headband_01".equals(accessoryId)) continue;
                    layerAccessory(canvas, accessoryId, data);
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
                if (data.getAccessoryIds().contains("headband_01")) {
                    layerAccessoryUnderHair(canvas, "headband_01", data);
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
            }

            // Outerwear in catalog order; each piece keeps its own tint.
            for (String ow : CustomizationCatalog.OUTERWEAR) {
                if (data.getOuterwearIds().contains(ow)) {
                    layerClothing(canvas, "clothes_outer", ow, data.getOuterwearTint(ow));
                    if (abortIfCancelled(canvas, cancelled)) return null;
                }
            }

            // The chest variant keeps the wide arm layout.
            if (data.isSlimModel() && !isChestVariant) {
                remapDefaultArmsToSlim(canvas);
            }

            return canvas;
        } catch (IOException ex) {
            // An IOException from reading art is wrapped as unchecked. Both catch blocks close the
            // canvas before rethrowing.
            canvas.close();
            throw new IllegalStateException("Falha de I/O durante a composição da aparência", ex);
        } catch (RuntimeException ex) {
            canvas.close();
            throw ex;
        }
    }

    /**
     * Closes the canvas itself when cancelled, so callers only need to return null.
     */
    private static boolean abortIfCancelled(NativeImage canvas, BooleanSupplier cancelled) {
        if (!cancelled.getAsBoolean()) return false;
        canvas.close();
        return true;
    }

    /**
     * Remaps the arm regions of both arms and their overlays from the default
     * 4-pixel-wide layout to the slim 3-pixel-wide layout.
     */
    private static void remapDefaultArmsToSlim(NativeImage canvas) {
        // Coordinates assume the 2048 canvas, 32 pixels per skin texel, so a canvas of any other
        // size is left untouched.
        if (canvas.getWidth() != SIZE || canvas.getHeight() != SIZE) return;
        // Logical origins are in the 64x64 skin grid, and each names a 16x16 block holding one
        // limb's faces.
        remapArmRegionToSlim(canvas, 40, 16); // right arm
        remapArmRegionToSlim(canvas, 40, 32); // right arm overlay
        remapArmRegionToSlim(canvas, 32, 48); // left arm
        remapArmRegionToSlim(canvas, 48, 48); // left arm overlay
    }

    /**
     * Example for the right arm: origin (40,16) becomes (1280,512), and the block is 512x512
     * pixels. The block is copied out and cleared first, because targets overlap sources and must
     * not read pixels that were already moved.
     */
    private static void remapArmRegionToSlim(NativeImage canvas, int logicalX, int logicalY) {
        int scale = 32;
        int originX = logicalX * scale;
        int originY = logicalY * scale;
        int regionSize = 16 * scale;
        int[] source = new int[regionSize * regionSize];
        for (int y = 0; y < regionSize; y++) {
            for (int x = 0; x < regionSize; x++) {
                source[y * regionSize + x] = canvas.getPixelRGBA(originX + x, originY + y);
                canvas.setPixelRGBA(originX + x, originY + y, 0);
            }
        }
        // Faces that become 3 pixels wide are resampled from the full 4-pixel face so their
        // detail is kept; the others are copied to their new position.
        copyArmFace(canvas, source, regionSize, originX, originY, scale, 4, 0, 4, 4, 4, 0, 3, 4);
        // Arguments are source x, y, width, height, then target x, y, width, height, in skin
        // texels. In the top row, 4..8 becomes 4..7 and 8..12 becomes 7..10. In the side row, 0..4
        // stays, 4..8 shrinks to 4..7, 8..12 moves to 7..11 and 12..16 shrinks to 11..14.
        copyArmFace(canvas, source, regionSize, originX, originY, scale, 8, 0, 4, 4, 7, 0, 3, 4);
        copyArmFace(canvas, source, regionSize, originX, originY, scale, 0, 4, 4, 12, 0, 4, 4, 12);
        copyArmFace(canvas, source, regionSize, originX, originY, scale, 4, 4, 4, 12, 4, 4, 3, 12);
        copyArmFace(canvas, source, regionSize, originX, originY, scale, 8, 4, 4, 12, 7, 4, 4, 12);
        copyArmFace(canvas, source, regionSize, originX, originY, scale, 12, 4, 4, 12, 11, 4, 3, 12);
    }

    /**
     * Rows are mapped nearest-neighbour; heights never change in the calls above, so sy equals y.
     * Columns copy directly when widths match and otherwise interpolate between two neighbours.
     */
    private static void copyArmFace(NativeImage canvas, int[] source, int sourceStride,
                                    int originX, int originY, int scale,
                                    int sourceX, int sourceY, int sourceWidth, int sourceHeight,
                                    int targetX, int targetY, int targetWidth, int targetHeight) {
        int sx0 = sourceX * scale;
        int sy0 = sourceY * scale;
        int sw = sourceWidth * scale;
        int sh = sourceHeight * scale;
        int tx0 = originX + targetX * scale;
        int ty0 = originY + targetY * scale;
        int tw = targetWidth * scale;
        int th = targetHeight * scale;
        for (int y = 0; y < th; y++) {
            int sy = Math.min(sh - 1, (int) ((long) y * sh / th));
            for (int x = 0; x < tw; x++) {
                int pixel;
                if (sw == tw) {
                    pixel = source[(sy0 + sy) * sourceStride + sx0 + x];
                } else {
                    // Pixel-centre mapping: shrinking 128 source columns to 96 gives sampleX = (x
                    // + 0.5) * 4/3 - 0.5. For example, x = 0 gives 0.167, which mixes columns 0
                    // and 1 at one sixth.
                    float sampleX = (x + 0.5f) * sw / tw - 0.5f;
                    int left = Math.max(0, Math.min(sw - 1, (int) Math.floor(sampleX)));
                    int right = Math.min(sw - 1, left + 1);
                    float amount = Math.max(0f, Math.min(1f, sampleX - left));
                    int first = source[(sy0 + sy) * sourceStride + sx0 + left];
                    int second = source[(sy0 + sy) * sourceStride + sx0 + right];
                    pixel = interpolatePremultiplied(first, second, amount);
                }
                canvas.setPixelRGBA(tx0 + x, ty0 + y, pixel);
            }
        }
    }


    /**
     * Colour is weighted by alpha, so a transparent neighbour contributes none. Example: opaque
     * red and a fully transparent pixel at amount 0.25 give alpha 191.25, rounded to 191, and red
     * stays 255 instead of being darkened by the transparent pixel's RGB.
     */
    private static int interpolatePremultiplied(int first, int second, float amount) {
        if (amount <= 0f || first == second) return first;
        if (amount >= 1f) return second;
        float inverse = 1f - amount;
        float firstAlpha = unpackA(first);
        float secondAlpha = unpackA(second);
        float alpha = firstAlpha * inverse + secondAlpha * amount;
        // Results under half an alpha step become 0, fully transparent, which also avoids dividing
        // by a near-zero alpha.
        if (alpha < 0.5f) return 0;
        int red = clamp255(Math.round(
                (unpackR(first) * firstAlpha * inverse
                        + unpackR(second) * secondAlpha * amount) / alpha));
        int green = clamp255(Math.round(
                (unpackG(first) * firstAlpha * inverse
                        + unpackG(second) * secondAlpha * amount) / alpha));
        int blue = clamp255(Math.round(
                (unpackB(first) * firstAlpha * inverse
                        + unpackB(second) * secondAlpha * amount) / alpha));
        return pack(red, green, blue, clamp255(Math.round(alpha)));
    }

    /**
     * Composes on the calling thread without cancellation and uploads at once. Compose failures
     * reach the caller as unchecked exceptions.
     */
    private static ResourceLocation buildSynchronously(Object cacheKey, CustomizationData data,
                                                       boolean chest, String signature) {
        NativeImage canvas = compose(data, chest);
        return upload(cacheKey, signature, canvas, data);
    }

    private static void scheduleBuild(Object cacheKey, CustomizationData data,
                                      boolean chest, String signature) {
        // An equal previous marker means the same build is already queued or running.
        if (signature.equals(PENDING_BUILDS.put(cacheKey, signature))) return;
        int generation = cacheGeneration;
        COMPOSITOR_EXECUTOR.submit(cacheKey, () -> {
            // Checked again when the job starts, because the marker may have been replaced or
            // cleared while the job was queued.
            if (!signature.equals(PENDING_BUILDS.get(cacheKey))) return;
            NativeImage canvas;
            try {
                canvas = compose(data, chest, () -> generation != cacheGeneration
                        || !signature.equals(PENDING_BUILDS.get(cacheKey)));
            } catch (RuntimeException exception) {
                PENDING_BUILDS.remove(cacheKey, signature);
                LOGGER.error("[better_character] Não foi possível compor a textura de {}",
                        cacheKey, exception);
                return;
            }
            // Null means the composition was cancelled midway.
            if (canvas == null) {
                PENDING_BUILDS.remove(cacheKey, signature);
                return;
            }
            // Downscaling runs on the worker, so the render thread only registers the texture.
            canvas = downscaleForUpload(canvas);
            NativeImage completedCanvas = canvas;
            // Publication waits for the dedicated hair colour texture, if any, so hair and body
            // switch together.
            hairPublicationBarrier(data).whenComplete((ignored, barrierException) ->
                    Minecraft.getInstance().execute(() -> {
                // Invalidation can return the same signature for the next draft, so identity
                // cannot be enough to discard this bounded stale CPU image.
                if (generation == cacheGeneration && signature.equals(PENDING_BUILDS.get(cacheKey))
                        && barrierException == null) {
                    PENDING_BUILDS.remove(cacheKey, signature);
                    upload(cacheKey, signature, completedCanvas, data);
                } else {
                    completedCanvas.close();
                    // Only a barrier failure clears the marker. On a plain cancellation the marker
                    // belongs to a newer request and stays.
                    if (barrierException != null) {
                        PENDING_BUILDS.remove(cacheKey, signature);
                        LOGGER.warn("[better_character] Mantendo textura anterior: cabelo não ficou pronto",
                                barrierException);
                    }
                }
            }));
        });
    }

    /**
     * Background pair build for the editor preview. Both halves are uploaded in the same
     * render-thread task, so front and side switch together.
     */
    private static void schedulePreviewBuild(
            Object cacheKey, CustomizationData data, boolean needsChest,
            String frontSignature, String chestSignature) {
        Object chestKey = cacheKey + "_chest";
        Object pairKey = cacheKey + "_preview_pair";
        String pairSignature = frontSignature + "||" + (needsChest ? chestSignature : "shared");
        // Same pattern as scheduleBuild, but on the pair key. The single-key markers are dropped
        // so that a front-only build for this owner cannot publish half a pair.
        if (pairSignature.equals(PENDING_BUILDS.put(pairKey, pairSignature))) return;
        PENDING_BUILDS.remove(cacheKey);
        PENDING_BUILDS.remove(chestKey);
        int generation = cacheGeneration;
        // Only one preview draft is useful. Replace any older queued pair before the decode
        // starts so the editor cannot accumulate a backlog of obsolete PNG composites. The
        // dropped pair's marker goes with it, so its owner schedules it again on its next call.
        if (PREVIEW_EXECUTOR.getQueue().drainTo(new ArrayList<>()) > 0) {
            PENDING_BUILDS.remove(queuedPreviewPair.getKey(), queuedPreviewPair.getValue());
        }
        // Recorded after the drain, so it always names the pair whose task is about to be queued.
        queuedPreviewPair = Map.entry(pairKey, pairSignature);
        PREVIEW_EXECUTOR.execute(() -> {
            // True when caches were reset or a different pair has claimed this owner's marker
            // since scheduling.
            BooleanSupplier cancelled = () -> generation != cacheGeneration
                    || !pairSignature.equals(PENDING_BUILDS.get(pairKey));
            if (cancelled.getAsBoolean()) {
                PENDING_BUILDS.remove(pairKey, pairSignature);
                return;
            }
            NativeImage front = null;
            NativeImage chest = null;
            try {
                front = compose(data, false, cancelled);
                if (front == null) {
                    PENDING_BUILDS.remove(pairKey, pairSignature);
                    return;
                }
                if (needsChest) {
                    chest = compose(data, true, cancelled);
                    if (chest == null) {
                        front.close();
                        PENDING_BUILDS.remove(pairKey, pairSignature);
                        return;
                    }
                }
                front = downscaleForUpload(front);
                if (chest != null) chest = downscaleForUpload(chest);
            } catch (RuntimeException exception) {
                if (front != null) front.close();
                if (chest != null) chest.close();
                PENDING_BUILDS.remove(pairKey, pairSignature);
                LOGGER.error("[better_character] Nao foi possivel compor o preview de {}", cacheKey, exception);
                return;
            }
            NativeImage completedFront = front;
            NativeImage completedChest = chest;
            hairPublicationBarrier(data).whenComplete((ignored, barrierException) ->
                    Minecraft.getInstance().execute(() -> {
                // Rechecked on the render thread, because a newer draft may have arrived while the
                // hair barrier was pending.
                if (!cancelled.getAsBoolean()
                        && barrierException == null) {
                    PENDING_BUILDS.remove(pairKey, pairSignature);
                    upload(cacheKey, frontSignature, completedFront, data);
                    if (completedChest != null) {
                        upload(chestKey, chestSignature, completedChest, data);
                    }
                } else {
                    completedFront.close();
                    if (completedChest != null) completedChest.close();
                    if (barrierException != null) {
                        PENDING_BUILDS.remove(pairKey, pairSignature);
                        LOGGER.warn("[better_character] Mantendo preview anterior: cabelo não ficou pronto",
                                barrierException);
                    }
                }
            }));
        });
    }

    // Composes the world pair in the background; finished pairs are queued and uploaded
    // at a paced rate by pumpWorldUploads.
    private static void scheduleWorldBuild(
            Object cacheKey, CustomizationData data, boolean needsChest,
            String frontSignature, String chestSignature) {
        Object chestKey = cacheKey + "_chest";
        Object pairKey = cacheKey + "_world_pair";
        String pairSignature = frontSignature + "||" + (needsChest ? chestSignature : "shared");
        // Same claiming pattern on the separate world pair key, so world and preview builds of one
        // owner do not cancel each other through the pair marker.
        if (pairSignature.equals(PENDING_BUILDS.put(pairKey, pairSignature))) return;
        PENDING_BUILDS.remove(cacheKey);
        PENDING_BUILDS.remove(chestKey);
        int generation = cacheGeneration;
        // Coalesced by pair key on the shared compositor queue, so rapid edits of one character
        // keep only the newest queued job.
        COMPOSITOR_EXECUTOR.submit(pairKey, () -> {
            BooleanSupplier cancelled = () -> generation != cacheGeneration
                    || !pairSignature.equals(PENDING_BUILDS.get(pairKey));
            if (cancelled.getAsBoolean()) {
                PENDING_BUILDS.remove(pairKey, pairSignature);
                return;
            }
            NativeImage front = null;
            NativeImage chest = null;
            try {
                front = compose(data, false, cancelled);
                if (front == null) {
                    PENDING_BUILDS.remove(pairKey, pairSignature);
                    return;
                }
                if (needsChest) {
                    chest = compose(data, true, cancelled);
                    if (chest == null) {
                        front.close();
                        PENDING_BUILDS.remove(pairKey, pairSignature);
                        return;
                    }
                }
                front = downscaleForUpload(front);
                if (chest != null) chest = downscaleForUpload(chest);
            } catch (RuntimeException exception) {
                if (front != null) front.close();
                if (chest != null) chest.close();
                PENDING_BUILDS.remove(pairKey, pairSignature);
                LOGGER.error("[better_character] Não foi possível compor a aparência de {}",
                        cacheKey, exception);
                return;
            }
            NativeImage completedFront = front;
            NativeImage completedChest = chest;
            // The barrier result is forwarded to enqueueWorldUpload on whichever thread completes
            // the barrier. The images are handed over there and closed if they are no longer
            // wanted.
            hairPublicationBarrier(data).whenComplete((ignored, barrierException) ->
                    enqueueWorldUpload(new PendingWorldUpload(
                    pairKey, pairSignature, generation, cacheKey, chestKey, frontSignature,
                    chestSignature, completedFront, completedChest, data), barrierException));
        });
    }

    /**
     * Stale, cancelled or barrier-failed pairs are closed immediately instead of taking a queue
     * slot.
     */
    private static void enqueueWorldUpload(PendingWorldUpload pending, Throwable exception) {
        if (pending.generation() != cacheGeneration
                || !pending.pairSignature().equals(PENDING_BUILDS.get(pending.pairKey()))
                || exception != null) {
            discardWorldUpload(pending);
            if (exception != null) {
                LOGGER.warn("[better_character] Mantendo aparência anterior: cabelo dedicado não ficou pronto", exception);
            }
            return;
        }

        // Keeps at most MAX_PENDING_WORLD_UPLOADS waiting. The oldest pairs are discarded,
        // clearing their markers so their owners request them again on a later call.
        while (WORLD_UPLOADS.size() >= MAX_PENDING_WORLD_UPLOADS) {
            PendingWorldUpload oldest = WORLD_UPLOADS.poll();
            if (oldest == null) break;
            discardWorldUpload(oldest);
        }
        WORLD_UPLOADS.offer(pending);
    }

    /**
     * Meant to be called once per tick on the render thread. Example with interval 2: a call that
     * uploads sets the cooldown to 1, the next call only decrements it, and the call after that
     * may upload again.
     */
    public static void pumpWorldUploads() {
        if (worldUploadCooldown > 0) {
            worldUploadCooldown--;
            return;
        }

        PendingWorldUpload pending = WORLD_UPLOADS.poll();
        if (pending == null) return;
        worldUploadCooldown = WORLD_UPLOAD_INTERVAL_TICKS - 1;

        // Rechecked, because a reset or a newer draft may have arrived while the pair waited in
        // the queue.
        if (pending.generation() != cacheGeneration
                || !pending.pairSignature().equals(PENDING_BUILDS.get(pending.pairKey()))) {
            discardWorldUpload(pending);
            return;
        }

        // Release the pair marker before upload handlers synchronously request its successor.
        PENDING_BUILDS.remove(pending.pairKey(), pending.pairSignature());
        upload(pending.cacheKey(), pending.frontSignature(), pending.front(), pending.data());
        if (pending.chest() != null) {
            upload(pending.chestKey(), pending.chestSignature(), pending.chest(), pending.data());
        } else {
            // A pair without a chest variant removes any older dedicated chest texture for this
            // key, so the side falls back to the front.
            removeAndRelease(pending.chestKey());
        }
    }

    /**
     * Clears the marker only if it still names this pair, then frees both CPU images.
     */
    private static void discardWorldUpload(PendingWorldUpload pending) {
        PENDING_BUILDS.remove(pending.pairKey(), pending.pairSignature());
        pending.front().close();
        if (pending.chest() != null) pending.chest().close();
    }

    private static void clearWorldUploads() {
        PendingWorldUpload pending;
        while ((pending = WORLD_UPLOADS.poll()) != null) discardWorldUpload(pending);
        worldUploadCooldown = 0;
    }

    /**
     * Completes immediately unless the dedicated hair extension is shown for this hair. In that
     * case it follows the extension's colour prewarm, so uploads wait for it.
     */
    private static CompletableFuture<Void> hairPublicationBarrier(CustomizationData data) {
        if (HairExtensionRenderer.shouldRender(data)
                && HairExtensionRenderer.extensionTexture(data.getHairId()) != null) {
            return HairExtensionRenderer.prewarmColorTexture(
                    data.getHairId(), data.getHairColor());
        }
        return CompletableFuture.completedFuture(null);
    }

    private static boolean sameAppearanceBase(String first, String second) {
        return signatureBase(first).equals(signatureBase(second));
    }

    /**
     * Example: a front signature ending in "|normal|tattoo_01|" and a chest signature ending in
     * "|chest_without_overlays", built from the same data, both cut to the same prefix. A string
     * with neither marker is returned whole.
     */
    private static String signatureBase(String value) {
        int normal = value.indexOf("|normal|");
        int chest = value.indexOf("|chest_without_overlays");
        int end = normal >= 0 ? normal : chest >= 0 ? chest : value.length();
        return value.substring(0, end);
    }

    private static String hairIdFromSignature(String signature) {
        // The limit of 5 stops splitting after the fifth field. Index 3 is the hair id in the
        // order signature writes: body colour, hair colour, eye colour, hair id.
        String[] fields = signature.split("\\|", 5);
        return fields.length >= 4 ? fields[3] : null;
    }

    /**
     * Reads the text between "|slim=" and the next pipe. Anything other than "true" gives false,
     * and a missing field returns fallback.
     */
    private static boolean slimFromSignature(String signature, boolean fallback) {
        int start = signature.indexOf("|slim=");
        if (start < 0) return fallback;
        start += "|slim=".length();
        int end = signature.indexOf('|', start);
        String value = signature.substring(start, end < 0 ? signature.length() : end);
        return "true".equals(value);
    }

    /**
     * Must run on the render thread because it registers textures. It takes ownership of canvas:
     * the canvas is closed when the key already shows this signature or a shared texture exists,
     * and otherwise handed to a new DynamicTexture.
     */
    private static ResourceLocation upload(Object cacheKey, String signature, NativeImage canvas,
                                           CustomizationData renderedData) {
        Minecraft minecraft = Minecraft.getInstance();
        synchronized (CACHE) {
            CachedTexture current = CACHE.get(cacheKey);
            // Already published, so only the rendered data is refreshed.
            if (current != null && current.signature().equals(signature)) {
                canvas.close();
                PUBLISHED_DATA.put(cacheKey, renderedData.copy());
                return current.location();
            }
            // Another key already owns a texture with this signature, so it is shared instead of
            // registering a duplicate.
            SharedTexture reusable = SHARED_TEXTURES.get(signature);
            if (reusable != null) {
                canvas.close();
                bindOwner(cacheKey, signature, reusable);
                PUBLISHED_DATA.put(cacheKey, renderedData.copy());
                evictIdleTextures(minecraft);
                return reusable.location;
            }
        }

        // The location is derived from the signature, so equal signatures always register under
        // the same location.
        ResourceLocation location = textureLocation(signature);
        // Returns images already at or below the configured size unchanged, as background jobs
        // deliver them; synchronous builds are downscaled here.
        canvas = downscaleForUpload(canvas);
        minecraft.getTextureManager().register(location, new DynamicTexture(canvas));
        synchronized (CACHE) {
            // Byte cost is taken from the final size; for example, 1024x1024 gives 4 MiB.
            SharedTexture shared = new SharedTexture(location,
                    (long) canvas.getWidth() * canvas.getHeight() * 4L);
            SHARED_TEXTURES.put(signature, shared);
            bindOwner(cacheKey, signature, shared);
            PUBLISHED_DATA.put(cacheKey, renderedData.copy());
            evictIdleTextures(minecraft);
        }
        return location;
    }

    /**
     * Box filter from the square source down to a square of the configured resolution; the source
     * width is taken to be a multiple of it. Example 2048 to 512: scale 4, so 16 samples per
     * texel, and 4 opaque red samples among 12 transparent ones give red 255 and alpha 4*255/16 =
     * 63.
     */
    private static NativeImage downscaleForUpload(NativeImage source) {
        int targetSize = BetterCharacterClientConfig.composedTextureResolution();
        // When the configured size is at or above the source size, the source object itself is
        // returned.
        if (targetSize >= source.getWidth()) return source;

        NativeImage target = new NativeImage(targetSize, targetSize, true);
        int scale = source.getWidth() / targetSize;
        int samples = scale * scale;
        for (int x = 0; x < targetSize; x++) {
            for (int y = 0; y < targetSize; y++) {
                // Alpha-weighted average so transparent texels do not darken the colour.
                long sumR = 0, sumG = 0, sumB = 0;
                int sumA = 0;
                for (int dx = 0; dx < scale; dx++) {
                    for (int dy = 0; dy < scale; dy++) {
                        int pixel = source.getPixelRGBA(x * scale + dx, y * scale + dy);
                        int alpha = unpackA(pixel);
                        sumR += (long) unpackR(pixel) * alpha;
                        sumG += (long) unpackG(pixel) * alpha;
                        sumB += (long) unpackB(pixel) * alpha;
                        sumA += alpha;
                    }
                }
                int red = sumA == 0 ? 0 : (int) (sumR / sumA);
                int green = sumA == 0 ? 0 : (int) (sumG / sumA);
                int blue = sumA == 0 ? 0 : (int) (sumB / sumA);
                target.setPixelRGBA(x, y, pack(
                        red, green, blue, sumA / samples));
            }
        }
        // The source is closed, so callers must keep only the returned image.
        source.close();
        return target;
    }

    /**
     * Caller holds CACHE. Rebinding a key to the same signature is a no-op, so owner counts are
     * not inflated. Otherwise the old texture loses one owner before the new one gains one.
     */
    private static void bindOwner(Object cacheKey, String signature, SharedTexture shared) {
        CachedTexture previous = CACHE.get(cacheKey);
        if (previous != null && previous.signature().equals(signature)) return;
        if (previous != null) releaseSharedOwner(previous.signature());
        CACHE.put(cacheKey, new CachedTexture(signature, shared.location));
        shared.owners++;
    }

    /**
     * Only decrements, never below zero. The texture stays registered until evictIdleTextures
     * finds it idle while the budget is exceeded.
     */
    private static void releaseSharedOwner(String signature) {
        SharedTexture shared = SHARED_TEXTURES.get(signature);
        if (shared != null && shared.owners > 0) shared.owners--;
    }

    /**
     * Caller holds CACHE. It sums the ownerless bytes; when they exceed 64 MiB it walks from the
     * least recently used entry and releases at most two ownerless textures. Example: five idle 16
     * MiB atlases, 80 MiB, lose the oldest one to reach 64 MiB.
     */
    private static void evictIdleTextures(Minecraft minecraft) {
        long idleBytes = 0L;
        for (SharedTexture shared : SHARED_TEXTURES.values()) {
            if (shared.owners == 0) idleBytes += shared.bytes;
        }
        if (idleBytes <= MAX_IDLE_TEXTURE_BYTES) {
            idleEvictionPending = false;
            return;
        }

        Iterator<Map.Entry<String, SharedTexture>> iterator = SHARED_TEXTURES.entrySet().iterator();
        int released = 0;
        while (idleBytes > MAX_IDLE_TEXTURE_BYTES && iterator.hasNext()
                && released < MAX_TEXTURE_RELEASES_PER_TICK) {
            SharedTexture candidate = iterator.next().getValue();
            if (candidate.owners != 0) continue;
            idleBytes -= candidate.bytes;
            iterator.remove();
            minecraft.getTextureManager().release(candidate.location);
            released++;
        }
        idleEvictionPending = idleBytes > MAX_IDLE_TEXTURE_BYTES;
    }

    /**
     * A cheap unlocked check comes first and is confirmed under the lock before any work is done.
     */
    public static void pumpCacheMaintenance() {
        if (!idleEvictionPending) return;
        synchronized (CACHE) {
            if (idleEvictionPending) evictIdleTextures(Minecraft.getInstance());
        }
    }

    /**
     * Name-based UUID of the UTF-8 signature with dashes removed, giving 32 hex characters.
     * Identical signatures always map to the same path.
     */
    private static ResourceLocation textureLocation(String signature) {
        String hash = UUID.nameUUIDFromBytes(signature.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return ResourceLocation.fromNamespaceAndPath("better_character", "composed_skin/" + hash);
    }

    /**
     * Skips null, "none" and unreadable parts. The part is the cached decoded image and is only
     * read, never modified.
     */
    private static void layerNormal(NativeImage canvas, String category, String partId) throws IOException {
        if (partId == null || partId.equals("none")) return;
        NativeImage part = readPart(category, partId);
        if (part == null) return;
        blitNormal(canvas, part);
    }

    /**
     * -1 means no tint.
     */
    private static void layerClothesTop(NativeImage canvas, String partId) throws IOException {
        layerClothesTop(canvas, partId, -1);
    }

    /**
     * Defaults to the female material category.
     */
    private static void layerClothesTop(NativeImage canvas, String partId, int color)
            throws IOException {
        layerClothesTop(canvas, partId, color, true);
    }

    /**
     * The material category may depend on gender. The top's art first fades the pants overlay
     * below it, then is drawn with its tint.
     */
    private static void layerClothesTop(
            NativeImage canvas, String partId, int color, boolean female) throws IOException {
        if (partId == null || "none".equals(partId)) return;
        String category = ClothingTintCatalog.materialCategory("clothes_top", partId, female);
        NativeImage top = readPart(category, partId);
        if (top == null) return;
        suppressPantsOverlayUnderTop(canvas, top);
        blitClothing(canvas, top, category, partId, color);
    }

    private static void layerClothing(
            NativeImage canvas, String category, String id, int color)
            throws IOException {
        if (id == null || "none".equals(id)) return;
        NativeImage source = readPart(category, id);
        if (source == null) return;
        blitClothing(canvas, source, category, id, color);
    }

    /** Static preview equivalent to {@link #layerClothing}; no editor object is retained. */
    public static ResourceLocation getClothingPreview(String category, String id, int color) {
        return ClothingPreviewTextures.get(category, id, color);
    }
    public static ResourceLocation getClothingPreview(
            String category, String id, int color, boolean female) {
        // Resolves the gendered material category before looking up the preview.
        return ClothingPreviewTextures.get(
                ClothingTintCatalog.materialCategory(category, id, female), id, color);
    }

    /**
     * Tinting needs a non-negative colour, a supported part and a same-pack mask of matching size.
     * Every other case draws the art as it is.
     */
    private static void blitClothing(
            NativeImage canvas, NativeImage source, String category,
            String id, int color) {
        if (color < 0 || !ClothingTintCatalog.supports(category, id)) {
            blitNormal(canvas, source);
            return;
        }
        ResourceLocation maskLocation = ResourceLocation.fromNamespaceAndPath(
                "better_character",
                "textures/clothing_tint/" + category + "/" + id + ".png");
        FabricTint.Mask mask = fabricMask(maskLocation, partLocation(category, id));
        if (mask == null || !mask.fits(source.getWidth(), source.getHeight())) {
            blitNormal(canvas, source);
            return;
        }
        // The neutral luminance is measured once per mask location, over the mask bounds and
        // weighted by the mask, from the art passed on that first call.
        float neutral = FABRIC_NEUTRALS.computeIfAbsent(maskLocation, ignored -> {
            FabricTint.Neutral measured = new FabricTint.Neutral();
            for (int y = mask.minY; y < mask.maxY; y++) {
                for (int x = mask.minX; x < mask.maxX; x++) {
                    measured.addAbgr(source.getPixelRGBA(x, y),
                            mask.alpha(x, y));
                }
            }
            return measured.value();
        });
        blitFabric(canvas, source, mask,
                new FabricTint.Palette(color, neutral));
    }

    /**
     * Each location is tried once: the attempt is recorded before loading, so a missing,
     * mismatched or invalid mask yields null without retrying until the caches are cleared.
     */
    private static FabricTint.Mask fabricMask(
            ResourceLocation maskLocation, ResourceLocation artLocation) {
        if (TRIED_FABRIC_MASKS.contains(maskLocation)) {
            return FABRIC_MASKS.get(maskLocation);
        }
        TRIED_FABRIC_MASKS.add(maskLocation);
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        Optional<Resource> art = manager.getResource(artLocation);
        Optional<Resource> mask = manager.getResource(maskLocation);
        // Mask and art must come from the same pack, so a pack that replaces only the art is not
        // paired with an unrelated mask.
        if (art.isEmpty() || mask.isEmpty()
                || !art.get().sourcePackId().equals(mask.get().sourcePackId())) {
            return null;
        }
        try (InputStream input = mask.get().open();
             NativeImage image = NativeImage.read(input)) {
            if (image.getWidth() != SIZE || image.getHeight() != SIZE) return null;
            FabricTint.Mask coverage = new FabricTint.Mask(
                    image.getWidth(), image.getHeight(), image::getPixelRGBA);
            FABRIC_MASKS.put(maskLocation, coverage);
            return coverage;
        } catch (IOException | RuntimeException invalid) {
            LOGGER.warn("[better_character] Ignoring invalid fabric mask {}", maskLocation);
            return null;
        }
    }

    /**
     * Fades the leg overlay already on the canvas wherever the top's art covers the
     * matching leg base region.
     */
    private static void suppressPantsOverlayUnderTop(
            NativeImage canvas, NativeImage top) {
        // Runs only at full canvas size, because the mappings below are in 2048-pixel units at 32
        // per skin texel.
        if (canvas.getWidth() != SIZE || canvas.getHeight() != SIZE
                || top.getWidth() != SIZE || top.getHeight() != SIZE) return;
        int scale = 32;
        // Top pixels in the 16x16 skin rectangle at (0,16) control the canvas at (0,32), and top
        // pixels at (16,48) control the canvas at (0,48).
        suppressMappedRegion(canvas, top, 0, 16 * scale, 0, 32 * scale, 16 * scale, 16 * scale);
        suppressMappedRegion(canvas, top, 16 * scale, 48 * scale, 0, 48 * scale, 16 * scale, 16 * scale);
    }

    /**
     * Scales the existing alpha by the coverage's transparency while keeping colour. Example:
     * destination alpha 255 under coverage alpha 128 keeps 255*127/255 = 127. Pixels left with
     * zero alpha are written as 0.
     */
    private static void suppressMappedRegion(
            NativeImage canvas, NativeImage coverage, int sourceX, int sourceY,
            int targetX, int targetY, int width, int height) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int coverageAlpha = unpackA(coverage.getPixelRGBA(sourceX + x, sourceY + y));
                if (coverageAlpha == 0) continue;
                int destination = canvas.getPixelRGBA(targetX + x, targetY + y);
                int destinationAlpha = unpackA(destination);
                if (destinationAlpha == 0) continue;
                int remainingAlpha = destinationAlpha * (255 - coverageAlpha) / 255;
                if (remainingAlpha == 0) {
                    canvas.setPixelRGBA(targetX + x, targetY + y, 0);
                } else {
                    canvas.setPixelRGBA(targetX + x, targetY + y,
                            pack(unpackR(destination), unpackG(destination),
                                    unpackB(destination), remainingAlpha));
                }
            }
        }
    }

    /**
     * Checks existence first, so a missing optional part neither reaches the decode path nor logs
     * a missing-art warning.
     */
    private static void layerOptionalNormal(NativeImage canvas, String category, String partId) throws IOException {
        if (partId == null || partId.equals("none")) return;
        if (!resourceExists(partLocation(category, partId))) return;
        layerNormal(canvas, category, partId);
    }

    /**
     * Accessories use the same tinting path as clothing, with their per-accessory tint, or -1 when
     * data is null.
     */
    private static void layerAccessory(NativeImage canvas, String accessoryId, CustomizationData data) throws IOException {
        String category = accessoryCategory(accessoryId, data);
        NativeImage part = readPart(category, accessoryId);
        if (part == null) return;
        blitClothing(canvas, part, category, accessoryId,
                data == null ? -1 : data.getAccessoryTint(accessoryId));
    }

    /**
     * Draws the accessory with the hair's alpha as an upper mask, so it shows only where hair is
     * absent or translucent.
     */
    private static void layerAccessoryUnderHair(
            NativeImage canvas, String accessoryId, CustomizationData data)
            throws IOException {
        String category = accessoryCategory(accessoryId, data);
        NativeImage part = readPart(category, accessoryId);
        if (part == null) return;

        NativeImage hairMask = null;
        // hairMask may come from the read cache: use try/finally instead of
        // try-with-resources.
        NativeImage mutableHairMask = null;
        try {
            boolean hairVisible = data != null
                    && !CustomizationCatalog.hidesHair(data.getAccessoryIds())
                    && data.getHairId() != null && !"none".equals(data.getHairId());
            if (hairVisible) {
                hairMask = readPart("hair", data.getHairId());
                // With a hood the hair overlay is cleared, in a copy because readPart
                // returns the cached image.
                boolean wearingHood = data.getOuterwearIds().stream()
                        .anyMatch(id -> id.startsWith("hood_"));
                if (hairMask != null && wearingHood) {
                    ResourceLocation hairSource = partLocation("hair", data.getHairId());
                    // The copy keeps the cached hair image intact; it is closed in the finally
                    // block.
                    mutableHairMask = copyDecodedSource(hairSource, hairMask);
                    clearOverlayRegions(mutableHairMask);
                    hairMask = mutableHairMask;
                }
            }
            int color = data == null ? -1 : data.getAccessoryTint(accessoryId);
            // Uses a fabric mask as blitClothing does, but the neutral tone comes from
            // ClothingTintCatalog.referenceTone rather than being measured from the art.
            FabricTint.Mask fabric = color < 0 ? null : fabricMask(
                    ResourceLocation.fromNamespaceAndPath("better_character",
                            "textures/clothing_tint/" + category + "/"
                                    + accessoryId + ".png"),
                    partLocation(category, accessoryId));
            FabricTint.Palette palette = fabric == null ? null
                    : new FabricTint.Palette(
                    color, ClothingTintCatalog.referenceTone(category, accessoryId));
            blitNormalUnderMask(canvas, part, hairMask, fabric, palette);
        } finally {
            if (mutableHairMask != null) {
                mutableHairMask.close();
            }
        }
    }

    /**
     * Female characters only. Collects override materials for the top and for each selected
     * outerwear in catalog order, skipping parts without override art.
     */
    public static List<ResourceLocation> getBreastOverrideTextures(CustomizationData data) {
        if (data == null || !data.isGenderFemale()) return List.of();
        List<ResourceLocation> result = new ArrayList<>(3);
        addBreastOverride(result, "clothes_top", data.getShirtId(), data.getTopTint());
        for (String outerwearId : CustomizationCatalog.OUTERWEAR) {
            if (data.getOuterwearIds().contains(outerwearId)) {
                addBreastOverride(result, "clothes_outer", outerwearId,
                        data.getOuterwearTint(outerwearId));
            }
        }
        return result;
    }

    private static void addBreastOverride(List<ResourceLocation> result, String category,
                                          String id, int tint) {
        if (id == null || "none".equals(id)) return;
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "better_character",
                "textures/customization/breast_overrides/" + category + "/" + id + ".png");
        boolean present = RESOURCE_PRESENCE_CACHE
                .computeIfAbsent(location,
                        key -> Minecraft.getInstance().getResourceManager()
                                .getResource(key).isPresent())
                .booleanValue();
        if (present) {
            ResourceLocation material = ClothingOverrideTextures.get(
                    location, category, id, tint);
            if (material != null) result.add(material);
        }
    }

    /** Prefers shirt-specific art for male characters, then female art, then shared art. */
    private static String accessoryCategory(String accessoryId, CustomizationData data) {
        // With null data the shared "accessories" category is used.
        boolean female = data != null && data.isGenderFemale();
        if (!female && data != null && data.getShirtId() != null
                && !"none".equals(data.getShirtId())) {
            String clothingVariant = "accessories_variants/clothes_top/" + data.getShirtId();
            ResourceLocation variantArt = partLocation(clothingVariant, accessoryId);
            if (resourceExists(variantArt)) return clothingVariant;
        }
        if (female) {
            ResourceLocation femaleArt = partLocation("accessories_female", accessoryId);
            if (resourceExists(femaleArt)) return "accessories_female";
        }
        return "accessories";
    }

    /**
     * Memoized per location until clearSourceCaches, caching both presence and absence.
     */
    private static boolean resourceExists(ResourceLocation location) {
        return RESOURCE_PRESENCE_CACHE
                .computeIfAbsent(location,
                        key -> Minecraft.getInstance().getResourceManager()
                                .getResource(key).isPresent())
                .booleanValue();
    }

    private static void layerMultiply(NativeImage canvas, String category, String partId) throws IOException {
        if (partId == null || partId.equals("none")) return;
        NativeImage part = readPart(category, partId);
        if (part == null) return;
        blitMultiply(canvas, part);
    }

    /**
     * The neutral luminance is cached per source as in layerTint, so eyebrow shading is kept
     * relative to the art's own average.
     */
    private static void layerTintEyebrow(NativeImage canvas, String partId, int tintColorRgb, int realPixelOffsetY) throws IOException {
        ResourceLocation source = partLocation("facial_hair", partId);
        NativeImage mask = readPart("facial_hair", partId);
        if (mask == null) return;
        float neutral = LUMINANCE_CACHE.computeIfAbsent(source, ignored -> averageLuminance(mask));
        blitTintHeadShifted(canvas, mask, tintColorRgb, neutral, realPixelOffsetY);
    }

    private static void layerTint(NativeImage canvas, String category, String partId, int tintColorRgb)
            throws IOException {
        layerTint(canvas, category, partId, tintColorRgb, false);
    }

    /**
     * With {@code removeOverlay}, painted overlay regions are ignored only in the copy
     * being recoloured; the source cache remains intact for accessories.
     */
    private static void layerTint(NativeImage canvas, String category, String partId, int tintColorRgb,
                                  boolean removeOverlay) throws IOException {
        if (partId == null || partId.equals("none")) return;
        ResourceLocation source = partLocation(category, partId);
        NativeImage sourceMask = readPart(category, partId);
        if (sourceMask == null) return;
        // Working on a copy keeps the cached source intact for other users, such as the hair mask
        // in layerAccessoryUnderHair.
        NativeImage mask = removeOverlay ? copyDecodedSource(source, sourceMask) : sourceMask;
        try {
            if (removeOverlay) clearOverlayRegions(mask);

            // Separate caches are kept because clearing the overlay changes the average.
            float neutral = removeOverlay
                    ? LUMINANCE_NO_OVERLAY_CACHE.computeIfAbsent(source, ignored -> averageLuminance(mask))
                    : LUMINANCE_CACHE.computeIfAbsent(source, ignored -> averageLuminance(mask));
            blitTint(canvas, mask, tintColorRgb, neutral);
        } finally {
            // Only the copy is closed; the cached source belongs to DECODED_SOURCES.
            if (mask != sourceMask) mask.close();
        }
    }

    /** Average luminance of the visible pixels of a mask; 128 when it has none. */
    private static float averageLuminance(NativeImage mask) {
        // Uses the Rec. 601 luma weights 0.299, 0.587 and 0.114, rounding each pixel before
        // summing. Every pixel with non-zero alpha counts equally, whatever its alpha.
        long sum = 0;
        long count = 0;
        PixelBounds bounds = boundsFor(mask);
        for (int x = bounds.minX(); x < bounds.maxX(); x++) {
            for (int y = bounds.minY(); y < bounds.maxY(); y++) {
                int px = mask.getPixelRGBA(x, y);
                if (unpackA(px) == 0) continue;
                sum += Math.round(unpackR(px) * 0.299f + unpackG(px) * 0.587f + unpackB(px) * 0.114f);
                count++;
            }
        }
        return count == 0 ? 128f : (float) sum / count;
    }

    /** Average luminance per source mask. */
    private static final Map<ResourceLocation, Float> LUMINANCE_CACHE =
            new ConcurrentHashMap<>();

    /** Fabric masks, used only when mask and art come from the same pack. */
    private static final Map<ResourceLocation, FabricTint.Mask> FABRIC_MASKS =
            new LinkedHashMap<>();
    /**
     * Mask locations already attempted, failed ones included, so fabricMask never reloads them.
     */
    private static final java.util.Set<ResourceLocation> TRIED_FABRIC_MASKS = new HashSet<>();

    /** Measured neutral luminance per fabric mask. */
    private static final Map<ResourceLocation, Float> FABRIC_NEUTRALS =
            new LinkedHashMap<>();

    /** Average luminance per source mask with its overlay regions cleared. */
    private static final Map<ResourceLocation, Float> LUMINANCE_NO_OVERLAY_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Returns the cached decoded image shared by all callers, who must not modify or close it, or
     * null when the PNG cannot be opened. Decoding and normalizing happen outside the
     * DECODED_SOURCES lock.
     */
    private static NativeImage readPart(String category, String partId) throws IOException {
        ResourceLocation source = partLocation(category, partId);
        synchronized (DECODED_SOURCES) {
            NativeImage cached = DECODED_SOURCES.get(source);
            if (cached != null) return cached;
        }
        NativeImage img;
        // Any IOException, a missing resource included, is treated as missing art and logged once
        // per location.
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(source)) {
            img = NativeImage.read(stream);
        } catch (IOException exception) {
            if (WARNED_MISSING_ART.add(source.toString())) {
                LOGGER.warn("[better_character] Arte não encontrada: {} (categoria \"{}\", id \"{}\") - "
                                + "essa camada fica em branco até o PNG existir em "
                                + "assets/better_character/textures/customization/{}/{}.png",
                        source, category, partId, category, partId);
            }
            return null;
        }
        // Example: a 1024 image is scaled with x*1024/2048, so each source pixel fills two canvas
        // pixels per axis. A 4096 image whose content stays in its top-left 2048 square is cropped
        // pixel for pixel.
        if (img.getWidth() != SIZE || img.getHeight() != SIZE) {
            NativeImage original = img;
            int sourceWidth = original.getWidth();
            int sourceHeight = original.getHeight();
            // Oversized art whose content lies entirely inside the top-left target area is
            // cropped without changing UVs; anything else is rescaled nearest-neighbour.
            boolean preserveTopLeftUv = sourceWidth >= SIZE && sourceHeight >= SIZE
                    && PRESERVE_TOP_LEFT_UV_CACHE.computeIfAbsent(source,
                            ignored -> isTransparentOutsideTargetCanvas(original)).booleanValue();
            if (WARNED_BAD_SIZE.add(source.toString())) {
                LOGGER.warn("[better_character] {} usa {}x{}; normalizando para {}x{} durante a composição ({})",
                        source, sourceWidth, sourceHeight, SIZE, SIZE,
                        preserveTopLeftUv ? "recorte sem alterar UV" : "escala nearest-neighbour");
            }
            NativeImage normalized = new NativeImage(SIZE, SIZE, true);
            for (int x = 0; x < SIZE; x++) {
                int sourceX = preserveTopLeftUv
                        ? x : Math.min(sourceWidth - 1, (int) ((long) x * sourceWidth / SIZE));
                for (int y = 0; y < SIZE; y++) {
                    int sourceY = preserveTopLeftUv
                            ? y : Math.min(sourceHeight - 1, (int) ((long) y * sourceHeight / SIZE));
                    normalized.setPixelRGBA(x, y, original.getPixelRGBA(sourceX, sourceY));
                }
            }
            original.close();
            img = normalized;
        }
        // Flat categories drop overlay pixels in the cached image itself.
        if (FLAT_CATEGORIES.contains(category)) {
            clearOverlayRegions(img);
        }
        NativeImage loaded = img;
        // Bounds are computed once per location, from the normalized image.
        PixelBounds bounds = CONTENT_BOUNDS_CACHE.computeIfAbsent(source, ignored -> findBounds(loaded));
        IMAGE_BOUNDS.put(img, bounds);
        synchronized (DECODED_SOURCES) {
            // Replacing an existing entry closes the older image.
            NativeImage previous = DECODED_SOURCES.put(source, img);
            if (previous != null) previous.close();
            Iterator<Map.Entry<ResourceLocation, NativeImage>> iterator =
                    DECODED_SOURCES.entrySet().iterator();
            // The access-ordered map iterates least recently used first, so the oldest sources
            // beyond eight are closed.
            while (DECODED_SOURCES.size() > MAX_DECODED_SOURCES && iterator.hasNext()) {
                NativeImage evicted = iterator.next().getValue();
                iterator.remove();
                evicted.close();
            }
        }
        return img;
    }

    /**
     * Copies only the non-transparent pixels inside the source's bounds into a new image and
     * registers the same bounds for it. The caller owns the copy and must close it.
     */
    private static NativeImage copyDecodedSource(ResourceLocation source, NativeImage cached) {
        NativeImage copy = new NativeImage(cached.getWidth(), cached.getHeight(), true);
        PixelBounds bounds = CONTENT_BOUNDS_CACHE.getOrDefault(
                source, new PixelBounds(0, 0, cached.getWidth(), cached.getHeight()));
        for (int x = bounds.minX(); x < bounds.maxX(); x++) {
            for (int y = bounds.minY(); y < bounds.maxY(); y++) {
                int pixel = cached.getPixelRGBA(x, y);
                if (unpackA(pixel) != 0) copy.setPixelRGBA(x, y, pixel);
            }
        }
        IMAGE_BOUNDS.put(copy, bounds);
        return copy;
    }

    /**
     * Scans the strip right of column SIZE over the full height, then the strip below row SIZE
     * within the first SIZE columns. Together they cover everything outside the top-left square.
     */
    private static boolean isTransparentOutsideTargetCanvas(NativeImage image) {
        for (int x = SIZE; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (unpackA(image.getPixelRGBA(x, y)) != 0) return false;
            }
        }
        for (int x = 0; x < Math.min(SIZE, image.getWidth()); x++) {
            for (int y = SIZE; y < image.getHeight(); y++) {
                if (unpackA(image.getPixelRGBA(x, y)) != 0) return false;
            }
        }
        return true;
    }

    private static PixelBounds boundsFor(NativeImage image) {
        PixelBounds bounds = IMAGE_BOUNDS.get(image);
        return bounds == null ? new PixelBounds(0, 0, image.getWidth(), image.getHeight()) : bounds;
    }

    /**
     * The max values are exclusive, x + 1. Example: a single opaque pixel at (10, 20) gives bounds
     * (10, 20, 11, 21). An image with no visible pixel leaves maxX at 0 and returns EMPTY.
     */
    private static PixelBounds findBounds(NativeImage image) {
        int minX = image.getWidth();
        int minY = image.getHeight();
        int maxX = 0;
        int maxY = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (unpackA(image.getPixelRGBA(x, y)) == 0) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x + 1);
                maxY = Math.max(maxY, y + 1);
            }
        }
        return maxX == 0 || maxY == 0 ? PixelBounds.EMPTY : new PixelBounds(minX, minY, maxX, maxY);
    }



    /** Categories that have no overlay; erroneous overlay in the art gets ignored. */
    private static final java.util.Set<String> FLAT_CATEGORIES = java.util.Set.of(
            "body", "faces", "mouth", "eyes_shadow"
    );

    private static final Map<ResourceLocation, Boolean> RESOURCE_PRESENCE_CACHE =
            new ConcurrentHashMap<>();
    /**
     * At most eight decoded 2048 sources, 16 MiB each, stay resident, about 128 MiB.
     */
    private static final int MAX_DECODED_SOURCES = 8;
    private static final Map<ResourceLocation, NativeImage> DECODED_SOURCES =
            new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Example: category "body" and id "base" give
     * better_character:textures/customization/body/base.png.
     */
    private static ResourceLocation partLocation(String category, String partId) {
        return ResourceLocation.fromNamespaceAndPath(
                "better_character",
                "textures/customization/" + category + "/" + partId + ".png"
        );
    }

    /** Cleans only in the copy read; the PNG on disk is not touched. */
    private static void clearOverlayRegions(NativeImage img) {
        // Rectangles are scaled from the 64-pixel grid to the image. For example, at 2048 the
        // rectangle {32,0,64,16} clears x 1024..2048 and y 0..512.
        float scaleX = img.getWidth() / 64.0f;
        float scaleY = img.getHeight() / 64.0f;
        for (int[] rect : OVERLAY_RECTS_64) {
            int x0 = Math.max(0, Math.round(rect[0] * scaleX));
            int y0 = Math.max(0, Math.round(rect[1] * scaleY));
            int x1 = Math.min(Math.round(rect[2] * scaleX), img.getWidth());
            int y1 = Math.min(Math.round(rect[3] * scaleY), img.getHeight());
            for (int x = x0; x < x1; x++) {
                for (int y = y0; y < y1; y++) {
                    img.setPixelRGBA(x, y, 0);
                }
            }
        }
    }

    /** Alpha-blend: writes part over canvas respecting the art's alpha. */
    private static void blitNormal(NativeImage canvas, NativeImage part) {
        blitFabric(canvas, part, null, null);
    }

    /**
     * Visits only the part's content bounds, clipped to the canvas. Opaque source pixels overwrite
     * and partial ones use blend. With a palette each pixel is recoloured first using the mask's
     * alpha there, so mask must be non-null whenever palette is.
     */
    private static void blitFabric(
            NativeImage canvas, NativeImage part,
            FabricTint.Mask mask, FabricTint.Palette palette) {
        PixelBounds bounds = boundsFor(part);
        int maxX = Math.min(canvas.getWidth(), bounds.maxX());
        int maxY = Math.min(canvas.getHeight(), bounds.maxY());
        for (int x = bounds.minX(); x < maxX; x++) {
            for (int y = bounds.minY(); y < maxY; y++) {
                int src = part.getPixelRGBA(x, y);
                int srcAlpha = unpackA(src);
                if (srcAlpha == 0) continue;
                if (palette != null) {
                    src = palette.abgr(src, mask.alpha(x, y));
                }
                int r = unpackR(src), g = unpackG(src), b = unpackB(src);
                if (srcAlpha == 255) {
                    canvas.setPixelRGBA(x, y, pack(r, g, b, 255));
                } else {
                    int dst = canvas.getPixelRGBA(x, y);
                    canvas.setPixelRGBA(x, y, blend(r, g, b, srcAlpha, dst));
                }
            }
        }
    }

    /**
     * Alpha-composite `part` under an upper layer: `upperMask` alpha hides
     * the pixels beneath it.
     */
    private static void blitNormalUnderMask(NativeImage canvas, NativeImage part, NativeImage upperMask) {
        blitNormalUnderMask(canvas, part, upperMask, null, null);
    }

    /**
     * Example: source alpha 255 under hair alpha 128 leaves (255*127 + 127)/255 = 127 visible, and
     * full hair alpha hides the pixel. Mask pixels beyond the mask's size count as transparent.
     */
    private static void blitNormalUnderMask(NativeImage canvas, NativeImage part, NativeImage upperMask,
                                            FabricTint.Mask fabric, FabricTint.Palette palette) {
        if (upperMask == null) {
            blitFabric(canvas, part, fabric, palette);
            return;
        }
        PixelBounds bounds = boundsFor(part);
        int maxX = Math.min(canvas.getWidth(), bounds.maxX());
        int maxY = Math.min(canvas.getHeight(), bounds.maxY());
        int maskW = upperMask.getWidth();
        int maskH = upperMask.getHeight();
        for (int x = bounds.minX(); x < maxX; x++) {
            for (int y = bounds.minY(); y < maxY; y++) {
                int src = part.getPixelRGBA(x, y);
                int srcAlpha = unpackA(src);
                if (srcAlpha == 0) continue;

                int maskAlpha = x < maskW && y < maskH ? unpackA(upperMask.getPixelRGBA(x, y)) : 0;
                int visibleAlpha = (srcAlpha * (255 - maskAlpha) + 127) / 255;
                if (visibleAlpha == 0) continue;

                if (palette != null) {
                    src = palette.abgr(src, fabric.alpha(x, y));
                }
                int r = unpackR(src), g = unpackG(src), b = unpackB(src);
                if (visibleAlpha == 255) {
                    canvas.setPixelRGBA(x, y, pack(r, g, b, 255));
                } else {
                    canvas.setPixelRGBA(x, y, blend(r, g, b, visibleAlpha, canvas.getPixelRGBA(x, y)));
                }
            }
        }
    }

    /** Standard Multiply blend: ideal for shadows and transparent marks. */
    private static void blitMultiply(NativeImage canvas, NativeImage part) {
        // Pixels where the canvas is transparent are skipped, so multiply marks never add colour
        // where nothing exists, and the canvas alpha is kept. Example: canvas red 200 and mark red
        // 100 at alpha 128 give product 78, then (78*128 + 200*127 + 127)/255 = 139.
        PixelBounds bounds = boundsFor(part);
        int maxX = Math.min(canvas.getWidth(), bounds.maxX());
        int maxY = Math.min(canvas.getHeight(), bounds.maxY());
        for (int x = bounds.minX(); x < maxX; x++) {
            for (int y = bounds.minY(); y < maxY; y++) {
                int src = part.getPixelRGBA(x, y);
                int srcAlpha = unpackA(src);
                if (srcAlpha == 0) continue;

                int dst = canvas.getPixelRGBA(x, y);
                int dstAlpha = unpackA(dst);
                if (dstAlpha == 0) continue;

                int multipliedR = (unpackR(dst) * unpackR(src)) / 255;
                int multipliedG = (unpackG(dst) * unpackG(src)) / 255;
                int multipliedB = (unpackB(dst) * unpackB(src)) / 255;
                int inverseAlpha = 255 - srcAlpha;
                int r = (multipliedR * srcAlpha + unpackR(dst) * inverseAlpha + 127) / 255;
                int g = (multipliedG * srcAlpha + unpackG(dst) * inverseAlpha + 127) / 255;
                int b = (multipliedB * srcAlpha + unpackB(dst) * inverseAlpha + 127) / 255;
                canvas.setPixelRGBA(x, y, pack(r, g, b, dstAlpha));
            }
        }
    }

    /**
     * Recolours a mask: the tint is scaled by each pixel's luminance relative to
     * {@code neutral}, so shading in the mask is kept.
     */
    private static void blitTint(NativeImage canvas, NativeImage mask, int tintColorRgb, float neutral) {
        // Maps each canvas pixel back to the mask by integer scaling, so a mask of any size is
        // stretched nearest-neighbour. Example with neutral 128 and tint (200,100,50): a mask
        // pixel of luminance 64 gives factor 0.5 and colour (100,50,25). The factor is capped at
        // 2.2.
        int w = canvas.getWidth(), h = canvas.getHeight();
        int maskW = mask.getWidth(), maskH = mask.getHeight();
        // The tint is 0xRRGGBB, unlike the ABGR canvas pixels.
        int tr = (tintColorRgb >> 16) & 0xFF;
        int tg = (tintColorRgb >> 8)  & 0xFF;
        int tb =  tintColorRgb        & 0xFF;
        PixelBounds bounds = boundsFor(mask);
        // Mask bounds are converted to canvas pixels, with the upper ends rounded up so that no
        // covered column or row is missed.
        int minX = Math.max(0, (int) ((long) bounds.minX() * w / maskW));
        int minY = Math.max(0, (int) ((long) bounds.minY() * h / maskH));
        int maxX = Math.min(w, (int) (((long) bounds.maxX() * w + maskW - 1L) / maskW));
        int maxY = Math.min(h, (int) (((long) bounds.maxY() * h + maskH - 1L) / maskH));
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                int sx = Math.min(maskW - 1, (int) ((long) x * maskW / w));
                int sy = Math.min(maskH - 1, (int) ((long) y * maskH / h));
                int src = mask.getPixelRGBA(sx, sy);
                int srcAlpha = unpackA(src);
                if (srcAlpha == 0) continue;

                int mr = unpackR(src), mg = unpackG(src), mb = unpackB(src);
                float luminance = mr * 0.299f + mg * 0.587f + mb * 0.114f;
                float factor = Math.max(0f, Math.min(2.2f, luminance / neutral));
                int r = clamp255(Math.round(tr * factor));
                int g = clamp255(Math.round(tg * factor));
                int b = clamp255(Math.round(tb * factor));
                if (srcAlpha == 255) {
                    canvas.setPixelRGBA(x, y, pack(r, g, b, 255));
                } else {
                    int dst = canvas.getPixelRGBA(x, y);
                    canvas.setPixelRGBA(x, y, blend(r, g, b, srcAlpha, dst));
                }
            }
        }
    }

    /**
     * Like blitTint, but pixel for pixel and limited to the top-left 32x16 skin texels. Pixels
     * move up by the offset, scaled to the mask size, and rows pushed outside that band are
     * dropped.
     */
    private static void blitTintHeadShifted(NativeImage canvas, NativeImage mask,
                                            int tintColorRgb, float neutral,
                                            int realPixelOffsetY) {
        int w = Math.min(canvas.getWidth(), mask.getWidth());
        int h = Math.min(canvas.getHeight(), mask.getHeight());
        int headX1 = Math.min(w, Math.round(mask.getWidth() * 32.0f / 64.0f));
        int headY1 = Math.min(h, Math.round(mask.getHeight() * 16.0f / 64.0f));
        // Example: offset 32 with a 2048 mask gives offsetY -32, one skin texel up. A negative
        // offset moves the pixels down instead.
        int offsetY = -Math.round(realPixelOffsetY * mask.getHeight() / (float) SIZE);
        int tr = (tintColorRgb >> 16) & 0xFF;
        int tg = (tintColorRgb >> 8)  & 0xFF;
        int tb =  tintColorRgb        & 0xFF;

        PixelBounds bounds = boundsFor(mask);
        int minX = Math.max(0, bounds.minX());
        int maxX = Math.min(headX1, bounds.maxX());
        int minY = Math.max(0, bounds.minY());
        int maxY = Math.min(headY1, bounds.maxY());
        for (int x = minX; x < maxX; x++) {
            for (int sy = minY; sy < maxY; sy++) {
                int y = sy + offsetY;
                if (y < 0 || y >= headY1) continue;
                int src = mask.getPixelRGBA(x, sy);
                int srcAlpha = unpackA(src);
                if (srcAlpha == 0) continue;

                float luminance = unpackR(src) * 0.299f
                        + unpackG(src) * 0.587f
                        + unpackB(src) * 0.114f;
                float factor = Math.max(0f, Math.min(2.2f, luminance / neutral));
                int r = clamp255(Math.round(tr * factor));
                int g = clamp255(Math.round(tg * factor));
                int b = clamp255(Math.round(tb * factor));
                if (srcAlpha == 255) {
                    canvas.setPixelRGBA(x, y, pack(r, g, b, 255));
                } else {
                    canvas.setPixelRGBA(x, y, blend(r, g, b, srcAlpha, canvas.getPixelRGBA(x, y)));
                }
            }
        }
    }

    /**
     * Source-over on straight alpha: outA = sa + da(1 - sa), and colour is divided back by outA.
     * Example: white at alpha 128 over opaque black gives alpha 255 and about 128 per channel.
     */
    private static int blend(int srcR, int srcG, int srcB, int srcAlpha, int dst) {
        float sourceA = srcAlpha / 255f;
        int dr = unpackR(dst), dg = unpackG(dst), db = unpackB(dst), da = unpackA(dst);
        float destinationA = da / 255f;
        float outputA = sourceA + destinationA * (1 - sourceA);
        // Both inputs are transparent.
        if (outputA <= 0) return 0;
        int r = Math.round((srcR * sourceA + dr * destinationA * (1 - sourceA)) / outputA);
        int g = Math.round((srcG * sourceA + dg * destinationA * (1 - sourceA)) / outputA);
        int b = Math.round((srcB * sourceA + db * destinationA * (1 - sourceA)) / outputA);
        return pack(clamp255(r), clamp255(g), clamp255(b), clamp255(Math.round(outputA * 255)));
    }

    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    // NativeImage.setPixelRGBA trabalha em little-endian: R nos bits baixos, A nos altos.
    private static int unpackR(int pixel) { return  pixel        & 0xFF; }
    private static int unpackG(int pixel) { return (pixel >> 8)  & 0xFF; }
    private static int unpackB(int pixel) { return (pixel >> 16) & 0xFF; }
    private static int unpackA(int pixel) { return (pixel >> 24) & 0xFF; }

    /**
     * Inverse of the unpack helpers, with alpha in the high byte; for example, opaque pure red is
     * 0xFF0000FF.
     */
    private static int pack(int r, int g, int b, int a) {
        return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((g & 0xFF) << 8) | (r & 0xFF);
    }

    /** Invalida cache de um slot (ao mudar customização) */
    public static void invalidate(Object cacheKey) {
        invalidateOwners(Collections.singleton(cacheKey));
    }

    /**
     * Releases only UI preview ownership. A newly selected character may already
     * reference the same immutable composed image and must not lose it.
     */
    public static void suspendNativeSkin(Object owner) {
        // Drops the owner's front and chest slots and every marker that background jobs check for
        // it, and completes any prewarm future so waiters are not left hanging. Equipment slots
        // are kept, and eviction is left to pumpCacheMaintenance through the pending flag.
        synchronized (CACHE) {
            detachOwnerLocked(owner);
            detachOwnerLocked(owner + "_chest");
            PENDING_BUILDS.remove(owner);
            PENDING_BUILDS.remove(owner + "_chest");
            PENDING_BUILDS.remove(owner + "_preview_pair");
            PENDING_BUILDS.remove(owner + "_world_pair");
            CompletableFuture<Void> warm = PREWARM_COMPLETIONS.remove(owner + "_preview_pair");
            if (warm != null) warm.complete(null);
        }
    }

    /**
     * Detaches every given owner and its related slots in one locked pass.
     */
    public static void invalidateOwners(Collection<?> cacheKeys) {
        // Null or empty collections and null keys are ignored.
        if (cacheKeys == null || cacheKeys.isEmpty()) return;
        synchronized (CACHE) {
            for (Object cacheKey : cacheKeys) {
                if (cacheKey == null) continue;
                detachOwnerLocked(cacheKey);
                detachOwnerLocked(cacheKey + "_chest");
                // Both slim variants of the equipment slot.
                for (boolean slim : new boolean[] {false, true}) {
                    Object slot = cacheKey + "_equipment_" + slim;
                    detachOwnerLocked(slot);
                    PENDING_BUILDS.remove(slot);
                }
                // Cancel staged and queued pair work within the same ownership transition.
                PENDING_BUILDS.remove(cacheKey + "_preview_pair");
                PENDING_BUILDS.remove(cacheKey + "_world_pair");
            }
            // One eviction pass runs after all owners are released, capped at two textures; the
            // rest is left to pumpCacheMaintenance.
            evictIdleTextures(Minecraft.getInstance());
        }
    }

    /** Limpa todo o cache (ao sair do jogo, etc.) */
    public static void clearAll() {
        // Bumping the generation first makes every running job's cancellation check fail, even if
        // a marker with the same signature is put again later.
        cacheGeneration++;
        // Uploads that have not reached the GPU must not consume bounded pixel memory or be
        // published after shutdown.
        PENDING_BUILDS.clear();
        clearWorldUploads();
        // Queued work is cancelled without waiting for old textures or PNG streams to close.
        COMPOSITOR_EXECUTOR.clear();
        EQUIPMENT_PREVIEW_EXECUTOR.clear();
        PREVIEW_EXECUTOR.getQueue().clear();
        // Waits for any composition that holds COMPOSE_LOCK before closing decoded sources.
        clearSourceCaches();
        Minecraft minecraft = Minecraft.getInstance();
        synchronized (CACHE) {
            // Ownership is harmless here, but returning GPU memory immediately is cleaner at
            // shutdown/full reset than waiting for the next cache mutation to run.
            for (SharedTexture shared : SHARED_TEXTURES.values()) {
                // Every registered texture is released regardless of its owners, so callers
                // holding old locations must request them again.
                minecraft.getTextureManager().release(shared.location);
            }
            CACHE.clear();
            PUBLISHED_DATA.clear();
            SHARED_TEXTURES.clear();
            idleEvictionPending = false;
        }
    }

    /**
     * Composed textures and decoded customization art share the tracked resource-pack
     * lifecycle. Clear decoded buffers only once no composition can use them.
     */
    public static void onResourceReload() {
        // Unlike clearAll, published textures are kept. The bumped resourceVersion changes every
        // signature, so callers receive replacements as they next request textures.
        ClothingPreviewTextures.clear();
        ClothingOverrideTextures.clear();
        // New resources may repair assets that failed earlier. React to the tracked pack
        // change and restore the missing-art warning if a later reload regresses again.
        cacheGeneration++;
        resourceVersion++;
        PENDING_BUILDS.clear();
        clearWorldUploads();
        COMPOSITOR_EXECUTOR.clear();
        PREVIEW_EXECUTOR.getQueue().clear();
        clearSourceCaches();
    }

    private static void clearSourceCaches() {
        // Wait for an in-progress composition instead of closing sources it is using.
        synchronized (COMPOSE_LOCK) {
            clearSourceCachesLocked();
        }
    }

    private static void clearSourceCachesLocked() {
        // Every derived cache is keyed by resource location and must go with the decoded images,
        // because a reload may change the art behind the same location.
        FABRIC_MASKS.clear();
        TRIED_FABRIC_MASKS.clear();
        FABRIC_NEUTRALS.clear();
        LUMINANCE_CACHE.clear();
        LUMINANCE_NO_OVERLAY_CACHE.clear();
        RESOURCE_PRESENCE_CACHE.clear();
        PRESERVE_TOP_LEFT_UV_CACHE.clear();
        CONTENT_BOUNDS_CACHE.clear();
        IMAGE_BOUNDS.clear();
        synchronized (DECODED_SOURCES) {
            for (NativeImage source : DECODED_SOURCES.values()) source.close();
            DECODED_SOURCES.clear();
        }
        // Re-arms the once-only warnings for the new generation of sources.
        WARNED_MISSING_ART.clear();
        WARNED_BAD_SIZE.clear();
    }

    private static void removeAndRelease(Object key) {
        PENDING_BUILDS.remove(key);
        synchronized (CACHE) {
            detachOwnerLocked(key);
            evictIdleTextures(Minecraft.getInstance());
        }
    }

    /**
     * Caller holds CACHE. Removes the key and its published data; if it had a texture, that
     * texture loses one owner and eviction is flagged for the next maintenance pass.
     */
    private static void detachOwnerLocked(Object key) {
        CachedTexture removed = CACHE.remove(key);
        PUBLISHED_DATA.remove(key);
        if (removed != null) {
            releaseSharedOwner(removed.signature());
            idleEvictionPending = true;
        }
    }

    /** Resolved and rendered inputs that belong to one visible texture. */
    public record PreviewTextures(
            ResourceLocation front, ResourceLocation side, boolean sideCropped, boolean current,
            String renderedHairId, boolean renderedSlim, CustomizationData renderedData) {}
}
