/*
 * Links two chests and a barrel holding copper and sticks. It then opens the stick-only chest with
 * copper in hand and presses F8 with the mouse over a copper slot.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J7: F8 over a slot in a container screen highlights every stored chest holding that item. */
class HoverSearchTest {
    @Test
    void hoveredItemIsSearched() {
        Game.newWorld();
        BlockPos a = new BlockPos(2, 64, 0);
        BlockPos b = new BlockPos(6, 64, 0);
        BlockPos c = new BlockPos(9, 64, 0);
        Game.place(Blocks.CHEST, a, Game.stack("copper_ingot", 4));
        Game.place(Blocks.BARREL, b, Game.stack("copper_ingot", 9), Game.stack("stick", 2));
        Game.place(Blocks.CHEST, c, Game.stack("stick", 3));
        for (BlockPos pos : new BlockPos[]{a, b, c}) {
            Game.use(pos);
            Game.click("ChestNet: link");
            Game.closeScreen();
        }
        // Chest c holds only sticks, so the copper drawn on its screen is this held stack in the
        // player's inventory.
        Game.hold(Game.stack("copper_ingot", 1));
        Game.use(c);
        var slot = Game.drawn().stream().filter(d -> d.stack() != null && d.stack().is(Game.stack("copper_ingot", 1).getItem())).findFirst().orElseThrow();
        Game.hover(slot.x() + 4, slot.y() + 4);
        Game.press(KeyEvent.VK_F8);
        // The count is 2 because only a and b hold copper.
        assertEquals("ChestNet: highlighted chests with minecraft:copper_ingot — 2", Game.lastChat());
        assertEquals(Set.of(a, b), ItemDetailsTest.highlighted());
    }
}
