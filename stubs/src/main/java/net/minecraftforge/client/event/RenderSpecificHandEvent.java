// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.client.event;

import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Fired before one hand is drawn in first person; canceling leaves that hand out. */
public class RenderSpecificHandEvent extends Event {
    private final EnumHand hand;
    private final ItemStack stack;
    private final float swingProgress;
    private final float equipProgress;

    public RenderSpecificHandEvent(EnumHand hand, ItemStack stack, float swingProgress, float equipProgress) {
        this.hand = hand;
        this.stack = stack;
        this.swingProgress = swingProgress;
        this.equipProgress = equipProgress;
    }

    public EnumHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public float getSwingProgress() {
        return swingProgress;
    }

    public float getEquipProgress() {
        return equipProgress;
    }
}
