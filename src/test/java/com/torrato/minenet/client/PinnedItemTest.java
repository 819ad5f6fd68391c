/*
 * Links a chest, pins Diamond from its panel, then follows the floating marker as the player moves
 * away and back and as the diamonds are taken out; markers() is also used by ProjectBindingTest.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.junit.jupiter.api.Test;

/** J12: clicking an item in the chest panel pins it: a card, and a floating item named xN by the chest. */
class PinnedItemTest {
    /**
     * Collects every ItemEntity in the client level's render list, in list order.
     */
    static List<ItemEntity> markers() {
        return StreamSupport.stream(MC.level.entitiesForRendering().spliterator(), false)
                .filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast).toList();
    }

    @Test
    void pinnedItemShowsCardAndFloatingMarker() {
        Game.newWorld();
        BlockPos pos = new BlockPos(10, 64, 4);
        BaseContainerBlockEntity chest = Game.link(pos, Game.stack("coal", 5), Game.stack("diamond", 20), Game.stack("diamond", 2));
        Game.use(pos);
        Game.find("Click an item below");
        Game.click("Diamond");
        assertEquals("ChestNet: item pinned to Box.", Game.lastChat());
        // The pinned item is listed again with a star after the normal rows, with the merged count
        // 20 + 2 = 22.
        assertEquals(List.of("Diamond x22", "Coal x5", "★ Diamond x22"), Game.rows());

        Game.tick(2);
        ItemEntity marker = markers().get(0);
        assertEquals("x22", marker.getCustomName().getString());
        assertTrue(marker.isCustomNameVisible() && marker.getItem().is(Game.stack("diamond", 1).getItem()));
        // The marker floats above the chest, within 1.5 blocks of its centre at 10.5, 4.5.
        assertTrue(Math.abs(marker.getX() - 10.5) < 1.5 && Math.abs(marker.getZ() - 4.5) < 1.5 && marker.getY() > 64);

        // About 60 blocks away the marker is gone after one tick, and it comes back once the
        // player returns near the chest.
        MC.player.setPos(70, 64, 4);
        Game.tick(1);
        assertEquals(List.of(), markers());
        MC.player.setPos(0.5, 64, 0.5);
        Game.tick(1);
        marker = markers().get(0);

        // Emptying both diamond slots removes the marker on the next tick.
        chest.setItem(1, ItemStack.EMPTY);
        chest.setItem(2, ItemStack.EMPTY);
        Game.closeScreen();
        Game.tick(1);
        assertTrue(marker.isRemoved());
        assertEquals(List.of(), markers());
    }
}
