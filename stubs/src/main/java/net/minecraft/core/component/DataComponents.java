/* Stand-in for Minecraft's DataComponents (stubs/): the components the mod and the host use. */
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.saveddata.maps.MapId;

/**
 * Holds only three of the game's many component types.
 */
public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("minecraft:container");
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("minecraft:map_id");

    private DataComponents() {
    }
}
