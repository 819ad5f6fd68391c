/*
 * Hooks the end of every client tick on the Minecraft instance and has WorldHighlightRenderer emit
 * its storage highlight gizmos, using the shared services from MineNetServices.get().
 */
package com.torrato.minenet.client.mixin;

import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.highlight.WorldHighlightRenderer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class LevelRendererMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void minenet$emitStorageHighlights(CallbackInfo info) {
        WorldHighlightRenderer.emitGizmos(MineNetServices.get());
    }
}
