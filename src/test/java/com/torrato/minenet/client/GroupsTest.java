/*
 * Links one chest into Ores, then links a second and works on its screen right after linking. The
 * checks cover adding, toggling, the group menu, colour stepping and Show.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J9: the chest panel's groups, right after linking it on the same screen: add and toggle, the group menu, colour and Show. */
class GroupsTest {
    @Test
    void groupsToggleColourAndShow() {
        Game.newWorld();
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(3, 64, 0);
        Game.link(b, Game.stack("coal", 5));
        Game.use(b);
        Game.toggleGroup("Ores");
        Game.closeScreen();

        Game.place(Blocks.CHEST, a, Game.stack("iron_ingot", 5));
        Game.use(a);
        Game.click("ChestNet: link");
        Game.toggleGroup("Ores");
        Game.toggleGroup("Farm");
        assertEquals("ChestNet: chest groups — Ores, Farm", Game.lastChat());
        Game.find("Group: Ores, Farm");
        // Lowercase "ores" toggles Ores off, so group names match regardless of case.
        Game.toggleGroup("ores");
        Game.toggleGroup("Farm");
        assertEquals("ChestNet: chest groups — No group", Game.lastChat());

        // The group menu offers known groups as "+ name"; Ores is still known because chest b is
        // in it.
        Game.click("Groups...");
        Game.find("Chest groups");
        Game.click("+ Ores");
        assertEquals("ChestNet: chest groups — Ores", Game.lastChat());
        Game.click("Close groups");

        // Each Color press gives Ores a different colour, as the two chat lines show.
        Game.click("Color");
        assertEquals("ChestNet: group color Ores updated #AA6EE7FF", Game.lastChat());
        Game.click("Color");
        assertEquals("ChestNet: group color Ores updated #AA80FF80", Game.lastChat());

        Game.click("Show");
        assertEquals("ChestNet: highlighted groups — Ores", Game.lastChat());
        // Show highlights both Ores chests: b, linked earlier, and a, open now.
        assertEquals(Set.of(a, b), ItemDetailsTest.highlighted());
    }
}
