/*
 * Builds two linked chests, one grouped as Ores, plus a shulker box in inventory slot 8, then
 * checks the Phone's rows under each sort and search; a second test checks the scroll range.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.Test;

/** J5: the Phone's search box, sort buttons and scrolling, over linked chests and carried shulker boxes. */
class SearchSortTest {
    @Test
    void searchAndSort() {
        Game.newWorld();
        Game.link(new BlockPos(0, 64, 2), Game.stack("iron_ingot", 30), Game.stack("apple", 50), Game.stack("diamond", 2));
        Game.use(new BlockPos(0, 64, 2));
        Game.toggleGroup("Ores");
        Game.closeScreen();
        Game.link(new BlockPos(4, 64, 2), Game.stack("iron_block", 3), Game.stack("cobblestone", 64), Game.stack("bread", 7), Game.stack("piston", 2));
        ItemStack shulker = Game.stack("shulker_box", 1);
        shulker.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(Game.stack("diamond", 5), Game.stack("emerald", 4))));
        // The carried shulker's 5 diamonds and 4 emeralds are added to the listed totals.
        Game.MC.player.getInventory().setItem(8, shulker);

        Game.press(KeyEvent.VK_M);
        assertTrue(Game.find("Mode: Simple").text().contains("Shulkers: 1"));
        // Seven rows are shown at once, so each order leaves off its eighth item: Cobblestone in
        // the default order, Piston under A-Z and Count.
        assertEquals(List.of("Diamond x7", "Emerald x4", "Iron Ingot x30", "Iron Block x3", "Apple x50", "Bread x7", "Piston x2"), Game.rows());
        Game.click("A-Z");
        assertEquals(List.of("Apple x50", "Bread x7", "Cobblestone x64", "Diamond x7", "Emerald x4", "Iron Block x3", "Iron Ingot x30"), Game.rows());
        Game.click("Count");
        // Bread and Diamond tie at 7 and appear in that order.
        assertEquals(List.of("Cobblestone x64", "Apple x50", "Iron Ingot x30", "Bread x7", "Diamond x7", "Emerald x4", "Iron Block x3"), Game.rows());

        Game.type("Search", "iron");
        assertEquals(List.of("Iron Ingot x30", "Iron Block x3", "Piston x2"), Game.rows());
        Game.type("Search", "железо");
        // A Cyrillic search term finds the same rows as the English one.
        assertEquals(List.of("Iron Ingot x30", "Iron Block x3", "Piston x2"), Game.rows());
        Game.type("Search", "ores");
        // A group name matches that chest only, so Diamond shows the 2 in the chest and not the
        // shulker's 5.
        assertEquals(List.of("Apple x50", "Iron Ingot x30", "Diamond x2"), Game.rows());
        Game.type("Search", "zzz");
        Game.find("Nothing found");
        Game.type("Search", "feather");
        // No linked container holds feathers yet.
        Game.find("Nothing found");
        Game.type("Search", "ap");
        assertEquals(List.of("Apple x50"), Game.rows());
        Game.closeScreen();

        Game.link(new BlockPos(8, 64, 2), Game.stack("feather", 9));
        Game.press(KeyEvent.VK_M);
        Game.type("Search", "iron");
        // After a third chest is linked, the iron search still gives the same rows.
        assertEquals(List.of("Iron Ingot x30", "Iron Block x3", "Piston x2"), Game.rows());
    }

    @Test
    void scrollShowsTheRest() {
        Game.newWorld();
        // Ten items with counts 1 to 10, so Count order runs from Bone x10 down to Stone x1.
        String[] ids = {"stone", "dirt", "sand", "gravel", "glass", "oak_log", "torch", "arrow", "string", "bone"};
        ItemStack[] stacks = new ItemStack[ids.length];
        for (int i = 0; i < ids.length; i++) {
            stacks[i] = Game.stack(ids[i], i + 1);
        }
        Game.link(new BlockPos(1, 64, 1), stacks);
        Game.press(KeyEvent.VK_M);
        Game.click("Count");
        List<String> first = Game.rows();
        assertEquals(7, first.size());
        var row = Game.find("Bone");
        // One notch down over the list moves the window to rows 3 to 9, Arrow x8 through Dirt x2.
        Game.screen().mouseScrolled(row.x(), row.y(), 0, -1);
        List<String> scrolled = Game.rows();
        assertNotEquals(first, scrolled);
        assertEquals("Dirt x2", scrolled.get(scrolled.size() - 1));
        assertTrue(Game.texts().contains("3-9 / 10"), Game.texts().toString());
    }
}
