/* Stand-in for Minecraft's ItemEntity (stubs/): a floating item stack in the world. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() {
        return item;
    }

    /**
     * Does nothing here, unlike Minecraft.
     */
    public void setPickUpDelay(int ticks) {
    }
}
