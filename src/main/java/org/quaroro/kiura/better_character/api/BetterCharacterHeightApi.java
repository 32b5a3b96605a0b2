package org.quaroro.kiura.better_character.api;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.quaroro.kiura.better_character.compat.BodyModelCompatibility;
import org.quaroro.kiura.better_character.customization.BodyMobility;
import org.quaroro.kiura.better_character.customization.CustomizationAttachments;
import org.quaroro.kiura.better_character.customization.CustomizationData;

/** The player's height from the appearance: hitbox, render scale and the legless drop. */
public final class BetterCharacterHeightApi {
    private BetterCharacterHeightApi() {
    }

    /** Height and eye height follow the scale and the legless factor; the width is kept. */
    public static EntityDimensions scaleDimensions(Player player, Pose pose, EntityDimensions dimensions) {
        CustomizationData data = appearance(player);
        if (data == null) {
            return dimensions;
        }
        float factor = getScale(player) * BodyMobility.heightFactor(data, upright(player), BodyModelCompatibility.usesCpm(player));
        // The width factor stays 1. For example, a scale of 0.9 and a legless factor of 0.5 give
        // 0.45 of the height. At exactly 1, the given dimensions are returned unscaled.
        return factor == 1.0F ? dimensions : dimensions.scale(1.0F, factor);
    }

    public static void refresh(Player player) {
        if (player != null) {
            player.refreshDimensions();
        }
    }

    /** A CPM model sizes itself, so the scale stays 1 while the player uses one. */
    public static float getScale(Player player) {
        CustomizationData data = appearance(player);
        if (data == null || BodyModelCompatibility.usesCpm(player)) {
            return 1.0F;
        }
        // The stored scale is clamped on every read, so an out-of-range value never reaches the
        // hitbox or the render.
        return CustomizationData.clampHeightScale(data.getHeightScale());
    }

    public static float getRenderDrop(Player player) {
        CustomizationData data = appearance(player);
        return data == null ? 0.0F : BodyMobility.renderDrop(data, upright(player), BodyModelCompatibility.usesCpm(player));
    }

    /**
     * Sleeping and elytra flight count as not upright.
     */
    private static boolean upright(Player player) {
        return !player.isSleeping() && !player.isFallFlying();
    }

    private static CustomizationData appearance(Player player) {
        // A null player gives null, and every caller treats that as the default size.
        return player == null ? null : player.getData(CustomizationAttachments.CUSTOMIZATION);
    }
}
