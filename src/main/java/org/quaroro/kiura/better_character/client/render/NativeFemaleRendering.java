/*
 * Decides, per thread, how each player model part is drawn: through the native female mesh,
 * reshaped for the male body shape, or left to vanilla rendering. Callers open a Scope with open,
 * openHand or openHead. The scope builds a State that maps this model's part instances to mesh
 * part names and installs it in a thread-local. While the scope is open, shapeVanillaPart and
 * render look up the part being drawn in that map. Closing the scope restores the outer state, so
 * scopes nest. The chest override methods need no scope and draw the body_override mesh directly
 * through emit.
 */
package org.quaroro.kiura.better_character.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Vector3f;
import org.quaroro.kiura.better_character.client.BetterCharacterClientConfig;
import org.quaroro.kiura.better_character.client.compat.CpmCosmeticCompatibility;
import org.quaroro.kiura.better_character.client.compat.PlayerAnimatorCompatibility;
import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;
import org.quaroro.kiura.better_character.mixin.PlayerModelWidthAccessor;
import org.quaroro.kiura.better_character.model.BendPose;
import org.quaroro.kiura.better_character.model.BodyShapeGeometry;
import org.quaroro.kiura.better_character.model.NativeFemaleMesh;

/** While a scope is open, player model parts are either drawn with the native female mesh
    or reshaped according to the body shape. */
public final class NativeFemaleRendering {
    private NativeFemaleRendering() {
    }

    public static boolean usesNative(PlayerModel<?> model, CustomizationData data) {
        // True only for female data whose mesh texture is loaded and which passes supports; null
        // data gives false before any other check.
        return data != null && data.isGenderFemale() && NativeFemaleMesh.INSTANCE.textureReady && supports(model, data);
    }

    private static boolean supports(PlayerModel<?> model, CustomizationData data) {
        // The body must be exactly ModelPart, not a subclass. CPM must not be active on the model,
        // and both the mod toggle and the skin override config must be on.
        return data != null
                && data.isBetterCharacterEnabled()
                && BetterCharacterClientConfig.overridePlayerSkin()
                && !CpmCosmeticCompatibility.isActive(model)
                && model.body.getClass() == ModelPart.class;
    }

    /** State the part filter needs between the scope's open and close. */
    private record State(
            IdentityHashMap<ModelPart, String> parts, BendPose bends, BodyShapeGeometry.FemaleFit female,
            BodyShape male, boolean world, int hiddenLimbs, float headScale) {
    }

    public static boolean hasBodyArmor(AbstractClientPlayer player) {
        return !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                || !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                || !player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
    }

    /**
     * A null value means no scope is open, or an open scope chose not to alter rendering.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    /** Installs a state for the current thread and restores the previous one on close. */
    public static final class Scope implements AutoCloseable {
        /**
         * The field initializer runs before the constructor body sets CURRENT, so this captures
         * the state that was active before this scope.
         */
        private final State previous = CURRENT.get();
        private boolean closed;

        private Scope(State next) {
            CURRENT.set(next);
        }

