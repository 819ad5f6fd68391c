package net.minecraft.world.inventory;

/** Stand-in for Minecraft's ClickType (stubs/): the two clicks the host performs. */
public enum ClickType {
    PICKUP, QUICK_MOVE
}
