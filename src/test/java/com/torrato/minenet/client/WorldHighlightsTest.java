/*
 * Checks that highlights follow the player's dimension and that a sneak-click hides one. The test
 * links two overworld chests, left (joined with right into a double chest) and single, plus one
 * chest in a nether level. With the player in the nether, Highlight all for Glass must yield only
 * the nether chest, as an always-on-top cuboid. Back in the overworld the set must hold both
 * halves of the double chest, even though only left was linked. A sneak-click on right must remove
 * both halves, post a chat line and open no screen.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J8: highlights are cuboid gizmos in the player's dimension; sneak-clicking one hides it. */
class WorldHighlightsTest {
    @Test
    void gizmosPerDimensionAndSneakClickHides() {
        Game.newWorld();
        ClientLevel overworld = MC.level;
        BlockPos left = new BlockPos(0, 64, 0);
        BlockPos right = new BlockPos(1, 64, 0);
        BlockPos single = new BlockPos(5, 64, 0);
        Game.place(Blocks.CHEST, left, Game.stack("glass", 3));
        Game.place(Blocks.CHEST, right);
        Game.joinChests(left, right);
        Game.place(Blocks.CHEST, single, Game.stack("glass", 8));
        for (BlockPos pos : new BlockPos[]{left, single}) {
            Game.use(pos);
            Game.click("ChestNet: link");
            Game.closeScreen();
        }
        ClientLevel nether = new ClientLevel("minecraft:the_nether");
        MC.level = nether;
        BlockPos netherChest = new BlockPos(1, 40, 1);
        Game.place(Blocks.CHEST, netherChest, Game.stack("glass", 1));
        Game.use(netherChest);
        Game.click("ChestNet: link");
        Game.closeScreen();

        Game.press(KeyEvent.VK_M);
        Game.click("Glass");
        Game.click("Highlight all");
        assertEquals(Set.of(netherChest), ItemDetailsTest.highlighted());
        Gizmos.Cuboid cuboid = Gizmos.emitted().get(0);
        assertTrue(cuboid.properties().alwaysOnTop());
        // fill() is an ARGB int. The unsigned shift by 24 keeps only the alpha byte, so 0x33 (51
        // of 255) means about one fifth opaque.
        assertEquals(0x33, cuboid.style().fill() >>> 24);
        Game.closeScreen();
        MC.level = overworld;
        assertEquals(Set.of(left, right, single), ItemDetailsTest.highlighted());

        Game.use(single);
        var glass = Game.drawn().stream().filter(d -> d.stack() != null).findFirst().orElseThrow();
        // Opening single must draw an 18-pixel-wide outline at the same position as its glass
        // slot.
        assertTrue(Game.drawn().stream().anyMatch(d -> d.kind().equals("outline") && d.x() == glass.x() && d.y() == glass.y() && d.width() == 18));
        Game.closeScreen();

        MC.player.setShiftKeyDown(true);
        Game.use(right);
        assertEquals("ChestNet: this chest highlight is hidden.", Game.lastChat());
        assertNull(Game.screen());
        assertEquals(Set.of(single), ItemDetailsTest.highlighted());
        Game.use(left);
        Game.find("ChestNet: update");
    }
}
