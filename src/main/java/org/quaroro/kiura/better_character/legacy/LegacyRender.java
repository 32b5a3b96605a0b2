/*
 * Replaces and extends player rendering on the client. A Forge handler swaps in cached
 * RenderPlayer subclasses for customized players and draws a textured first-person arm. When a CPM
 * player model is active, it instead wraps the existing armour and held-item layers and adds a
 * clothing layer. A per-thread stack of CpmFrame objects is pushed in RenderLivingEvent.Pre and
 * popped in the matching Post events, and the wrapped layers read the top frame to learn which
 * limbs to hide. Static preview methods draw the character into a GUI, either with idle models or
 * through the render manager, and hair and chest extras are drawn as hand-built quads through the
 * shared Tessellator.
 */
package org.quaroro.kiura.better_character.legacy;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelBase;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.entity.RenderLivingBase;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.entity.layers.LayerBipedArmor;
import net.minecraft.client.renderer.entity.layers.LayerCustomHead;
import net.minecraft.client.renderer.entity.layers.LayerHeldItem;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemMap;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderSpecificHandEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.quaroro.kiura.better_character.client.render.PreviewAppearanceContext;
import org.quaroro.kiura.better_character.customization.BodyMobility;
import org.quaroro.kiura.better_character.customization.CustomizationCatalog;
import org.quaroro.kiura.better_character.customization.CustomizationData;

public final class LegacyRender {
    /**
     * Replacement renderers for wide and narrow arms, built lazily. Both are assigned together in
     * player() and hand(), so a null check on wide alone guards the use of either.
     */
    private static Player wide;
    private static Player slim;
    /**
     * Set while a replacement renderer draws. That renderer's own render raises
     * RenderPlayerEvent.Pre again, and this flag makes the nested event return at once instead of
     * cancelling and re-rendering without end.
     */
    private static boolean drawing;

    /**
     * Idle preview models, created once on the first preview() call together with previewEntity
     * and reused on later calls.
     */
    private static ModelPlayer previewWide;
    private static ModelPlayer previewSlim;
    /**
     * An armor stand built with a null world; it only serves as the entity argument for the
     * preview model's pose and draw calls.
     */
    private static EntityArmorStand previewEntity;
    /**
     * When true, quad() writes the normal (0, 0, -1) instead of each face's own normal. extras()
     * turns it on only around the non-native chest draw in a preview and resets it before and
     * after.
     */
    private static boolean softChestNormals;
    /**
     * Holds the cache key of the preview being drawn by previewCpm and is empty otherwise.
     * CpmFrame reads it to skip the body drop, and CpmClothes reads it to pick a preview-specific
     * equipment key.
     */
    private static final ThreadLocal<Object> CPM_PREVIEW_KEY = new ThreadLocal<Object>();

    /**
     * State for one CPM-rendered player: the limb-hiding scope opened at construction and whether
     * a matrix push was made for the body drop. Constructing a frame changes render state, so each
     * frame must be passed to restore exactly once.
     */
    private static final class CpmFrame {
        final EntityLivingBase player;
        final RenderPlayer renderer;
        final int mask;
        final LegacyLimbVisibility.Scope visibility;
        final boolean lowered;

        CpmFrame(AbstractClientPlayer player, RenderPlayer renderer, int mask, CustomizationData data) {
            this.player = player;
            this.renderer = renderer;
            this.mask = mask;
            // Opens a limb-hiding scope on this renderer's main model for the given mask;
            // restore() closes it.
            this.visibility = LegacyLimbVisibility.hide(renderer.func_177087_b(), mask);
            // During a GUI preview the drop is forced to zero. Otherwise BodyMobility computes it
            // from the appearance and the same two player-state checks used in
            // Player.func_77041_b. Any non-zero drop pushes the matrix and shifts down by that
            // amount; for example, a drop of 0.25 translates y by -0.25.
            float drop = CPM_PREVIEW_KEY.get() != null ? 0.0F : BodyMobility.renderDrop(data,
                    !player.func_70608_bn() && !player.func_184613_cA(), true);
            this.lowered = drop != 0.0F;
            if (lowered) {
                GlStateManager.func_179094_E();
                GlStateManager.func_179109_b(0.0F, -drop, 0.0F);
            }
        }

        /**
         * Closes the limb scope first and pops in finally, so the push made in the constructor is
         * balanced even when closing the scope throws.
         */
        void restore() {
            try {
                visibility.close();
            } finally {
                if (lowered) GlStateManager.func_179121_F();
            }
        }
    }
    /**
     * Per-thread stack of open frames with the innermost on top. The ThreadLocal is removed when
     * the stack empties, so a thread with no open render holds no deque.
     */
    private static final ThreadLocal<Deque<CpmFrame>> CPM_BODY = new ThreadLocal<Deque<CpmFrame>>();

    /**
     * Only the top frame is examined, and it matches only when it belongs to this exact player and
     * renderer by identity. A frame lower in the stack never matches, so layers drawing some other
     * entity in between fall back to their normal path.
     */
    private static CpmFrame currentCpmFrame(EntityLivingBase player,
                                            RenderLivingBase<?> renderer) {
        Deque<CpmFrame> frames = CPM_BODY.get();
        CpmFrame frame = frames == null ? null : frames.peek();
        return frame != null && frame.player == player && frame.renderer == renderer ? frame : null;
    }

    /**
     * A call whose player and renderer do not match the top frame changes nothing. The frame is
     * popped before it is restored, so the stack stays consistent even if restore throws.
     */
    private static void endCpmFrame(EntityLivingBase player, RenderLivingBase<?> renderer) {
        CpmFrame frame = currentCpmFrame(player, renderer);
        if (frame == null) return;
        Deque<CpmFrame> frames = CPM_BODY.get();
        frames.pop();
        if (frames.isEmpty()) CPM_BODY.remove();
        frame.restore();
    }

    /**
     * Runs at the lowest priority, after other Pre listeners. A frame is pushed only for a player
     * drawn by a RenderPlayer whose CPM model is active and whose mask is non-zero. A mask of 0
     * hides nothing, so no frame is pushed and the wrapped layers simply delegate to the
     * originals.
     */
    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent(
            priority = net.minecraftforge.fml.common.eventhandler.EventPriority.LOWEST)
    public void beginCpmBody(net.minecraftforge.client.event.RenderLivingEvent.Pre<?> event) {
        if (!(event.getRenderer() instanceof RenderPlayer)
                || !(event.getEntity() instanceof AbstractClientPlayer)
                || !org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility
                .isPlayerModelActive(event.getEntity())) {
            return;
        }
        AbstractClientPlayer player = (AbstractClientPlayer) event.getEntity();
        RenderPlayer renderer = (RenderPlayer) event.getRenderer();
        CustomizationData data = ClientState.appearance(player);
        int mask = LegacyLimbVisibility.mask(data, true);
        if (mask == 0) return;
        // Layers are installed before the frame is pushed, so the wrappers are already in place
        // when this same render reaches its layers.
        installCpmLimbLayers(renderer);
        Deque<CpmFrame> frames = CPM_BODY.get();
        if (frames == null) {
            frames = new ArrayDeque<CpmFrame>();
            CPM_BODY.set(frames);
        }
        frames.push(new CpmFrame(player, renderer, mask, data));
    }

