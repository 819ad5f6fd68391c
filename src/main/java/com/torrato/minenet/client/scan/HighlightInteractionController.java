/*
 * Registers a client-side block-use handler that lets a sneaking player hide a storage highlight
 * by using the block it marks. It acts only when the mod and chest highlighting are both enabled
 * in config. It then asks the shared highlighter to drop the highlight at the clicked dimension
 * and position.
 */
package com.torrato.minenet.client.scan;

import com.torrato.minenet.client.core.MineNetServices;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;

public final class HighlightInteractionController {
    private final MineNetServices services;

    public HighlightInteractionController(final MineNetServices services) {
        this.services = services;
    }

    public void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!world.isClientSide() || !services.config().enabled() || !services.config().chestHighlight()) {
                return InteractionResult.PASS;
            }
            if (player == null || !player.isShiftKeyDown()) {
                return InteractionResult.PASS;
            }
            if (hitResult == null) {
                return InteractionResult.PASS;
            }

            final String dimension = world.dimension().identifier().toString();
            final boolean removed = services.highlighter().removeAt(dimension, hitResult.getBlockPos());
            // When nothing was highlighted at that position, PASS lets the normal block use go
            // ahead.
            if (!removed) {
                return InteractionResult.PASS;
            }

            final Minecraft client = Minecraft.getInstance();
            if (client.player != null) {
                client.player.sendSystemMessage(Component.literal("ChestNet: this chest highlight is hidden."));
            }
            // Any result other than PASS stops further processing of this use once a highlight was
            // removed.
            return InteractionResult.SUCCESS;
        });
    }
}
