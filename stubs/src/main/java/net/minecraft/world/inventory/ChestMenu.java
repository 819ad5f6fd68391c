/* Stand-in for Minecraft's ChestMenu (stubs/): the container's rows of slots, then the player's 27 + 9. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ChestMenu extends AbstractContainerMenu {
    private final int containerSlots;

    public ChestMenu(int containerId, Inventory inventory, Container container, int rows) {
        super(containerId);
        containerSlots = rows * 9;
        for (int i = 0; i < containerSlots; i++) {
            addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
        int top = 31 + rows * 18;
        for (int i = 9; i < 36; i++) {
            addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, top + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inventory, i, 8 + i * 18, top + 58));
        }
    }

    public int getRowCount() {
        return containerSlots / 9;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack before = stack.copy();
        boolean fromContainer = index < containerSlots;
        moveItemStackTo(stack, fromContainer ? containerSlots : 0, fromContainer ? slots.size() : containerSlots, fromContainer);
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        }
        // Returns the copy even when nothing moved; Minecraft returns EMPTY then.
        return before;
    }
}