    /**
     * Highest priority closes the frame before other Post listeners run, so they see the limb
     * visibility and matrix with the frame's changes undone.
     */
    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent(
            priority = net.minecraftforge.fml.common.eventhandler.EventPriority.HIGHEST)
    public void endCpmBody(net.minecraftforge.client.event.RenderLivingEvent.Post<?> event) {
        endCpmFrame(event.getEntity(), event.getRenderer());
    }

    /**
     * RenderPlayerEvent.Post is a second end signal for the same player render. Whichever handler
     * reaches endCpmFrame first closes the frame.
     */
    @net.minecraftforge.fml.common.eventhandler.SubscribeEvent(
            priority = net.minecraftforge.fml.common.eventhandler.EventPriority.HIGHEST)
    public void endCpmPlayer(net.minecraftforge.client.event.RenderPlayerEvent.Post event) {
        endCpmFrame(event.getEntityPlayer(), event.getRenderer());
    }

    /**
     * The reflected field sits in a nested class, so the lookup runs when installCpmLimbLayers
     * first reads it. It is null when neither listed name is found, which turns the wrapping off.
     */
    private static final class CpmLayerAccess {
        private static final Field LAYERS = find();

        private static Field find() {
            try {
                return ReflectionHelper.findField(RenderLivingBase.class,
                        "layerRenderers", "field_177097_h");
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Renderers already handled by installCpmLimbLayers. Weak keys let a discarded renderer be
     * collected.
     */
    private static final Set<RenderPlayer> CPM_LIMB_LAYERS =
            Collections.newSetFromMap(new WeakHashMap<RenderPlayer, Boolean>());

    /**
     * The renderer is recorded before the field check, so each renderer gets at most one attempt,
     * even when the field is missing or the reflective read fails.
     */
    private static void installCpmLimbLayers(RenderPlayer renderer) {
        if (!CPM_LIMB_LAYERS.add(renderer) || CpmLayerAccess.LAYERS == null) return;
        try {
            @SuppressWarnings("unchecked")
            List<LayerRenderer<?>> layers =
                    (List<LayerRenderer<?>>) CpmLayerAccess.LAYERS.get(renderer);
            // Swap the vanilla armour and held-item layers for wrappers that honour the
            // current CPM frame and otherwise delegate to the original layer.
            for (int i = 0; i < layers.size(); i++) {
                LayerRenderer<?> layer = layers.get(i);
                // Exact class comparison skips subclasses, including CpmArmorLayer and HeldLayer
                // themselves, so a layer is never wrapped twice.
                if (layer.getClass() == LayerBipedArmor.class) {
                    layers.set(i, new CpmArmorLayer(renderer, (LayerBipedArmor) layer));
                } else if (layer.getClass() == LayerHeldItem.class) {
                    layers.set(i, new HeldLayer(renderer, (LayerHeldItem) layer));
                }
            }
        } catch (IllegalAccessException | RuntimeException ignored) {
            // CPM player rendering continues without the wrappers.
        }
    }

    /**
     * Preview model that ignores the animation arguments. It poses with all zeros, then resets the
     * main parts, so the preview character stands still whatever values are passed.
     */
    private static final class IdleModel extends NativeFemaleLegacyModel {
        IdleModel(boolean slim) {
            super(slim);
        }

        @Override
        public void func_78087_a(float swing, float amount, float age, float yaw, float pitch, float scale, Entity entity) {
            super.func_78087_a(0, 0, 0, 0, 0, scale, entity);
            resetIdle(this);
        }
    }

    /**
     * Zeros all three rotation angles of the head, body and four limbs, and sets both arm pivots'
     * y to 2. It then copies each base part's pose onto its paired overlay part, so the overlays
     * stay aligned with the reset parts.
     */
    private static void resetIdle(ModelPlayer model) {
        for (ModelRenderer part : new ModelRenderer[]{model.field_78116_c, model.field_78115_e,
                model.field_178724_i, model.field_178723_h, model.field_178722_k, model.field_178721_j}) {
            part.field_78808_h = part.field_78796_g = part.field_78795_f = 0;
        }
        model.field_178723_h.field_78797_d = 2;
        model.field_178724_i.field_78797_d = 2;
        ModelBase.func_178685_a(model.field_78116_c, model.field_178720_f);
        ModelBase.func_178685_a(model.field_78115_e, model.field_178730_v);
        ModelBase.func_178685_a(model.field_178724_i, model.field_178734_a);
        ModelBase.func_178685_a(model.field_178723_h, model.field_178732_b);
        ModelBase.func_178685_a(model.field_178722_k, model.field_178733_c);
        ModelBase.func_178685_a(model.field_178721_j, model.field_178731_d);
    }

    @SubscribeEvent
    public void player(RenderPlayerEvent.Pre event) {
        // Nested events from the replacement renderer, and players for whom the entity check here
        // is true, are left to the normal renderer.
        if (drawing || event.getEntityPlayer().func_82150_aj()) return;
        // For a CPM player the vanilla renderer is kept and the event is not cancelled. The
        // renderer gets one CpmClothes layer the first time it is seen.
        if (org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility
                .isPlayerModelActive(event.getEntityPlayer())) {
            RenderPlayer renderer = event.getRenderer();
            if (CPM_LAYERS.add(renderer)) {
                renderer.func_177094_a(new CpmClothes(renderer));
            }
            return;
        }
        CustomizationData data = ClientState.appearance(event.getEntityPlayer());
        // Returns unless Better Character is on, cosmetic equipment is on, or the height scale
        // differs from 1 by at least 0.0001. For example, a scale of 1.00005 counts as 1, so with
        // both flags off the player renders normally.
        if (data == null || !(data.isBetterCharacterEnabled() || data.isCosmeticEquipmentEnabled()
                || !(Math.abs(data.getHeightScale() - 1f) < 0.0001f))) return;
        // Textures are needed only for a Better Character appearance. If they are not ready, the
        // method returns before cancelling, so the normal player is drawn this frame rather than
        // nothing.
        LegacyTextures.Entry ready = data.isBetterCharacterEnabled() ? LegacyTextures.get(
                event.getEntityPlayer().func_110124_au(), data) : null;
        if (data.isBetterCharacterEnabled() && ready == null) return;
        event.setCanceled(true);
        if (wide == null) {
            wide = new Player(false);
            slim = new Player(true);
        }
        drawing = true;
        // The arm width comes from the ready appearance when there is one; otherwise it comes from
        // the player's own skin type string.
        boolean narrow = ready != null ? ready.data.isSlimModel()
                : "slim".equals(((AbstractClientPlayer) event.getEntityPlayer()).func_175154_l());
        // The flag is cleared in finally, so an exception during the replacement render cannot
        // leave later players skipped.
        try {
            (narrow ? slim : wide).func_76986_a(
                    (AbstractClientPlayer) event.getEntityPlayer(), event.getX(), event.getY(),
                    event.getZ(), event.getEntityPlayer().field_70177_z, event.getPartialRenderTick());
        } finally {
            drawing = false;
        }
    }

    /**
     * Renderers that already received a CpmClothes layer, kept weakly like CPM_LIMB_LAYERS.
     */
    private static final Set<RenderPlayer> CPM_LAYERS =
            Collections.newSetFromMap(new WeakHashMap<RenderPlayer, Boolean>());
    /**
     * Garment models inflated by 0.02, created lazily by equipment() and shared by all calls.
     */
    private static ModelPlayer garmentWide;
    private static ModelPlayer garmentSlim;

    /**
     * Draws or hides first-person hands for the local player. Hidden arms are cancelled in both
     * CPM and non-CPM modes. Outside CPM, an empty main hand is drawn with the customized arm
     * texture through the replacement renderer.
     */
    @SubscribeEvent
    public void hand(RenderSpecificHandEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71439_g.func_82150_aj()) return;
        boolean cpm = org.quaroro.kiura.better_character
                .client.compat.CpmCosmeticCompatibility.isLocalModelActive();
        CustomizationData data = ClientState.appearance(mc.field_71439_g);
        if (data == null || (!cpm && !data.isBetterCharacterEnabled())) return;
        // The main hand maps to the player's primary side and the off hand to the opposite side.
        net.minecraft.util.EnumHandSide arm = event.getHand() == net.minecraft.util.EnumHand.MAIN_HAND
                ? mc.field_71439_g.func_184591_cq()
                : mc.field_71439_g.func_184591_cq().func_188468_a();
        if (LegacyLimbVisibility.hiddenArm(data, arm, cpm)) {
            event.setCanceled(true);
            return;
        }
        if (cpm) {
            // A map in the main hand with an empty off hand is held with both arms,
            // so it is hidden when the other arm is hidden.
            if (event.getHand() == net.minecraft.util.EnumHand.MAIN_HAND
                    && event.getItemStack().func_77973_b() instanceof ItemMap
                    && mc.field_71439_g.func_184592_cb().func_190926_b()
                    && LegacyLimbVisibility.hiddenArm(data, arm.func_188468_a(), true)) {
                event.setCanceled(true);
            }
            return;
        }
        // Outside CPM only an empty main hand is replaced; a held item and the off hand keep the
        // normal first-person rendering.
        if (!event.getItemStack().func_190926_b()) return;
        // Renderers are created here too, because the first-person arm can be drawn before any
        // third-person player render has built them.
        if (wide == null) {
            wide = new Player(false);
            slim = new Player(true);
        }
        if (event.getHand() != net.minecraft.util.EnumHand.MAIN_HAND) return;
        LegacyTextures.Entry ready =
                LegacyTextures.get(mc.field_71439_g.func_110124_au(), data);
        // Without ready textures the event is left alone and the normal arm is drawn.
        if (ready == null) return;
        Player renderer = ready.data.isSlimModel() ? slim : wide;
        event.setCanceled(true);
        mc.func_110434_K().func_110577_a(ready.skin);
        // side is 1 when the primary arm is the right one and -1 otherwise; every sideways offset
        // and rotation below is multiplied by it to mirror the pose.
        float side = mc.field_71439_g.func_184591_cq() == net.minecraft.util.EnumHandSide.RIGHT ? 1 : -1;
        float swing = event.getSwingProgress();
        // The swing animation uses the square root of the swing progress. For a swing of 0.25,
        // root is 0.5, so the first translation is x = -0.3 * side, y = 0.4 * sin(pi) = 0, and z =
        // -0.4 * sin(0.25 pi), about -0.283.
        float root = (float) Math.sqrt(swing);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(side * (-0.3F * (float) Math.sin(root * Math.PI)),
                0.4F * (float) Math.sin(root * Math.PI * 2.0D),
                -0.4F * (float) Math.sin(swing * Math.PI));
        // The equip progress lowers the arm. Progress 0 gives y = -0.6, and progress 1 gives y =
        // -1.2.
        GlStateManager.func_179109_b(side * 0.64000005F, -0.6F - event.getEquipProgress() * 0.6F, -0.71999997F);
        GlStateManager.func_179114_b(side * 45.0F, 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179114_b(side * 70.0F * (float) Math.sin(root * Math.PI), 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179114_b(side * -20.0F * (float) Math.sin(swing * swing * Math.PI), 0.0F, 0.0F, 1.0F);
        GlStateManager.func_179109_b(side * -1.0F, 3.6F, 3.5F);
        GlStateManager.func_179114_b(side * 120.0F, 0.0F, 0.0F, 1.0F);
        GlStateManager.func_179114_b(200.0F, 1.0F, 0.0F, 0.0F);
        GlStateManager.func_179114_b(side * -135.0F, 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179109_b(side * 5.6F, 0.0F, 0.0F);
        // Draws whichever arm matches side, so a left-handed player sees the left arm.
        if (side > 0) {
            renderer.func_177138_b(mc.field_71439_g);
        } else {
            renderer.func_177139_c(mc.field_71439_g);
        }
        // Pops the single push made before the transforms, returning the matrix to the caller's
        // state.
        GlStateManager.func_179121_F();
    }

    /**
     * Replacement player renderer. It uses NativeFemaleLegacyModel as its main model and swaps in
     * its own armour, held-item and custom-head layers, plus Extra. Each body or arm draw runs
     * inside a NativeFemaleLegacyModel scope, so the model sees this player's geometry and
     * equipment flags only while it is drawn.
     */
    private static final class Player extends RenderPlayer {
        Player(boolean narrow) {
            super(Minecraft.func_71410_x().func_175598_ae(), narrow);
            this.field_77045_g = new NativeFemaleLegacyModel(narrow);
            // The vanilla armour, held-item and custom-head layers are removed so that only the
            // replacements below draw those parts.
            this.field_177097_h.removeIf(layer -> layer instanceof LayerBipedArmor
                    || layer instanceof LayerHeldItem || layer instanceof LayerCustomHead);
            func_177094_a(new ArmorLayer(this));
            func_177094_a(new HeldLayer(this));
            // The custom-head layer is rebuilt against the new model's head, because the removed
            // one was bound to the model this constructor replaced.
            func_177094_a(new LayerCustomHead(func_177087_b().field_78116_c));
            func_177094_a(new Extra(this));
        }

        @Override
        public void func_76986_a(AbstractClientPlayer player, double x, double y, double z, float yaw, float partial) {
            // Textures are looked up only when Better Character is on. Otherwise geometry gets a
            // null entry and relies on the requested appearance alone.
            CustomizationData requested = ClientState.appearance(player);
            LegacyTextures.Entry ready = requested != null && requested.isBetterCharacterEnabled()
                    ? LegacyTextures.get(player.func_110124_au(), requested) : null;
            // The scope receives whether the chest and head equipment slots are filled, and
            // whether body armour is worn. It is closed by try-with-resources once the superclass
            // render returns.
            try (NativeFemaleLegacyModel.Scope ignored = NativeFemaleLegacyModel.open(
                    NativeFemaleLegacyModel.geometry(ready == null ? null : ready.data, requested),
                    !player.func_184582_a(net.minecraft.inventory.EntityEquipmentSlot.CHEST).func_190926_b(),
                    NativeFemaleLegacyModel.hasBodyArmor(player),
                    !player.func_184582_a(net.minecraft.inventory.EntityEquipmentSlot.HEAD).func_190926_b(),
                    false)) {
                super.func_76986_a(player, x, y, z, yaw, partial);
            }
        }

        @Override
        public void func_177138_b(AbstractClientPlayer player) {
            // Unlike the full-body render, the arm render looks up textures whenever an appearance
            // exists, and it passes false for both slot flags.
            CustomizationData requested = ClientState.appearance(player);
            LegacyTextures.Entry ready = requested == null ? null
                    : LegacyTextures.get(player.func_110124_au(), requested);
            try (NativeFemaleLegacyModel.Scope ignored = NativeFemaleLegacyModel.open(
                    NativeFemaleLegacyModel.geometry(ready == null ? null : ready.data, requested),
                    false, NativeFemaleLegacyModel.hasBodyArmor(player), false)) {
                super.func_177138_b(player);
            }
        }

        @Override
        public void func_177139_c(AbstractClientPlayer player) {
            CustomizationData requested = ClientState.appearance(player);
            LegacyTextures.Entry ready = requested == null ? null
                    : LegacyTextures.get(player.func_110124_au(), requested);
            try (NativeFemaleLegacyModel.Scope ignored = NativeFemaleLegacyModel.open(
                    NativeFemaleLegacyModel.geometry(ready == null ? null : ready.data, requested),
                    false, NativeFemaleLegacyModel.hasBodyArmor(player), false)) {
                super.func_177139_c(player);
            }
        }

        /**
         * Package-level access to the protected texture lookup below.
         */
        ResourceLocation texture(AbstractClientPlayer player) {
            return func_110775_a(player);
        }

        @Override
        public ResourceLocation func_110775_a(AbstractClientPlayer player) {
            CustomizationData data = ClientState.appearance(player);
            if (data == null || !data.isBetterCharacterEnabled()) return player.func_110306_p();
            LegacyTextures.Entry entry = LegacyTextures.get(player.func_110124_au(), data);
            return entry == null ? player.func_110306_p() : entry.skin;
        }

        @Override
        protected void func_77041_b(AbstractClientPlayer player, float partial) {
            super.func_77041_b(player, partial);
            if (org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility
                    .isPlayerModelActive(player)) return;
            CustomizationData data = ClientState.appearance(player);
            if (data != null) {
                GlStateManager.func_179152_a(data.getHeightScale(), data.getHeightScale(), data.getHeightScale());
            }
            float drop = BodyMobility.renderDrop(data,
                    !player.func_70608_bn() && !player.func_184613_cA(), false);
            if (drop != 0.0F) GlStateManager.func_179109_b(0.0F, -drop, 0.0F);
        }
    }

    /**
     * Armour layer for the replacement renderer. The armour head parts are wrapped by
     * NativeFemaleLegacyModel, and limbs are hidden with the mask of the currently open model
     * scope.
     */
    private static final class ArmorLayer extends LayerBipedArmor {
        ArmorLayer(Player renderer) {
            super(renderer);
        }

        @Override
        protected void func_177177_a() {
            // The wrapping happens after the superclass has created both armour models, so it
            // wraps their actual head and headwear parts.
            super.func_177177_a();
            for (net.minecraft.client.model.ModelBiped model :
                    new net.minecraft.client.model.ModelBiped[]{this.field_177186_d, this.field_177189_c}) {
                model.field_78116_c = NativeFemaleLegacyModel.wrapHead(model, model.field_78116_c);
                model.field_178720_f = NativeFemaleLegacyModel.wrapHead(model, model.field_178720_f);
            }
        }

        @Override
        protected void func_188359_a(net.minecraft.client.model.ModelBiped model,
                                     EntityEquipmentSlot slot) {
            // The mask is applied after the superclass sets per-slot visibility, so hidden limbs
            // stay hidden regardless of the slot.
            super.func_188359_a(model, slot);
            LegacyLimbVisibility.apply(model, NativeFemaleLegacyModel.hiddenMask());
        }
    }

    /**
     * Wrapper that CPM players' renderers use in place of the vanilla armour layer. It hides
     * armour limbs by the current frame's mask and otherwise leaves drawing to the wrapped layer.
     */
    private static final class CpmArmorLayer extends LayerBipedArmor {
        private final RenderPlayer renderer;
        private final LayerBipedArmor original;
        /**
         * Mask read by func_188359_a during a frame render. It is saved and restored around each
         * render, so a nested render through the same layer cannot leave its mask behind.
         */
        private int hidden;

        CpmArmorLayer(RenderPlayer renderer, LayerBipedArmor original) {
            super(renderer);
            this.renderer = renderer;
            this.original = original;
        }

        @Override
        public void func_177141_a(EntityLivingBase entity, float swing, float amount,
                                  float partial, float age, float yaw, float pitch, float scale) {
            CpmFrame frame = currentCpmFrame(entity, renderer);
            // Without a matching frame the original layer draws exactly as it would unwrapped.
            if (frame == null) {
                original.func_177141_a(entity, swing, amount, partial, age, yaw, pitch, scale);
                return;
            }
            int previous = hidden;
            hidden = frame.mask;
            try {
                super.func_177141_a(entity, swing, amount, partial, age, yaw, pitch, scale);
            } finally {
                hidden = previous;
            }
        }

        @Override
        protected void func_188359_a(net.minecraft.client.model.ModelBiped model,
                                     EntityEquipmentSlot slot) {
            super.func_188359_a(model, slot);
            LegacyLimbVisibility.apply(model, hidden);
        }
    }

    /**
     * Held-item layer that skips items in hidden arms. With a null original it serves the
     * replacement renderer and takes its mask from the open model scope. With an original it wraps
     * a CPM renderer's layer and takes the mask from the current frame.
     */
    private static final class HeldLayer extends LayerHeldItem {
        private final LayerHeldItem original;

        HeldLayer(Player renderer) {
            this(renderer, null);
        }

        HeldLayer(RenderPlayer renderer, LayerHeldItem original) {
            super(renderer);
            this.original = original;
        }

        @Override
        public void func_177141_a(EntityLivingBase entity, float swing, float amount,
                                  float partial, float age, float yaw, float pitch, float scale) {
            // Only a wrapping instance looks for a frame; an instance without an original always
            // draws itself.
            CpmFrame frame = original == null ? null : currentCpmFrame(entity, field_177206_a);
            // Without a current frame the wrapped layer renders as before.
            if (original != null && frame == null) {
                original.func_177141_a(entity, swing, amount, partial, age, yaw, pitch, scale);
                return;
            }
            int hidden = frame == null ? NativeFemaleLegacyModel.hiddenMask() : frame.mask;
            // main holds the stack in the right hand and left the stack in the left hand. For a
            // left-handed entity, main is therefore the off-hand stack.
            boolean right = entity.func_184591_cq() == net.minecraft.util.EnumHandSide.RIGHT;
            ItemStack left = right ? entity.func_184592_cb() : entity.func_184614_ca();
            ItemStack main = right ? entity.func_184614_ca() : entity.func_184592_cb();
            // With both hands empty nothing is pushed or drawn.
            if (left.func_190926_b() && main.func_190926_b()) return;
            GlStateManager.func_179094_E();
            try {
                // When this model flag is set, items are shifted by 0.75 and halved in size before
                // either hand is drawn.
                if (this.field_177206_a.func_177087_b().field_78091_s) {
                    GlStateManager.func_179109_b(0.0F, 0.75F, 0.0F);
                    GlStateManager.func_179152_a(0.5F, 0.5F, 0.5F);
                }
                hand(entity, main, net.minecraft.util.EnumHandSide.RIGHT, hidden);
                hand(entity, left, net.minecraft.util.EnumHandSide.LEFT, hidden);
            } finally {
                GlStateManager.func_179121_F();
            }
        }

        /**
         * Draws one held item in the third person, unless the stack is empty or the arm named by
         * the side is in the mask. Each call pushes and pops its own matrix, so the right-hand
         * transforms do not carry over to the left hand.
         */
        private void hand(EntityLivingBase entity, ItemStack item,
                          net.minecraft.util.EnumHandSide side, int hidden) {
            String part = side == net.minecraft.util.EnumHandSide.LEFT ? "left_arm" : "right_arm";
            if (item.func_190926_b() || LegacyLimbVisibility.hidden(hidden, part)) return;
            GlStateManager.func_179094_E();
            try {
                // The 0.2 lift applies only when the entity check here is true, matching the lift
                // equipment() and extras() apply under their model flag.
                if (entity.func_70093_af()) GlStateManager.func_179109_b(0.0F, 0.2F, 0.0F);
                func_191361_a(side);
                GlStateManager.func_179114_b(-90.0F, 1.0F, 0.0F, 0.0F);
                GlStateManager.func_179114_b(180.0F, 0.0F, 1.0F, 0.0F);
                boolean left = side == net.minecraft.util.EnumHandSide.LEFT;
                // The x offset mirrors by side: -1/16 (-0.0625) for the left hand and +0.0625 for
                // the right.
                GlStateManager.func_179109_b((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);
                Minecraft.func_71410_x().func_175597_ag().func_187462_a(entity, item,
                        left ? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND
                                : ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND, left);
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    /**
     * Layer on the replacement renderer that draws hair, chest shapes and clothing overrides for
     * Better Character players, or cosmetic garments when only cosmetic equipment is on.
     */
    private static final class Extra implements LayerRenderer<AbstractClientPlayer> {
        private final Player renderer;

        Extra(Player renderer) {
            this.renderer = renderer;
        }

        @Override
        public void func_177141_a(AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw, float pitch, float scale) {
            CustomizationData data = ClientState.appearance(player);
            if (data == null || player.func_82150_aj()) return;
            // Without Better Character, the player's UUID is used as the equipment texture key,
            // and the arm width comes from the skin type string.
            if (!data.isBetterCharacterEnabled()) {
                if (data.isCosmeticEquipmentEnabled()) {
                    equipment(renderer.func_177087_b(), player.func_110124_au(), data, "slim".equals(player.func_175154_l()));
                }
                return;
            }
            LegacyTextures.Entry entry = LegacyTextures.get(player.func_110124_au(), data);
            // Extras are skipped until the textures for this appearance are ready.
            if (entry == null) return;
            extras(renderer.func_177087_b(), entry, false,
                    NativeFemaleLegacyModel.geometry(entry.data, data),
                    !player.func_184582_a(EntityEquipmentSlot.CHEST).func_190926_b(),
                    NativeFemaleLegacyModel.hasBodyArmor(player));
        }

        @Override
        public boolean func_177142_b() {
            return false;
        }
    }

    /**
     * Layer added to CPM players' renderers that draws the cosmetic garments through the CPM
     * model's own parts.
     */
    private static final class CpmClothes implements LayerRenderer<AbstractClientPlayer> {
        private final RenderPlayer renderer;

        CpmClothes(RenderPlayer renderer) {
            this.renderer = renderer;
        }

        @Override
        public void func_177141_a(AbstractClientPlayer player, float swing, float amount,
                                  float partial, float age, float yaw, float pitch, float scale) {
            if (!org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility
                    .isPlayerModelActive(player)) return;
            CustomizationData data = ClientState.appearance(player);
            if (data == null) return;
            // The key differs between world and preview renders, so a preview's garments never
            // reuse the texture cached for the in-world player.
            equipment(renderer.func_177087_b(),
                    cpmEquipmentKey(player.func_110124_au(), CPM_PREVIEW_KEY.get()),
                    data, "slim".equals(player.func_175154_l()), true);
        }

        @Override
        public boolean func_177142_b() {
            return false;
        }
    }

    /**
     * Non-CPM form: garment pieces copy their anchor's pose and follow its visibility.
     */
    private static void equipment(ModelPlayer parent, Object key,
            CustomizationData data, boolean slim) {
        equipment(parent, key, data, slim, false);
    }

    /**
     * Draws the garment texture on a slightly inflated player model whose twelve pieces track the
     * twelve parts of parent. Anchors and pieces are parallel arrays in the same order: head,
     * headwear, body, body overlay, then four limbs each followed by its overlay.
     */
    private static void equipment(ModelPlayer parent, Object key,
            CustomizationData data, boolean slim, boolean cpm) {
        // Nothing is drawn when the shirt and pants are "none" and no outerwear or accessories are
        // chosen.
        if ("none".equals(data.getShirtId()) && "none".equals(data.getPantsId())
                && data.getOuterwearIds().isEmpty() && data.getAccessoryIds().isEmpty()) return;
        LegacyTextures.Entry texture = LegacyTextures.equipment(key, data, slim);
        // A texture is drawn only when it exists and its signature starts with "equipment:".
        if (texture == null || !texture.signature.startsWith("equipment:")) return;
        if (garmentWide == null) {
            garmentWide = new ModelPlayer(0.02F, false);
            garmentSlim = new ModelPlayer(0.02F, true);
        }
        ModelPlayer garment = slim ? garmentSlim : garmentWide;
        ModelRenderer[] anchors = {parent.field_78116_c, parent.field_178720_f, parent.field_78115_e,
                parent.field_178730_v, parent.field_178724_i, parent.field_178734_a,
                parent.field_178723_h, parent.field_178732_b, parent.field_178722_k,
                parent.field_178733_c, parent.field_178721_j, parent.field_178731_d};
        ModelRenderer[] pieces = {garment.field_78116_c, garment.field_178720_f, garment.field_78115_e,
                garment.field_178730_v, garment.field_178724_i, garment.field_178734_a,
                garment.field_178723_h, garment.field_178732_b, garment.field_178722_k,
                garment.field_178733_c, garment.field_178721_j, garment.field_178731_d};
        for (int i = 0; i < pieces.length; i++) {
            if (!cpm) {
                ModelBase.func_178685_a(anchors[i], pieces[i]);
            } else {
                // Pieces are placed through their anchor's transform below, so their own pose is cleared.
                pieces[i].field_78798_e = pieces[i].field_78797_d = pieces[i].field_78800_c = 0.0F;
                pieces[i].field_78808_h = pieces[i].field_78796_g = pieces[i].field_78795_f = 0.0F;
            }
        }
        GlStateManager.func_179094_E();
        try {
            // The same 0.2 lift the held-item and extras code apply when this model flag is set.
            if (parent.field_78117_n) GlStateManager.func_179109_b(0.0F, 0.2F, 0.0F);
            GlStateManager.func_179147_l();
            GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            Minecraft.func_71410_x().func_110434_K().func_110577_a(texture.skin);
            // The mask is built with the same cpm flag, so the limbs hidden here match what
            // LegacyLimbVisibility reports for this mode.
            int hidden = LegacyLimbVisibility.mask(data, cpm);
            for (int i = 0; i < pieces.length; i++) {
                // Head and body pieces are never hidden; each limb has a piece and its overlay.
                if (i >= 4 && (hidden & (1 << ((i - 4) / 2))) != 0) continue;
                // Outside CPM a piece follows its anchor's visibility.
                if (!cpm && !(anchors[i].field_78806_j && !anchors[i].field_78807_k)) continue;
                GlStateManager.func_179094_E();
                try {
                    // In CPM mode the anchor's transform is applied inside the per-piece push, and
                    // the zero-posed piece is drawn in that space.
                    if (cpm) anchors[i].func_78794_c(0.0625F);
                    pieces[i].func_78785_a(0.0625F);
                } finally {
                    GlStateManager.func_179121_F();
                }
            }
        } finally {
            GlStateManager.func_179121_F();
        }
    }

    /**
     * Draws a GUI preview of an appearance at screen position x, with the feet near bottom. When
     * the local CPM model is active the render manager path is used; otherwise the shared idle
     * models are drawn here with the skin, extras or garments. All GL state changed here is reset
     * or restored before returning.
     */
    public static void preview(Object key, CustomizationData data, int x, int bottom, float size, float yaw) {
        if (Minecraft.func_71410_x().field_71439_g != null
                && org.quaroro.kiura.better_character
                .client.compat.CpmCosmeticCompatibility.isLocalModelActive()) {
            previewCpm(key, data, x, bottom, size, yaw);
            return;
        }
        LegacyTextures.Entry entry = data.isBetterCharacterEnabled()
                ? LegacyTextures.get(key, data) : null;
        // If Better Character textures are not ready yet, nothing is drawn this call.
        if (data.isBetterCharacterEnabled() && entry == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // A null account id falls back to the all-zero UUID, which is used only to pick a default
        // skin and arm width when there is no player.
        UUID account = mc.func_110432_I().func_148256_e().getId();
        if (account == null) account = new UUID(0, 0);
        boolean vanillaSlim = mc.field_71439_g != null ? "slim".equals(mc.field_71439_g.func_175154_l())
                : "slim".equals(net.minecraft.client.resources.DefaultPlayerSkin.func_177332_b(account));
        if (previewWide == null) {
            previewWide = new IdleModel(false);
            previewSlim = new IdleModel(true);
            previewEntity = new EntityArmorStand((World) null);
        }
        // The arm width comes from the ready appearance, or from the vanilla skin when there is no
        // entry.
        ModelPlayer model = (entry == null ? vanillaSlim : entry.data.isSlimModel()) ? previewSlim : previewWide;
        // The preview models are shared across calls, so these model flags are reset and the
        // visibility call is made on every draw.
        model.field_78091_s = false;
        model.field_78117_n = false;
        model.field_78095_p = 0.0F;
        model.field_78093_q = false;
        model.func_178719_a(true);
        model.func_78087_a(0, 0, 0, 0, 0, 0.0625F, previewEntity);
        // After posing, both arm pivots are set to y = 2 again and copied onto their overlays, the
        // same adjustment resetIdle makes.
        model.field_178724_i.field_78797_d = 2;
        model.field_178723_h.field_78797_d = 2;
        ModelBase.func_178685_a(model.field_178724_i, model.field_178734_a);
        ModelBase.func_178685_a(model.field_178723_h, model.field_178732_b);
        GlStateManager.func_179094_E();
        // Raises the origin by 1.5 scaled units so the figure ends at bottom. For example, size 40
        // with height scale 1.0 puts the origin 60 pixels above bottom; z = 100 places it in front
        // of the GUI.
        GlStateManager.func_179109_b(x, bottom - size * 1.5F * data.getHeightScale(), 100);
        // The negative z scale flips depth for screen space, while the later height-scale call
        // keeps proportions uniform.
        GlStateManager.func_179152_a(size, size, -size);
        GlStateManager.func_179114_b(yaw, 0, 1, 0);
        GlStateManager.func_179152_a(data.getHeightScale(), data.getHeightScale(), data.getHeightScale());
        // The current lightmap coordinates are saved so they can be restored after the preview is
        // drawn at full brightness (240, 240).
        float lightX = OpenGlHelper.lastBrightnessX;
        float lightY = OpenGlHelper.lastBrightnessY;
        RenderHelper.func_74518_a();
        GlStateManager.func_179140_f();
        GlStateManager.func_179119_h();
        GlStateManager.func_179091_B();
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240, 240);
        GlStateManager.func_179126_j();GlStateManager.func_179141_d();
        GlStateManager.func_179147_l();
        GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // Binds the ready skin, or else the local player's skin, or else the default skin for the
        // account id.
        mc.func_110434_K().func_110577_a(entry != null ? entry.skin : mc.field_71439_g != null
                ? mc.field_71439_g.func_110306_p() : net.minecraft.client.resources.DefaultPlayerSkin.func_177334_a(account));
        CustomizationData geometry = NativeFemaleLegacyModel.geometry(
                entry == null ? null : entry.data, data);
        // The scope passes false for both slot flags and true for the last flag, so the preview
        // draws without armour.
        try (NativeFemaleLegacyModel.Scope ignored = NativeFemaleLegacyModel.open(
                geometry, false, false, true)) {
            model.func_78088_a(previewEntity, 0, 0, 0, 0, 0, 0.0625F);
        }
        // Ready Better Character textures get extras in preview mode; otherwise garments are drawn
        // only if cosmetic equipment is on.
        if (entry != null) {
            extras(model, entry, true, geometry, false, false);
        } else if (data.isCosmeticEquipmentEnabled()) {
            equipment(model, key, data, vanillaSlim);
        }
        GlStateManager.func_179121_F();
        RenderHelper.func_74518_a();
        GlStateManager.func_179101_C();
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightX, lightY);
        GlStateManager.func_179097_i();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /**
     * Builds equipment cache keys. For example, a world render of a player gives
     * "<uuid>_cpm_equipment", and preview key "p" gives "p_cpm_equipment_preview".
     */
    static Object cpmEquipmentKey(UUID player, Object previewKey) {
        return previewKey == null ? player + "_cpm_equipment"
                : previewKey + "_cpm_equipment_preview";
    }

    /**
     * Drops both the direct preview entry and the CPM preview equipment entry for this key from
     * the texture cache.
     */
    public static void releasePreview(Object key) {
        LegacyTextures.invalidate(key);
        LegacyTextures.invalidate(cpmEquipmentKey(null, key));
    }

    /**
     * Draws the local player through the render manager with the preview appearance, so a CPM
     * model renders in the GUI. The player is known to be non-null because preview() checks it
     * before calling. All changed rotations, render-manager settings, the preview key, the matrix
     * and the lightmap are restored in finally.
     */
    private static void previewCpm(Object cacheKey, CustomizationData data, int x, int bottom,
                                   float size, float yaw) {
        Minecraft mc = Minecraft.func_71410_x();
        AbstractClientPlayer player = mc.field_71439_g;
        net.minecraft.client.renderer.entity.RenderManager manager = mc.func_175598_ae();
        float body = player.field_70761_aq;
        float bodyOld = player.field_70760_ar;
        float head = player.field_70759_as;
        float headOld = player.field_70758_at;
        float rotation = player.field_70177_z;
        float rotationOld = player.field_70126_B;
        float pitch = player.field_70125_A;
        float pitchOld = player.field_70127_C;
        float view = manager.field_78735_i;
        float lightX = OpenGlHelper.lastBrightnessX;
        float lightY = OpenGlHelper.lastBrightnessY;
        boolean oldShadow = manager.func_178627_a();
        boolean oldBoxes = manager.func_178634_b();
        // The previous key is saved and put back afterwards, so a preview drawn inside another
        // keeps the outer key.
        Object previousKey = CPM_PREVIEW_KEY.get();
        CPM_PREVIEW_KEY.set(cacheKey);
        GlStateManager.func_179094_E();
        try {
            // The appearance context applies only to this render and closes before the outer
            // finally restores the player's rotations.
            try (PreviewAppearanceContext.Scope ignored =
                         PreviewAppearanceContext.open(player, data)) {
                // Current and previous body, head and yaw values are all set to 180 + yaw, so any
                // interpolation gives the same angle. For example, yaw 30 faces the player at 210.
                float facing = 180.0F + yaw;
                player.field_70758_at = player.field_70759_as = player.field_70760_ar
                        = player.field_70761_aq = facing;
                player.field_70177_z = player.field_70126_B = 180.0F + yaw;
                player.field_70127_C = player.field_70125_A = 0.0F;
                GlStateManager.func_179109_b(x, bottom, 100);
                GlStateManager.func_179152_a(size, size, -size);
                GlStateManager.func_179114_b(180.0F, 0.0F, 0.0F, 1.0F);
                RenderHelper.func_74518_a();
                GlStateManager.func_179140_f();
                GlStateManager.func_179119_h();
                OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240, 240);
                GlStateManager.func_179126_j();
                GlStateManager.func_179141_d();
                GlStateManager.func_179131_c(1, 1, 1, 1);
                // The view yaw is fixed at 180, shadows and the boxes toggle are turned off, and
                // the player is drawn at the origin with partial tick 1.0.
                manager.func_178631_a(180.0F);
                manager.func_178633_a(false);
                manager.func_178629_b(false);
                manager.func_188391_a(player, 0, 0, 0, 0.0F, 1.0F, false);
            }
        } finally {
            player.field_70761_aq = body;
            player.field_70760_ar = bodyOld;
            player.field_70759_as = head;
            player.field_70758_at = headOld;
            player.field_70177_z = rotation;
            player.field_70126_B = rotationOld;
            player.field_70125_A = pitch;
            player.field_70127_C = pitchOld;
            manager.func_178631_a(view);
            manager.func_178633_a(oldShadow);
            manager.func_178629_b(oldBoxes);
            // Removes the ThreadLocal entirely when there was no outer key, rather than storing
            // null.
            if (previousKey == null) CPM_PREVIEW_KEY.remove(); else CPM_PREVIEW_KEY.set(previousKey);
            GlStateManager.func_179121_F();
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightX, lightY);
            RenderHelper.func_74518_a();
            GlStateManager.func_179097_i();
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }

    /**
     * Draws hair boxes and chest shapes for a Better Character entry on top of the model. Native
     * geometry uses NativeFemaleLegacyModel clothing overrides; other female geometry uses the
     * quads from chest(). Both chest paths are skipped when chest armour is worn or the chest size
     * is zero.
     */
    private static void extras(ModelPlayer model, LegacyTextures.Entry entry, boolean preview,
                               CustomizationData geometry, boolean chestArmor, boolean bodyArmor) {
        GlStateManager.func_179094_E();
        if (model.field_78117_n) GlStateManager.func_179109_b(0, 0.2F, 0);
        // Cleared here as well as after the chest draw, so hair is never drawn with chest normals.
        softChestNormals = false;
        GlStateManager.func_179147_l();
        GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179129_p();
        // Two boxes follow the head's transform: an inner box reaching 0.01 below the head origin,
        // and an overlay box extending to 8 units. With a hood_ outerwear the overlay's bottom is
        // 0, so its lower half is left out.
        if (entry.hair != null) {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(entry.hair);
            GlStateManager.func_179094_E();
            model.field_78116_c.func_78794_c(0.0625F);
            hairBox(4.01F, -8.01F, 0.01F, false, false);
            hairBox(4.5F, -8.5F, entry.data.getOuterwearIds().stream().anyMatch(id -> id.startsWith("hood_")) ? 0 : 8,
                    true, false);
            GlStateManager.func_179121_F();
        }
        if (NativeFemaleLegacyModel.usesNative(geometry) && !chestArmor
                && geometry.getFemaleChestSize() > 0) {
            java.util.List<ResourceLocation> nativeOverrides = new java.util.ArrayList<>();
            ResourceLocation topOverride = LegacyTextures.part(
                    "breast_overrides/clothes_top", entry.data.getShirtId());
            if (LegacyTextures.exists(topOverride)) {
                nativeOverrides.add(entry.breastOverride("clothes_top", entry.data.getShirtId()));
            }
            // Outerwear overrides are drawn in catalog order, not in the order the appearance
            // lists them, and after any shirt override.
            for (String id : CustomizationCatalog.OUTERWEAR) {
                if (!entry.data.getOuterwearIds().contains(id)) {
                    continue;
                }
                ResourceLocation outerOverride = LegacyTextures.part(
                        "breast_overrides/clothes_outer", id);
                if (LegacyTextures.exists(outerOverride)) {
                    nativeOverrides.add(entry.breastOverride("clothes_outer", id));
                }
            }
            // Each override texture is bound and the native chest is drawn again with it, so
            // clothing layers stack over the skin-textured chest.
            for (ResourceLocation nativeOverride : nativeOverrides) {
                Minecraft.func_71410_x().func_110434_K().func_110577_a(nativeOverride);
                NativeFemaleLegacyModel.renderOverride(model, geometry, bodyArmor, preview);
            }
        }
        if (geometry.isGenderFemale() && !chestArmor && geometry.getFemaleChestSize() > 0
                && !NativeFemaleLegacyModel.usesNative(geometry)) {
            Minecraft.func_71410_x().func_110434_K().func_110577_a(entry.skin);
        GlStateManager.func_179094_E();
        // Positions the chest from the body's transform, moves it 0.045 down and 0.1 forward, and
        // tilts it by -24.5 degrees about x.
        model.field_78115_e.func_78794_c(0.0625F);
        GlStateManager.func_179109_b(0, 0.045F, -0.1F);
        GlStateManager.func_179114_b(-24.5F, 1.0F, 0.0F, 0.0F);
        softChestNormals = preview;
        // The skin-textured chest is drawn first; shirt and then outerwear override layers are
        // drawn over it with the override texture layout.
        chest(false);
            ResourceLocation override = LegacyTextures.part("breast_overrides/clothes_top", entry.data.getShirtId());
            if (LegacyTextures.exists(override)) {
                Minecraft.func_71410_x().func_110434_K().func_110577_a(entry.breastOverride("clothes_top", entry.data.getShirtId()));
                chest(true);
            }
            for (String id : entry.data.getOuterwearIds()) {
                override = LegacyTextures.part("breast_overrides/clothes_outer", id);
                if (LegacyTextures.exists(override)) {
                    Minecraft.func_71410_x().func_110434_K().func_110577_a(entry.breastOverride("clothes_outer", id));
                    chest(true);
                }
            }
        GlStateManager.func_179121_F();
            softChestNormals = false;
        }
        // Resets the state changed before drawing and pops the outer matrix pushed at the start.
        GlStateManager.func_179089_o();
        GlStateManager.func_179121_F();
    }

    // Draws a hair box in head space; the overlay box uses the right half of the texture.
    private static void hairBox(float half, float top, float bottom, boolean overlay, boolean ignored) {
        // The texture is 2048 by 768. For the overlay, vBottom scales with how far down the box
        // reaches: bottom 8 gives 256 + 512 * 16.5 / 16.5 = 768, and bottom 0 gives about 519.8,
        // so a shortened box samples only the upper part of the sides.
        float offset = overlay ? 1024 : 0;
        float vTop = 256;
        float vBottom = overlay ? 256 + 512 * (bottom + 8.5F) / 16.5F : 512;
        quad(new float[]{half, top, -half, -half, top, -half, -half, bottom, -half, half, bottom, -half},
                256 + offset, vTop, 512 + offset, vBottom, 2048, 768, 0, 0, -1);
        quad(new float[]{-half, top, half, half, top, half, half, bottom, half, -half, bottom, half},
                768 + offset, vTop, 1024 + offset, vBottom, 2048, 768, 0, 0, 1);
        quad(new float[]{-half, top, -half, -half, top, half, -half, bottom, half, -half, bottom, -half},
                offset, vTop, 256 + offset, vBottom, 2048, 768, -1, 0, 0);
        quad(new float[]{half, top, half, half, top, -half, half, bottom, -half, half, bottom, half},
                512 + offset, vTop, 768 + offset, vBottom, 2048, 768, 1, 0, 0);
        quad(new float[]{half, top, half, -half, top, half, -half, top, -half, half, top, -half},
                256 + offset, 0, 512 + offset, 256, 2048, 768, 0, -1, 0);
        // The bottom face is drawn for the inner box and for an overlay that reaches below 0, so
        // the hooded overlay stays open at the bottom.
        if (!overlay || bottom > 0) {
            quad(new float[]{half, bottom, -half, -half, bottom, -half, -half, bottom, half, half, bottom, half},
                    512 + offset, 0, 768 + offset, 256, 2048, 768, 0, 1, 0);
        }
    }

    // Draws both chest halves; special uses the layout of the clothing override textures.
    private static void chest(boolean special) {
        // Side 0 covers x from -4 to 0 and side 1 from 0 to 4; each half is 5 units high and 3
        // deep. In the special layout, side 1 reads from the right half of the 2048-wide texture,
        // 1024 texels over.
        for (int side = 0; side < 2; side++) {
            float x1 = side == 0 ? -4 : 0, x2 = x1 + 4, z = special ? -0.27F : 0;
            int base = 20 + side * 4;
            // For the skin layout, side 0 has base 20, so the front face reads u 640 to 768 and v
            // 662 to 822. Side 1 has base 24 and reads u 768 to 896.
            float u = special ? 192 + side * 1024 : base * 32, v = special ? 288 : 662, w = 128, h = 160;
            quad(new float[]{x2, 0, z, x1, 0, z, x1, 5, z, x2, 5, z}, u, v, u + w, v + h, 2048, 2048, 0, 0, -1);
            // The skin layout adds a second front face at z = -0.25, textured from v 1174 to 1334.
            if (!special)
                quad(new float[]{x2, 0, -0.25F, x1, 0, -0.25F, x1, 5, -0.25F, x2, 5, -0.25F}, u, 1174, u + w, 1334, 2048, 2048, 0, 0, -1);
            quad(new float[]{x2, 0, 0, x2, 5, 0, x2, 5, 3, x2, 0, 3}, special ? 384 + side * 1024 : (side == 0 ? 24 : 28) * 32, special ? 288 : 672,
                    special ? 480 + side * 1024 : (side == 0 ? 27 : 32) * 32, special ? 448 : 832, 2048, 2048, 1, 0, 0);
            quad(new float[]{x1, 0, 3, x1, 5, 3, x1, 5, 0, x1, 0, 0}, special ? 64 + side * 1024 : (side == 0 ? 16 : 21) * 32, special ? 288 : 672,
                    special ? 160 + side * 1024 : (side == 0 ? 20 : 24) * 32, special ? 448 : 832, 2048, 2048, -1, 0, 0);
            quad(new float[]{x2, 0, 3, x1, 0, 3, x1, 0, 0, x2, 0, 0}, special ? 192 + side * 1024 : base * 32, special ? 128 : 544,
                    special ? 320 + side * 1024 : (base + 4) * 32, special ? 224 : 672, 2048, 2048, 0, -1, 0);
            quad(new float[]{x2, 5, 0, x1, 5, 0, x1, 5, 3, x2, 5, 3}, special ? 384 + side * 1024 : base * 32, special ? 128 : 800,
                    special ? 512 + side * 1024 : (base + 4) * 32, special ? 224 : 864, 2048, 2048, 0, 1, 0);
        }
    }

    /**
     * Draws one textured quad in its own batch with mode 7, the GL quads mode. Positions are given
     * in pixels and divided by 16, and texel coordinates are divided by the texture size. For
     * example, u 640 on a 2048-wide texture becomes 0.3125.
     */
    private static void quad(float[] points, float u1, float v1, float u2, float v2, int width, int height, float nx, float ny, float nz) {
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(7, DefaultVertexFormats.field_181710_j);
        // Texture corners run right-top, left-top, left-bottom, right-bottom, matching the vertex
        // order the callers pass.
        float[] uv = {u2, v1, u1, v1, u1, v2, u2, v2};
        for (int i = 0; i < 4; i++) {
            buffer.func_181662_b(points[i * 3] / 16, points[i * 3 + 1] / 16, points[i * 3 + 2] / 16)
                    .func_187315_a(uv[i * 2] / width, uv[i * 2 + 1] / height)
                    .func_181663_c(softChestNormals ? 0 : nx, softChestNormals ? 0 : ny, softChestNormals ? -1 : nz).func_181675_d();
        }
        Tessellator.func_178181_a().func_78381_a();
    }
}
