/*
 * Exposes EntityRenderDispatcher's shouldRenderShadow field through a read-only getter that Mixin
 * generates.
 */
package org.quaroro.kiura.better_character.mixin;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface EntityRenderDispatcherAccessor {
    @Accessor("shouldRenderShadow")
    boolean betterCharacter$shouldRenderShadow();
}
