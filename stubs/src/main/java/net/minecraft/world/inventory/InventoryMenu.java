/* Stand-in for Minecraft's InventoryMenu (stubs/): the player's own slots, open when no container is. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9) * 18));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Moves nothing, unlike Minecraft.
        return ItemStack.EMPTY;
    }
}
