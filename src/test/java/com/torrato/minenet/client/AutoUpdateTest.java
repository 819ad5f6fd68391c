/*
 * Links a chest holding diamonds and coal. It then checks that the saved world file follows a
 * change made through the open chest screen, and that the Phone list follows a change picked up
 * when the screen closes.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.junit.jupiter.api.Test;

/** J4: a linked chest's stored contents follow it while it is open and when its screen closes. */
class AutoUpdateTest {
    @Test
    void storedSnapshotFollowsTheOpenChest() throws Exception {
        Game.newWorld();
        BlockPos pos = new BlockPos(3, 64, 1);
        BaseContainerBlockEntity chest = Game.place(Blocks.CHEST, pos, Game.stack("diamond", 20), Game.stack("coal", 9));
        Game.use(pos);
        Game.click("ChestNet: link");

        // Shift-clicks slot 0, which holds the 20 diamonds, out of the chest, so the saved JSON
        // should keep coal and lose diamond.
        MC.gameMode.handleInventoryMouseClick(MC.player.containerMenu.containerId, 0, 0, ClickType.QUICK_MOVE, MC.player);
        // Ten ticks run before the saved file is read.
        Game.tick(10);
        // Reads a file from the folder WorldStoragePersistence writes world files to.
        try (var files = Files.list(Game.gameDir().resolve("config/chestnet-phone/worlds"))) {
            Path saved = files.findFirst().orElseThrow();
            String json = Files.readString(saved);
            assertTrue(json.contains("\"minecraft:coal\"") && !json.contains("\"minecraft:diamond\""), json);
        }

        // Set on the block entity without any click, so it reaches the index only through the
        // screen closing; pressing M then opens the Phone.
        chest.setItem(4, Game.stack("bread", 6));
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        assertEquals(java.util.List.of("Coal x9", "Bread x6"), Game.rows());
    }
}
