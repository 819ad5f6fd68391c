/* Stand-in for Minecraft's Player (stubs/): inventory, open menu and the held item (hotbar slot 0). */
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        // Always slot 0, and nothing in the offhand; Minecraft reads the selected hotbar slot and
        // the offhand slot.
        return hand == InteractionHand.MAIN_HAND ? inventory.getItem(0) : ItemStack.EMPTY;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
