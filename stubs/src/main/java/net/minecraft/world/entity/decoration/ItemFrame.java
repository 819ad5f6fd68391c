/* Stand-in for Minecraft's ItemFrame (stubs/): a frame on a wall side, showing one item. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ItemFrame extends Entity {
    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        super(level);
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        // Stores the given stack itself, where Minecraft keeps a one-item copy.
        this.item = item;
    }

    public Direction getDirection() {
        return direction;
    }
}
