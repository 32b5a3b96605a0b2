// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.world.item;
import java.util.HashMap;
import java.util.Map;

/** Items a player cannot use again until some ticks have passed. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return endTicks.getOrDefault(item, 0) > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        endTicks.put(item, tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
