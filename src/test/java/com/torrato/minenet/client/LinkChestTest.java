/*
 * Each test starts a fresh world, places containers at fixed positions and works their screens
 * through the ChestNet panel, reading results from the last chat line, the drawn texts and the
 * Phone opened with M.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.junit.jupiter.api.Test;

/** J3: link, update and unlink a chest from its screen's ChestNet panel. */
class LinkChestTest {
    @Test
    void linkUpdateAndUnlink() {
        Game.newWorld();
        BlockPos pos = new BlockPos(2, 64, 0);
        // Linking counts every item in the barrel, 12 + 40 + 3 = 55, and the two diamond stacks
        // merge into one Diamond x15 entry.
        BaseContainerBlockEntity chest = Game.place(Blocks.BARREL, pos, Game.stack("diamond", 12), Game.stack("iron_ingot", 40), Game.stack("diamond", 3));
        Game.use(pos);
        assertTrue(Game.texts().contains("Container is not linked"), Game.texts().toString());

        Game.click("ChestNet: link");
        assertEquals("ChestNet: container linked. Player refresh enabled. Items: 55", Game.lastChat());
        var texts = Game.texts();
        // The count is drawn right after the item name, so each name's index plus one must be its
        // count.
        assertEquals(texts.indexOf("Diamond") + 1, texts.indexOf("x15"), texts.toString());
        assertEquals(texts.indexOf("Iron Ingot") + 1, texts.indexOf("x40"));

        // Update rescans the barrel and picks up the new stack: 55 + 64 cobblestone = 119.
        chest.setItem(5, Game.stack("cobblestone", 64));
        Game.click("ChestNet: update");
        assertEquals("ChestNet: container linked. Player refresh enabled. Items: 119", Game.lastChat());

        Game.click("ChestNet: unlink");
        assertEquals("ChestNet: container unlinked from the system.", Game.lastChat());
        assertTrue(Game.texts().contains("Container is not linked"));
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        // The Phone is empty after unlinking, so unlink removed the barrel from the database and
        // not just from the panel.
        Game.find("Database is empty");
    }

    @Test
    void doubleChestIsOneEntryFromEitherHalf() {
        Game.newWorld();
        BlockPos left = new BlockPos(0, 64, 5);
        BlockPos right = new BlockPos(1, 64, 5);
        Game.place(Blocks.CHEST, left, Game.stack("gold_ingot", 7));
        Game.place(Blocks.CHEST, right, Game.stack("gold_ingot", 5), Game.stack("bread", 2));
        // Linking from the right half counts both halves, 7 + 5 + 2 = 14, and opening the left
        // half shows it already linked.
        Game.joinChests(left, right);

        Game.use(right);
        Game.click("ChestNet: link");
        assertTrue(Game.lastChat().endsWith("Items: 14"), Game.lastChat());
        Game.closeScreen();

        Game.use(left);
        assertFalse(Game.texts().contains("Container is not linked"));
        Game.find("ChestNet: update");
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        // Both halves count as one container, and the gold from the two halves merges into x12.
        assertTrue(Game.find("Mode: Simple").text().contains("Containers: 1"));
        assertTrue(Game.texts().contains("x12"), Game.texts().toString());
    }

    @Test
    void chestGrowingIntoDoubleKeepsItsGroup() {
        Game.newWorld();
        BlockPos first = new BlockPos(1, 64, 8);
        BlockPos added = new BlockPos(0, 64, 8);
        // The single chest is linked with 10 arrows and put in the Ammo group before a second
        // chest joins it.
        Game.link(first, Game.stack("arrow", 10));
        Game.use(first);
        Game.toggleGroup("Ammo");
        Game.closeScreen();

        Game.place(Blocks.CHEST, added, Game.stack("arrow", 6));
        Game.joinChests(added, first);
        Game.use(first);
        // Relinking the grown double chest keeps the Ammo group and gives one container of 10 + 6
        // = 16 arrows.
        Game.click("ChestNet: link");
        Game.find("Group: Ammo");
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        assertTrue(Game.find("Mode: Simple").text().contains("Containers: 1"));
        assertEquals(java.util.List.of("Arrow x16"), Game.rows());
    }

    @Test
    void shulkerBoxIsRefused() {
        Game.newWorld();
        BlockPos pos = new BlockPos(4, 64, 4);
        Game.place(Blocks.SHULKER_BOX, pos, Game.stack("diamond", 1));
        Game.use(pos);
        Game.click("ChestNet: link");
        // A shulker box is refused with a chat message, and the empty Phone shows that nothing was
        // stored.
        assertTrue(Game.lastChat().startsWith("ChestNet: shulker boxes are not linked"), Game.lastChat());
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        Game.find("Database is empty");
    }
}
