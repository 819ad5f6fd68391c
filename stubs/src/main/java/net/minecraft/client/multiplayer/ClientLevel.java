/* Stand-in for Minecraft's ClientLevel (stubs/): the client's view of a dimension, its entities and maps. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();

    public ClientLevel(String dimension) {
        super(dimension);
    }

    public Iterable<Entity> entitiesForRendering() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /**
     * Unknown map ids get fresh empty data here; the game's ClientLevel returns null.
     */
    public MapItemSavedData getMapData(MapId id) {
        return maps.computeIfAbsent(id, key -> new MapItemSavedData());
    }
}
