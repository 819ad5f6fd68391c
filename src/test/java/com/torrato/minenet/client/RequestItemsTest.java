/*
 * Fills a linked chest with diamonds, pins Diamond from its panel and clicks the request buttons,
 * counting the diamonds across every inventory slot after each move.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J13: the request buttons move the pinned item from the open chest into the player's inventory. */
class RequestItemsTest {
    /**
     * Sums the diamond stacks in all inventory slots, so it does not matter where the moved items
     * land.
     */
    private static int diamondsCarried() {
        int count = 0;
        for (int i = 0; i < MC.player.getInventory().getContainerSize(); i++) {
            ItemStack stack = MC.player.getInventory().getItem(i);
            count += stack.is(Game.stack("diamond", 1).getItem()) ? stack.getCount() : 0;
        }
        return count;
    }

    @Test
    void requestsMoveTheAskedAmount() {
        Game.newWorld();
        BlockPos pos = new BlockPos(0, 64, 0);
        // Five diamond stacks hold 5 × 64 = 320, with coal placed between them.
        Game.link(pos, Game.stack("diamond", 64), Game.stack("diamond", 64), Game.stack("diamond", 64), Game.stack("coal", 64),
                Game.stack("diamond", 64), Game.stack("diamond", 64));
        Game.use(pos);
        Game.click("Diamond");

        Game.click("32");
        assertEquals("ChestNet: request 32. Moved: 32.", Game.lastChat());
        assertEquals(32, diamondsCarried());
        Game.click("64");
        assertEquals(96, diamondsCarried());
        Game.type("ChestNet request amount", "5");
        Game.click("Request");
        assertEquals("ChestNet: request 5. Moved: 5.", Game.lastChat());
        assertEquals(101, diamondsCarried());
        // An empty amount falls back to 64, so the player carries 101 + 64 = 165.
        Game.type("ChestNet request amount", "");
        Game.click("Request");
        assertEquals("ChestNet: request 64. Moved: 64.", Game.lastChat());
        Game.click("all");
        // All moves what is left, 320 − 165 = 155, and the player ends with all 320.
        assertEquals("ChestNet: request all. Moved: 155.", Game.lastChat());
        assertEquals(320, diamondsCarried());
        // With no diamonds left in the chest, a second All fails with the same message a full
        // inventory gives.
        Game.click("all");
        assertEquals("ChestNet: item was not moved. Check inventory space and the selected item.", Game.lastChat());
    }

    @Test
    void fullInventoryMovesNothing() {
        Game.newWorld();
        BlockPos pos = new BlockPos(0, 64, 0);
        Game.link(pos, Game.stack("diamond", 64));
        // Every slot holds a full stack of dirt, leaving no room for diamonds.
        for (int i = 0; i < MC.player.getInventory().getContainerSize(); i++) {
            MC.player.getInventory().setItem(i, Game.stack("dirt", 64));
        }
        Game.use(pos);
        Game.click("Diamond");
        Game.click("32");
        assertEquals("ChestNet: item was not moved. Check inventory space and the selected item.", Game.lastChat());
        assertEquals(0, diamondsCarried());
        // The chest still shows all 64 diamonds.
        Game.find("x64");
    }
}
