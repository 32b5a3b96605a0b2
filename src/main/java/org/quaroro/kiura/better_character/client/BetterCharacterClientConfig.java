/*
 * Declares the mod's client settings on one shared builder and then builds the spec from them.
 * Each entry defaults to true, except the texture side, which defaults to 2048, and the static
 * getters return each entry's current value.
 */
package org.quaroro.kiura.better_character.client;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client settings the render code reads. The @Mod class registers {@link #SPEC} as the mod's
 * client config.
 */
public final class BetterCharacterClientConfig {
    /**
     * Every field initializer below defines its entry on this builder, so it must stay above them,
     * since static fields initialize top to bottom.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue OVERRIDE_PLAYER_SKIN = BUILDER
            .comment("Draw players with their composed Better Character skin.")
            .define("overridePlayerSkin", true);
    public static final ModConfigSpec.BooleanValue OVERRIDE_PLAYER_MODEL = BUILDER
            .comment("Give players the arm width their appearance chose.")
            .define("overridePlayerModel", true);
    public static final ModConfigSpec.BooleanValue RENDER_FEMALE_CHEST = BUILDER
            .comment("Draw the female chest.")
            .define("renderFemaleChest", true);
    public static final ModConfigSpec.BooleanValue HIDE_CHEST_UNDER_ARMOR = BUILDER
            .comment("Hide the female chest while chest armour is worn.")
            .define("hideChestUnderArmor", true);
    public static final ModConfigSpec.BooleanValue RENDER_EXTENDED_HAIR = BUILDER
            .comment("Draw hair extensions outside the head.")
            .define("renderExtendedHair", true);
    public static final ModConfigSpec.BooleanValue HIDE_HAIR_UNDER_HELMET = BUILDER
            .comment("Hide hair extensions while a helmet is worn.")
            .define("hideHairUnderHelmet", true);
    // The composed 2048 atlas is downscaled by a whole factor, so only these sizes keep every edge pixel.
    public static final ModConfigSpec.ConfigValue<Integer> COMPOSED_TEXTURE_RESOLUTION = BUILDER
            .comment("Side in pixels of the composed skin textures: 2048, 1024, 512 or 256.")
            .defineInList("composedTextureResolution", 2048, List.of(2048, 1024, 512, 256));

    /**
     * The spec is built after every define call, so an entry declared below this line would not
     * belong to it.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private BetterCharacterClientConfig() {
    }

    /**
     * Each getter reads the config value on every call, and nothing is cached in this class.
     */
    public static boolean overridePlayerSkin() {
        return OVERRIDE_PLAYER_SKIN.get();
    }

    public static boolean overridePlayerModel() {
        return OVERRIDE_PLAYER_MODEL.get();
    }

    public static boolean renderFemaleChest() {
        return RENDER_FEMALE_CHEST.get();
    }

    public static boolean hideChestUnderArmor() {
        return HIDE_CHEST_UNDER_ARMOR.get();
    }

    public static boolean renderExtendedHair() {
        return RENDER_EXTENDED_HAIR.get();
    }

    public static boolean hideHairUnderHelmet() {
        return HIDE_HAIR_UNDER_HELMET.get();
    }

    /**
     * The config replaces a value outside the list with the default 2048, so callers get one of
     * the four listed sides.
     */
    public static int composedTextureResolution() {
        return COMPOSED_TEXTURE_RESOLUTION.get();
    }
}
