/*
 * Registers a client-side item-use handler that opens the phone screen when the held item passes
 * PhoneBook.isPhone. The screen is set through the client's task queue, and returning SUCCESS
 * stops further processing of that use.
 */
package com.torrato.minenet.client.scan;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.item.PhoneBook;
import com.torrato.minenet.client.ui.PhoneScreen;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;

public final class PhoneInteractionController {
    private final MineNetServices services;

    public PhoneInteractionController(final MineNetServices services) {
        this.services = services;
    }

    public void register() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Server-side calls and a disabled mod pass through untouched with PASS.
            if (!world.isClientSide() || !services.enabled()) {
                return InteractionResult.PASS;
            }

            final var stack = player.getItemInHand(hand);
            // Items that are not phone-named books keep their normal use.
            if (!PhoneBook.isPhone(stack)) {
                return InteractionResult.PASS;
            }

            Minecraft.getInstance().execute(() ->
                    ChestNetCompat.setScreen(Minecraft.getInstance(), new PhoneScreen(services))
            );
            return InteractionResult.SUCCESS;
        });
    }
}
