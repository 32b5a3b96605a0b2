/*
 * Marks the span of RealCameraCore.computeCamera as a binding pass. The render redirects check
 * RealCameraCompatibility.isBindingPass and draw unchanged during it. Begin is called at HEAD and
 * end at RETURN.
 */
package org.quaroro.kiura.better_character.mixin;

import net.minecraft.client.Minecraft;

import org.quaroro.kiura.better_character.client.compat.RealCameraCompatibility;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.xtracr.realcamera.RealCameraCore", remap = false, priority = 900)
public abstract class RealCameraCoreMixin {
    @Inject(method = "computeCamera", at = @At("HEAD"), remap = false, require = 0)
    private static void betterCharacter$beginCameraBinding(Minecraft client, float partialTick, CallbackInfo ci) {
        RealCameraCompatibility.beginBindingPass();
    }

    @Inject(method = "computeCamera", at = @At("RETURN"), remap = false, require = 0)
    private static void betterCharacter$endCameraBinding(Minecraft client, float partialTick, CallbackInfo ci) {
        RealCameraCompatibility.endBindingPass();
    }
}
