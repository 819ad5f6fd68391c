/*
 * Links four chests, three in their own groups and one in none. It then drives the Phone's group
 * filter: several groups at once, No group, deleting a group and showing the chests of the chosen
 * group.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.torrato.minenet.client.ui.GroupFilterScreen;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** J11: the Phone's group filter: choose groups, All, No group, Delete, Show group. */
class GroupFilterTest {
    /**
     * Links a chest with four of one item; unless the group is null, reopens it to toggle it into
     * that group.
     */
    private static void linkInGroup(BlockPos pos, String group, String item) {
        Game.link(pos, Game.stack(item, 4));
        if (group != null) {
            Game.use(pos);
            Game.toggleGroup(group);
            Game.closeScreen();
        }
    }

    @Test
    void filterDeleteAndShow() {
        Game.newWorld();
        BlockPos ores = new BlockPos(0, 64, 0);
        linkInGroup(ores, "Ores", "iron_ingot");
        linkInGroup(new BlockPos(2, 64, 0), "Food", "bread");
        linkInGroup(new BlockPos(4, 64, 0), "Wood", "oak_log");
        linkInGroup(new BlockPos(6, 64, 0), null, "stone");

        Game.press(KeyEvent.VK_M);
        Game.click("Group: All");
        assertInstanceOf(GroupFilterScreen.class, Game.screen());
        // Each row is a group name, indented two spaces, with its chest count; No group sorts
        // among the names alphabetically.
        assertEquals(List.of("  Food x1", "  No group x1", "  Ores x1", "  Wood x1"), Game.rows());
        Game.click("  Ores");
        Game.click("  Wood");
        Game.click("Apply");
        // Selecting Ores and Wood together lists the items of both chests.
        assertEquals(List.of("Iron Ingot x4", "Oak Log x4"), Game.rows());
        Game.find("Group: Ores...");

        Game.click("Group:");
        Game.click("No group");
        assertEquals(List.of("Stone x4"), Game.rows());

        Game.click("Group:");
        Game.click("  Food");
        Game.click("Delete");
        // Deleting Food moves its chest to No group, which now counts 2.
        assertEquals(List.of("  No group x2", "  Ores x1", "  Wood x1"), Game.rows());
        Game.click("  Ores");
        Game.click("Apply");
        Game.click("Show group");
        // With Ores as the only group chosen, Show group highlights just that chest.
        assertEquals(Set.of(ores), ItemDetailsTest.highlighted());
        Game.click("Group:");
        Game.click("All");
        // All lists the four items again, including the bread from the chest that lost its group.
        assertEquals(4, Game.rows().size());
    }
}
