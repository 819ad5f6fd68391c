/*
 * Builds a project from a linked chest's panel and binds the chest to it, then moves and resets
 * its layout and checks progress, world markers and Phone search before unbinding and deleting it.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** J15: binding a chest to a project from its panel; progress in the panel and missing items in the world. */
class ProjectBindingTest {
    private static List<String> markerNames() {
        // The names are sorted so the check does not depend on entity order.
        return PinnedItemTest.markers().stream().map(Entity::getCustomName).map(n -> n.getString()).sorted().toList();
    }

    @Test
    void bindShowsProgressAndMissingItems() {
        Game.newWorld();
        BlockPos pos = new BlockPos(3, 64, 3);
        Game.link(pos, Game.stack("cobblestone", 20), Game.stack("stick", 4));
        Game.use(pos);
        Game.click("Projects");
        Game.type("New project", "Bridge");
        Game.click("Create");
        assertEquals("ChestNet: created to-do — Bridge", Game.lastChat());
        Game.click("Editor");
        Game.type("Search to add", "cobblestone");
        Game.type("Amount", "20");
        Game.click("Cobblestone");
        // Oak planks are added while the amount still reads 20, so the project needs 20 + 20 = 40
        // items.
        Game.type("Search to add", "oak_planks");
        Game.click("Oak Planks");
        Game.click("Back");

        Game.clickInRow("▶ Bridge", "Bind");
        assertEquals("ChestNet: chest bound to project — Bridge", Game.lastChat());
        Game.find("✓ Bridge");
        // Each button changes one setting: X offset 1.0 to 2.0, Y 1.0 to 0.0, rotation 0 to 1 and
        // layout CENTER to LEFT, as the Reset values below confirm.
        Game.click("X+");
        Game.click("Y-");
        Game.click("Rot");
        Game.click("Layout");
        Game.find("Layout: LEFT  Rot: 1  Offset: 2.0,0.0,1.0");
        Game.click("Back");
        Game.click("Color");
        assertTrue(Game.lastChat().startsWith("ChestNet: group color Project: Bridge updated"), Game.lastChat());
        Game.find("Project: Bridge");
        // Only the 20 cobblestone is on hand, so 20 of 40 gives 50%.
        Game.find("Progress: 50% 20/40");

        Game.tick(1);
        // One marker shows the project and its percent, and the other shows the 20 oak planks
        // still missing.
        assertEquals(List.of("Bridge 50%", "x20"), markerNames());
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        Game.type("Search", "bridge");
        // Searching for the project name lists the bound chest's items.
        assertEquals(List.of("Stick x4", "Cobblestone x20"), Game.rows());
        Game.closeScreen();

        Game.use(pos);
        Game.click("Projects");
        Game.click("Reset");
        Game.find("Layout: CENTER  Rot: 0  Offset: 1.0,1.0,1.0");
        Game.click("Unbind");
        assertEquals("ChestNet: chest unbound from project.", Game.lastChat());
        Game.tick(1);
        // Unbinding clears both world markers.
        assertEquals(List.of(), markerNames());
        Game.clickInRow("▶ Bridge", "Del");
        assertEquals("ChestNet: project deleted — Bridge", Game.lastChat());
        assertTrue(Game.texts().stream().noneMatch(t -> t.contains("Bridge")));
    }

    @Test
    void aClickBelowTheLastShownProjectSelectsNothing() {
        Game.newWorld();
        BlockPos pos = new BlockPos(3, 64, 3);
        Game.link(pos, Game.stack("stick", 1));
        Game.use(pos);
        Game.click("Projects");
        // Of the nine projects created, P7 is taken as the last row drawn.
        for (int i = 1; i <= 9; i++) {
            Game.type("New project", "P" + i);
            Game.click("Create");
        }
        Game.click("  P1");
        Game.find("Selected: P1");
        var lastShown = Game.find("  P7");
        // A click 22 pixels below the P7 row must not select anything, so P1 stays selected.
        Game.clickAt(lastShown.x(), lastShown.y() + 22);
        Game.find("Selected: P1");
    }
}
