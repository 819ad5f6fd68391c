/*
 * Polls a configurable keyboard key each tick. On the press edge it finds the item under the mouse
 * in an open container screen and asks the services to highlight where that exact item is stored.
 * The Component returned by highlightExactItemSources is shown to the player as a system message.
 */
package com.torrato.minenet.client.scan;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class HoveredItemSearchHotkeyController {
    /**
     * The key state from the previous tick, so that one held press fires only once.
     */
    private boolean wasDown;

    public void tick(final Minecraft client, final MineNetServices services) {
        if (client == null || client.player == null || services == null || !services.config().enabled()) {
            // Clearing the state here means a key held while disabled or outside a world is not
            // treated as already down when polling resumes.
            this.wasDown = false;
            return;
        }

        final long window = ChestNetCompat.windowHandle();
        // A zero handle means no window is available; the previous key state is kept as it was.
        if (window == 0L) {
            return;
        }

        final boolean down = GLFW.glfwGetKey(window, services.config().hoverSearchHotkey()) == GLFW.GLFW_PRESS;
        // Fires only on the change from released to pressed.
        if (down && !this.wasDown) {
            this.handlePress(client, services);
        }
        this.wasDown = down;
    }

    private void handlePress(final Minecraft client, final MineNetServices services) {
        final Object screen = ChestNetCompat.screen(client);
        // Screens that are not container screens have no slots, so the press is ignored.
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }

        final Slot slot = this.hoveredSlot(containerScreen);
        if (slot == null || !slot.hasItem()) {
            return;
        }

        final ItemStack stack = slot.getItem();
        final String id = this.itemId(stack);
        // An empty id, from an empty stack or a failed registry lookup, ends the press without a
        // message.
        if (id.isBlank()) {
            return;
        }

        final Component result = services.highlightExactItemSources(id);
        client.player.sendSystemMessage(result);
    }

    private Slot hoveredSlot(final AbstractContainerScreen<?> screen) {
        // For each class, from the screen's own class up through its superclasses, the names are
        // tried in order. The first field that exists is returned even when its value is null.
        final Object value = this.fieldValue(screen, "hoveredSlot", "field_9772", "focusedSlot");
        if (value instanceof Slot slot) {
            return slot;
        }
        return null;
    }

    private Object fieldValue(final Object target, final String... names) {
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (final String name : names) {
                try {
                    final Field field = cls.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (final Throwable ignored) {
                }
            }
        }
        return null;
    }

    private String itemId(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        try {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        } catch (final Throwable ignored) {
            return "";
        }
    }
}
