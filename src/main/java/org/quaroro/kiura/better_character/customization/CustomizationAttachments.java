/*
 * Registers the customization attachment type, which stores an entity's CustomizationData under
 * the better_character namespace.
 */
package org.quaroro.kiura.better_character.customization;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CustomizationAttachments {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "better_character");

    /**
     * serializable saves the data with the entity, and copyOnDeath carries it over to the new
     * player after a death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<CustomizationData>> CUSTOMIZATION =
            TYPES.register("customization", () -> AttachmentType.serializable(CustomizationData::new)
                    .copyOnDeath()
                    .build());

    private CustomizationAttachments() {
    }

    /**
     * Must be called with the mod event bus during mod construction; otherwise the type is never
     * registered and CUSTOMIZATION cannot resolve.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
