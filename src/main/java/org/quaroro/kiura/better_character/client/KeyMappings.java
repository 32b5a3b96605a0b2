package org.quaroro.kiura.better_character.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;
import org.quaroro.kiura.better_character.client.gui.PresetWheelScreen;

/** The preset wheel's key (G), as the 1.12.2 ClientProxy binds its wheel. */
@EventBusSubscriber(modid = "better_character", value = Dist.CLIENT)
public final class KeyMappings {
    /**
     * The name and category are translation keys. G is only the default and can be rebound.
     */
    public static final KeyMapping OPEN_PRESET_WHEEL = new KeyMapping(
            "key.better_character.preset_wheel", GLFW.GLFW_KEY_G, "key.categories.better_character");

    private KeyMappings() {
    }

    /** The game asks for key mappings on the mod bus (the @Mod class listens for it). */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_PRESET_WHEEL);
    }

    /**
     * A press opens the wheel when no screen is open and a player is in the world. Clicks are
     * drained every tick, so one made while the wheel cannot open does not open it later.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Every queued click is drained. After the first one opens the wheel, the screen is set,
        // so the rest open nothing more.
        while (OPEN_PRESET_WHEEL.consumeClick()) {
            if (minecraft.screen == null && minecraft.player != null) minecraft.setScreen(new PresetWheelScreen());
        }
    }
}
