// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.sounds;
import net.minecraft.resources.ResourceLocation;

/**
 * Not registered, unlike Minecraft, which registers each event.
 */
public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.withDefaultNamespace("entity.experience_orb.pickup"));

    public static final SoundEvent UI_BUTTON_CLICK = SoundEvent.createVariableRangeEvent(
            ResourceLocation.withDefaultNamespace("ui.button.click"));

    private SoundEvents() {
    }
}
