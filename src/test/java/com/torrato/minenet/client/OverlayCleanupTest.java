/*
 * Spawns named armour stands, text displays and an item entity into a fresh world, then ticks it
 * to check that only the ones with old overlay names are removed, and only once 20 ticks have
 * passed.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** J18: every 20 ticks, display and armour-stand entities left by the old frame overlay are discarded. */
class OverlayCleanupTest {
    /** A text display entity, as the game's Display.TextDisplay. */
    static final class TextDisplay extends Entity {
        TextDisplay(Level level) {
            super(level);
        }
    }

    /**
     * Names the entity and adds it to the client level, then returns it so the lists below hold
     * the same instances the level does.
     */
    private static <T extends Entity> T spawn(T entity, String name) {
        entity.setCustomName(Component.literal(name));
        MC.level.addEntity(entity);
        return entity;
    }

    @Test
    void oldOverlayEntitiesAreDiscarded() {
        Game.newWorld();
        List<Entity> old = List.of(
                spawn(new ArmorStand(MC.level, 0, 65, 0), "ChestNet terminal"),
                spawn(new ArmorStand(MC.level, 1, 65, 0), "Box 3"),
                spawn(new TextDisplay(MC.level), "Frame overlay"),
                spawn(new TextDisplay(MC.level), "Project Castle"));
        // These survive: an ordinary stand and an ordinary display are spared by their names, and
        // the item entity named project is kept because it is neither a display nor a stand.
        List<Entity> others = List.of(
                spawn(new ArmorStand(MC.level, 2, 65, 0), "Steve's armour"),
                spawn(new TextDisplay(MC.level), "Welcome"),
                spawn(new ItemEntity(MC.level, 0, 65, 0, Game.stack("stick", 1)), "project"));
        // At 18 ticks all seven entities remain; two more ticks reach the 20-tick sweep.
        Game.tick(18);
        assertEquals(7, MC.level.entitiesForRendering().spliterator().getExactSizeIfKnown());
        Game.tick(2);
        assertEquals(others, MC.level.entitiesForRendering());
        assertEquals(4, old.stream().filter(Entity::isRemoved).count());
    }
}
