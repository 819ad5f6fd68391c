/*
 * Checks the wall terminal end to end. A filled map named Terminal in an item frame is
 * right-clicked, and a FrameTerminalScreen must open. Ticking Diamond there must then put colour
 * 105 into that map's pixel bytes. A second frame, holding map id 8, must still show Diamond
 * unticked and zero screen items, so the choice belongs to one frame and not to the player.
 * Unticking Diamond on the first frame must put the map bytes back to exactly what they were
 * before anything was drawn.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrato.minenet.client.ui.FrameTerminalScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

/** J17: a map named terminal in a frame opens the wall terminal; the chosen items are drawn on the map. */
class WallTerminalTest {
    /**
     * Puts a south-facing frame into the level holding a filled map with the given id. The test
     * later fetches that same id through getMapData, so the id links the frame to the pixels it
     * checks.
     */
    private static ItemFrame frame(BlockPos pos, int mapId) {
        ItemFrame frame = new ItemFrame(MC.level, pos, Direction.SOUTH);
        ItemStack map = Game.named(Game.stack("filled_map", 1), "Terminal");
        map.set(DataComponents.MAP_ID, new MapId(mapId));
        frame.setItem(map);
        MC.level.addEntity(frame);
        return frame;
    }

    /**
     * Returns true as soon as any pixel byte equals colour. Each signed byte widens to an int from
     * -128 to 127 before the comparison, so only colours 0 to 127 can ever match; 105 can.
     */
    private static boolean drawsColour(MapItemSavedData map, int colour) {
        for (byte b : map.colors) {
            if (b == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    void toggledItemsAreDrawnOnTheMap() {
        Game.newWorld();
        Game.link(new BlockPos(0, 64, 2), Game.stack("diamond", 12), Game.stack("iron_ingot", 5));
        ItemFrame first = frame(new BlockPos(0, 65, 6), 7);
        ItemFrame second = frame(new BlockPos(4, 65, 6), 8);
        MapItemSavedData map = MC.level.getMapData(new MapId(7));

        MC.gameMode.interact(MC.player, first, InteractionHand.MAIN_HAND);
        Game.tick(20);
        assertInstanceOf(FrameTerminalScreen.class, Game.screen());
        // This copy of the map is taken before any item is chosen. The last assertion expects
        // unticking Diamond to restore these bytes exactly.
        byte[] empty = map.colors.clone();
        assertFalse(drawsColour(map, 105), "no diamond drawn yet");

        Game.click("☐ Diamond");
        Game.find("☑ Diamond");
        Game.find("Containers: 1   Projects: 0   Screen items: 1");
        Game.tick(20);
        assertTrue(map.isDirty() && drawsColour(map, 105), "the diamond card is drawn");
        Game.closeScreen();

        MC.gameMode.interact(MC.player, second, InteractionHand.MAIN_HAND);
        Game.tick(1);
        Game.find("Containers: 1   Projects: 0   Screen items: 0");
        Game.find("☐ Diamond");
        Game.closeScreen();

        MC.gameMode.interact(MC.player, first, InteractionHand.MAIN_HAND);
        Game.tick(1);
        Game.click("☑ Diamond");
        Game.tick(20);
        assertArrayEquals(empty, map.colors);
    }
}
