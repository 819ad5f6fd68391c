/* Stand-in for Minecraft's MapItem (stubs/): finds a filled map's saved data through its map id. */
package net.minecraft.world.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class MapItem {
    private MapItem() {
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        MapId id = stack.get(DataComponents.MAP_ID);
        // Null for non-client levels, unlike Minecraft.
        return id == null || !(level instanceof ClientLevel client) ? null : client.getMapData(id);
    }
}
