/*
 * Registers the mod's sound events in the sound event registry under the namespace
 * better_character, using a deferred register. Each static holder is created when the class loads
 * and only queues a supplier. The register method attaches the deferred register to the mod event
 * bus, and the events are created during registry setup. A holder cannot be resolved before that
 * registration has run.
 */
package org.quaroro.kiura.better_character.sound;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    /**
     * The namespace here must match the one registerSound uses for ids, or the registered names
     * and the sound ids would not line up.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            BuiltInRegistries.SOUND_EVENT,
            "better_character"
    );

    public static final DeferredHolder<SoundEvent, SoundEvent> BUTTON_CLICK = registerSound("button_click");
    public static final DeferredHolder<SoundEvent, SoundEvent> BUTTON_CLICK_CONFIRM = registerSound("button_click_confirm");

    /**
     * There are four theme groups with three numbered variants each; every constant's registry
     * name is the same as its string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_PLANICIE_1 = registerSound("theme_planicie_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_PLANICIE_2 = registerSound("theme_planicie_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_PLANICIE_3 = registerSound("theme_planicie_3");

    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_CEU_1 = registerSound("theme_ceu_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_CEU_2 = registerSound("theme_ceu_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_CEU_3 = registerSound("theme_ceu_3");

    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_ESPACO_1 = registerSound("theme_espaco_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_ESPACO_2 = registerSound("theme_espaco_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_ESPACO_3 = registerSound("theme_espaco_3");

    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_CHAMAS_1 = registerSound("theme_chamas_1");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_CHAMAS_2 = registerSound("theme_chamas_2");
    public static final DeferredHolder<SoundEvent, SoundEvent> THEME_CHAMAS_3 = registerSound("theme_chamas_3");
    
    /**
     * The registry name also serves as the path of the sound id, so for example "button_click"
     * becomes better_character:button_click; a variable range event's hearing distance scales with
     * its volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerSound(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("better_character", name);
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * This has to be called with the mod event bus during setup; until it is, none of the holders
     * above are bound to a sound event.
     */
    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
