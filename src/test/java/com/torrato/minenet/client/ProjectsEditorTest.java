/*
 * Works in the Phone's To-do editor over one linked chest holding 64 + 35 = 99 cobblestone and 6
 * diamonds, checking the progress line after each add or remove.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** J14: the projects editor: title, Save, New, Next, adding and removing items, progress, source highlights. */
class ProjectsEditorTest {
    @Test
    void editProjectItemsAndProgress() {
        Game.newWorld();
        BlockPos pos = new BlockPos(2, 64, 2);
        Game.link(pos, Game.stack("cobblestone", 64), Game.stack("cobblestone", 35), Game.stack("diamond", 6));
        Game.press(KeyEvent.VK_M);
        Game.click("To-do");
        Game.type("Project name", "Castle");
        Game.click("Save");
        assertEquals("Castle", Game.box("Project name").getValue());

        Game.type("Search to add", "cobble");
        Game.type("Amount", "100");
        Game.type("Search added", "o");
        Game.click("Cobblestone");
        // The search and amount fields keep their text after the add, and 99 of 100 cobblestone
        // reads 99%.
        assertTrue(Game.texts().containsAll(java.util.List.of("cobble", "100", "o", "99/100", "99%   99 / 100")), Game.texts().toString());
        assertFalse(Game.drawn().stream().anyMatch(d -> d.color() == 0xFF40D060), "99 of 100 is not done");

        Game.type("Search to add", "diamond");
        Game.type("Amount", "12");
        Game.type("Search added", "");
        Game.click("Diamond");
        // Adding 12 diamonds gives (99 + 6) / (100 + 12) = 105 / 112, shown as 94%; a Shift-click
        // on the added row removes it again.
        Game.find("94%   105 / 112");
        Game.keyDown(KeyEvent.VK_SHIFT);
        Game.clickLast("Diamond");
        Game.keyUp(KeyEvent.VK_SHIFT);
        Game.find("99%   99 / 100");

        Game.type("Search to add", "cobble");
        Game.type("Amount", "lots");
        // An amount that is not a number adds 64 to the cobblestone target, and 99 / 164 gives
        // 60%.
        Game.click("Cobblestone");
        Game.find("60%   99 / 164");

        // Clicking the added row highlights the chests that hold the item, here only the linked
        // one.
        Game.clickLast("Cobblestone");
        assertEquals("ChestNet: highlighted resource sources — 1", Game.lastChat());
        assertEquals(Set.of(pos), ItemDetailsTest.highlighted());

        Game.type("Project name", "Farm");
        // New starts an empty project under the typed name, with 0 / 0 shown as 0%; Next goes back
        // to Castle.
        Game.click("New");
        assertEquals("Farm", Game.box("Project name").getValue());
        Game.find("0%   0 / 0");
        Game.click("Next");
        assertEquals("Castle", Game.box("Project name").getValue());
    }
}
