/* Stand-in for Minecraft's ClickType (stubs/): the two clicks the host performs. */
package net.minecraft.world.inventory;

public enum ClickType {
    /**
     * Minecraft has seven.
     */
    PICKUP, QUICK_MOVE
}