        @Override
        public void close() {
            // The flag makes close idempotent. A repeated close would otherwise reinstall previous
            // after later scopes had changed the state.
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public static Scope open(PlayerModel<?> model, CustomizationData data, Object player,
                             boolean chestArmor) {
        // Body armor is true if chestArmor is set or any of the chest, legs or feet slots is
        // filled. Players that are not AbstractClientPlayer rely on chestArmor alone.
        boolean bodyArmor = chestArmor || (player instanceof AbstractClientPlayer clientPlayer && hasBodyArmor(clientPlayer));
        return open(model, data, player, chestArmor, bodyArmor);
    }

    /** First-person hand rendering: no player context, body armor taken from the player's
        armor slots. */
    public static Scope openHand(PlayerModel<?> model, CustomizationData data,
                                 AbstractClientPlayer player) {
        // Passing a null player makes the state's world flag false and skips the helmet check, so
        // the head scale always comes from the body shape.
        return open(model, data, null, false, hasBodyArmor(player));
    }

    private static Scope open(PlayerModel<?> model, CustomizationData data, Object player,
                              boolean chestArmor, boolean bodyArmor) {
        // Scope(null) still installs null, which hides any outer state until this scope closes.
        // Every early return therefore turns shaping off for its duration.
        if (data == null || (player instanceof AbstractClientPlayer cpm && CpmCosmeticCompatibility.isPlayerModelActive(cpm)))
        {
            return new Scope(null);
        }
        boolean female = data.isGenderFemale();
        BodyShape male = BodyShapeGeometry.withArmor(data.getBodyShape(), bodyArmor);
        int hidden = LimbVisibility.mask(data);
        // A classic male shape with no hidden limbs has nothing to reshape or hide.
        if (!female && male == BodyShape.CLASSIC && hidden == 0) {
            return new Scope(null);
        }
        // Only the female path needs the mesh texture; male reshaping works without it.
        if (!supports(model, data) || (female && !NativeFemaleMesh.INSTANCE.textureReady)) {
            return new Scope(null);
        }

        // Identity keys mean only the exact ModelPart objects of this model match, even if another
        // part compares equal.
        IdentityHashMap<ModelPart, String> parts = new IdentityHashMap<>();
        parts.put(model.head, "head");
        parts.put(model.hat, "head_overlay");
        parts.put(model.body, "body");
        parts.put(model.jacket, "body_overlay");
        // The width accessor on the model wins over the data's slim flag. For example, a wide
        // model maps leftArm to "left_arm_wide" and leftSleeve to "left_arm_wide_overlay".
        boolean slim = model instanceof PlayerModelWidthAccessor width
                ? width.betterCharacter$isSlim() : data.isSlimModel();
        String arms = slim ? "" : "_wide";
        parts.put(model.leftArm, "left_arm" + arms);
        parts.put(model.leftSleeve, "left_arm" + arms + "_overlay");
        parts.put(model.rightArm, "right_arm" + arms);
        parts.put(model.rightSleeve, "right_arm" + arms + "_overlay");
        parts.put(model.leftLeg, "left_leg");
        parts.put(model.leftPants, "left_leg_overlay");
        parts.put(model.rightLeg, "right_leg");
        parts.put(model.rightPants, "right_leg_overlay");

        // The chest is hidden when chest armor is worn and the config hides it under armor, or
        // when female chest rendering is turned off entirely.
        boolean hideChest = (chestArmor && BetterCharacterClientConfig.hideChestUnderArmor())
                || !BetterCharacterClientConfig.renderFemaleChest();
        BodyShapeGeometry.FemaleFit fit = female
                ? new BodyShapeGeometry.FemaleFit(data.getBodyShape(), data.getFemaleCurves(), data.getFemaleChestSize(),
                        bodyArmor, hideChest)
                : null;
        // A worn helmet keeps the vanilla head size; otherwise the body shape decides it.
        float headScale = player instanceof AbstractClientPlayer armored
                && !armored.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                ? 1.0F : BodyShapeGeometry.headScale(male);
        // Animation bends are captured only for female scopes, because only the mesh uses them;
        // male scopes use NONE. The world flag is true whenever a player object was given.
        return new Scope(new State(parts, female ? PlayerAnimatorCompatibility.capture(player)
                : BendPose.NONE, fit, male, player != null, hidden, headScale));
    }

    /** Scope that only rescales the head parts. Any worn body armor or helmet counts as
        armored when picking the head scale. */
    public static Scope openHead(PlayerModel<?> model, CustomizationData data, Object player) {
        if (data == null || !supports(model, data)
                || (player instanceof AbstractClientPlayer cpm && CpmCosmeticCompatibility.isPlayerModelActive(cpm))) {
            return new Scope(null);
        }
        // Unlike open, a helmet also counts as armor here when choosing the shape passed to
        // headScale.
        boolean armored = player instanceof AbstractClientPlayer armoredPlayer
                && (hasBodyArmor(armoredPlayer) || !armoredPlayer.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        float scale = BodyShapeGeometry.headScale(BodyShapeGeometry.withArmor(data.getBodyShape(), armored));
        IdentityHashMap<ModelPart, String> parts = new IdentityHashMap<>();
        parts.put(model.head, "head");
        parts.put(model.hat, "head_overlay");
        // Only head parts are mapped, so render always returns false for other parts, and
        // shapeVanillaPart only scales the head.
        return new Scope(new State(parts, BendPose.NONE, null, BodyShape.CLASSIC, player != null, 0, scale));
    }

    /** Head parts take the head scale. Without a female fit, every other known part is
        shifted sideways and widened according to the male body shape. */
    public static void shapeVanillaPart(ModelPart part, PoseStack stack) {
        State state = CURRENT.get();
        if (state == null) {
            return;
        }
        String name = state.parts.get(part);
        if (name == null) {
            return;
        }
        // The "head" prefix matches both head and head_overlay.
        if (name.startsWith("head")) {
            stack.scale(state.headScale, state.headScale, state.headScale);
            return;
        }
        // With a female fit, non-head parts are drawn by the mesh in render, so no vanilla reshape
        // is applied.
        if (state.female != null) {
            return;
        }
        BodyShapeGeometry.MalePart fit = BodyShapeGeometry.male(state.male, BodyShapeGeometry.Part.named(name));
        // shiftX is in model pixels and the pose stack uses blocks, so it is divided by 16. For
        // example, a shiftX of 1 moves the part 0.0625 sideways.
        stack.translate(fit.shiftX / 16.0F, 0.0F, 0.0F);
        stack.scale(fit.width, 1.0F, fit.depth);
    }

    /**
     * Returns true when the part was handled, either drawn from the mesh or suppressed. Returns
     * false when the caller should render it the vanilla way.
     */
    public static boolean render(ModelPart part, Map<String, ModelPart> children, PoseStack stack,
                                 VertexConsumer out, int light, int overlay,
                                 float r, float g, float b, float a) {
        State state = CURRENT.get();
        String name = state == null ? null : state.parts.get(part);
        if (name == null) {
            return false;
        }
        // Hidden limbs are suppressed in every scope, including male and head scopes.
        if (LimbVisibility.hidden(state.hiddenLimbs, name)) {
            return true;
        }
        boolean isMeshPart = !name.startsWith("head") && state.female != null;
        if (!isMeshPart) {
            // Left to vanilla rendering.
            return false;
        }
        // An invisible part returns true without drawing its children either.
        if (!part.visible) {
            return true;
        }
        stack.pushPose();
        try {
            // Apply the part's own pose before emitting the mesh.
            part.translateAndRotate(stack);
            if (!part.skipDraw) {
                emit(state.female, name, state.bends, state.world, stack, out, light, overlay,
                        r, g, b, a);
            }
            // Children take the color packed as ARGB. For example, r = g = b = a = 1.0 packs to
            // 0xFFFFFFFF, and r = 0.5 gives a red byte of 127.
            for (ModelPart child : children.values()) {
                // Children get the color packed as ARGB.
                child.render(stack, out, light, overlay,
                        ((int) (a * 255.0F)) << 24 | ((int) (r * 255.0F)) << 16
                                | ((int) (g * 255.0F)) << 8 | (int) (b * 255.0F));
            }
        } finally {
            stack.popPose();
        }
        return true;
    }

    // --- Chest override: drawn on the given body part using this data's own chest size;
    // nothing is drawn when the chest size is zero.

    /** In-world chest override. */
    public static void renderOverride(PoseStack stack, ModelPart body, VertexConsumer out,
                                      BendPose bends, CustomizationData data, boolean bodyArmor,
                                      int light, int overlay,
                                      float r, float g, float b, float a) {
        renderOverride0(stack, body, out, bends, data, bodyArmor, light, overlay, r, g, b, a, true);
    }

    /** Preview variant: no body armor and not rendered in the world. */
    public static void renderOverridePreview(PoseStack stack, ModelPart body, VertexConsumer out,
                                             BendPose bends, CustomizationData data,
                                             int light, int overlay,
                                             float r, float g, float b, float a) {
        renderOverride0(stack, body, out, bends, data, false, light, overlay, r, g, b, a, false);
    }

    private static void renderOverride0(PoseStack stack, ModelPart body, VertexConsumer out,
                                        BendPose bends, CustomizationData data, boolean bodyArmor,
                                        int light, int overlay,
                                        float r, float g, float b, float a, boolean world) {
        // Nothing is drawn when the body is invisible or skips drawing, or when the chest size is
        // zero.
        if (!body.visible || body.skipDraw || data.getFemaleChestSize() == 0) {
            return;
        }
        stack.pushPose();
        try {
            body.translateAndRotate(stack);
            // hideChest is always false here, so the override ignores the chest-hiding configs.
            BodyShapeGeometry.FemaleFit fit = new BodyShapeGeometry.FemaleFit(
                    data.getBodyShape(), data.getFemaleCurves(), data.getFemaleChestSize(), bodyArmor, false);
            emit(fit, "body_override", bends, world, stack, out, light, overlay, r, g, b, a);
        } finally {
            stack.popPose();
        }
    }

    private static void emit(BodyShapeGeometry.FemaleFit fit, String name, BendPose bends, boolean world, PoseStack stack,
                             VertexConsumer out, int light, int overlay,
                             float r, float g, float b, float a) {
        PoseStack.Pose entry = stack.last();
        // One vector is reused for every vertex to avoid allocating per vertex.
        Vector3f normal = new Vector3f();
        NativeFemaleMesh.INSTANCE.emitFitted(name, bends, world, fit,
                (x, y, z, u, v, nx, ny, nz, shade) -> {
                    // Mesh normals are carried through the pose's normal matrix and renormalized.
                    // The per-vertex shade darkens RGB only, leaving alpha unchanged.
                    normal.set(nx, ny, nz).mul(entry.normal()).normalize();
                    out.addVertex(entry.pose(), x, y, z)
                            .setColor(r * shade, g * shade, b * shade, a)
                            .setUv(u, v)
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(normal.x, normal.y, normal.z);
                });
    }
}
