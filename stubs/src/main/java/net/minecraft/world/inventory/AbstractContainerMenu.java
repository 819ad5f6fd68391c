/*
 * Stand-in for Minecraft's AbstractContainerMenu (stubs/): the slots of an open container and the carried
 * stack, with the PICKUP (left: take or place all; right: take half or place one) and QUICK_MOVE clicks.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            // Calls quickMoveStack once; Minecraft repeats it while the slot still holds the same
            // item.
            quickMoveStack(player, slotId);
            return;
        }
        // Minecraft treats slot id -999 as a click outside the window that drops the carried
        // stack; here the list lookup throws.
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        boolean same = !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, carried);
        int room = Math.min(inSlot.getMaxStackSize(), slot.getMaxStackSize()) - inSlot.getCount();
        if (carried.isEmpty()) {
            carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
        } else if (inSlot.isEmpty()) {
            slot.set(carried.split(button == 0 ? carried.getCount() : 1));
        } else if (same) {
            int moved = Math.min(room, button == 0 ? carried.getCount() : 1);
            inSlot.grow(moved);
            carried.shrink(moved);
        } else {
            slot.set(carried);
            carried = inSlot;
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** Merges the stack into the slots from start (inclusive) to end (exclusive), then fills empty ones. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < end - start && !stack.isEmpty(); i++) {
                Slot slot = slots.get(reverse ? end - 1 - i : start + i);
                ItemStack target = slot.getItem();
                if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, stack)) {
                    int moved = Math.min(stack.getCount(), Math.min(target.getMaxStackSize(), slot.getMaxStackSize()) - target.getCount());
                    target.grow(Math.max(0, moved));
                    stack.shrink(Math.max(0, moved));
                } else if (pass == 1 && target.isEmpty()) {
                    slot.set(stack.split(stack.getCount()));
                }
            }
        }
        return stack.getCount() != before;
    }
}
