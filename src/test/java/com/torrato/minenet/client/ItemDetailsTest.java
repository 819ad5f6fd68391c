/*
 * Links two chests holding diamonds and bread, then opens Diamond from the Phone. The test checks
 * the total and locations, highlighting all or one chest, clearing, and marking the item as a
 * favourite.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrato.minenet.client.ui.PhoneScreen;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J6: a Phone row opens the item's details: locations, highlights and the favourite mark. */
class ItemDetailsTest {
    /**
     * Ticks once so the highlights are emitted, then collects the positions of the cuboids drawn;
     * other tests use it too.
     */
    static Set<BlockPos> highlighted() {
        Game.tick(1);
        return Gizmos.emitted().stream().map(Gizmos.Cuboid::pos).collect(Collectors.toSet());
    }

    @Test
    void locationsHighlightsAndFavourite() {
        Game.newWorld();
        BlockPos a = new BlockPos(5, 64, -3);
        BlockPos b = new BlockPos(-7, 70, 12);
        for (BlockPos pos : List.of(a, b)) {
            // Diamond counts are x + 10: 15 at a and 3 at b, 18 in all, matching the details line
            // below.
            Game.place(Blocks.CHEST, pos, Game.stack("diamond", pos.getX() + 10), Game.stack("bread", 1));
            Game.use(pos);
            Game.click("ChestNet: link");
            Game.closeScreen();
        }
        Game.press(KeyEvent.VK_M);
        Game.click("Diamond");
        assertTrue(Game.texts().containsAll(List.of("Total: x18   Locations: 2", "x15", "5 64 -3", "x3", "-7 70 12")), Game.texts().toString());

        Game.click("Highlight all");
        assertEquals("ChestNet: highlighted containers: 2", Game.lastChat());
        assertEquals(Set.of(a, b), highlighted());
        // Clicking one location's coordinates narrows the highlight to that chest alone.
        Game.click("-7 70 12");
        assertEquals(Set.of(b), highlighted());
        Game.click("Clear");
        assertEquals(Set.of(), highlighted());

        Game.click("☆ Favorite");
        assertEquals("ChestNet: item added to favorites.", Game.lastChat());
        Game.find("★ Diamond");
        Game.click("Back");
        assertInstanceOf(PhoneScreen.class, Game.screen());
        // The ★ Fav filter leaves only favourites, which are shown with a star before the name.
        Game.click("★ Fav");
        assertEquals(List.of("★ Diamond x18"), Game.rows());
    }
}
