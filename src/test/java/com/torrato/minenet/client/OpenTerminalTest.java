/*
 * Tries the Phone's three openers and then the cases where they must not open it, checking the
 * open screen after each step; the second test changes the shared config, which the after-each
 * hook puts back.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrato.minenet.client.core.MineNetConfig;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.ui.MineNetConfigScreen;
import com.torrato.minenet.client.ui.PhoneScreen;

import java.awt.event.KeyEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J1: the terminal opens from the M key, a book named phone, or a framed phone book. */
class OpenTerminalTest {
    /**
     * The config is reached through MineNetServices.get() and not through the world, so this reset
     * undoes the Classic mode and mod-off state that the second test leaves behind.
     */
    @AfterEach
    void backToSimpleModeWithTheModOn() {
        MineNetServices.get().config().setEnabled(true);
        MineNetServices.get().config().setImmersionMode(MineNetConfig.ImmersionMode.SIMPLE);
    }

    @Test
    void keyBookAndFrameOpenThePhone() {
        Game.newWorld();
        Game.press(KeyEvent.VK_M);
        assertInstanceOf(PhoneScreen.class, Game.screen());
        Game.closeScreen();

        Game.hold(Game.named(Game.stack("book", 1), "notes"));
        // A book with some other name opens nothing.
        Game.useHeldItem();
        assertNull(Game.screen());

        // A writable book named " ChestNet Phone ", with its padding and mixed case, still opens
        // the Phone.
        Game.hold(Game.named(Game.stack("writable_book", 1), " ChestNet Phone "));
        Game.useHeldItem();
        assertInstanceOf(PhoneScreen.class, Game.screen());
        Game.closeScreen();

        ItemFrame frame = new ItemFrame(MC.level, new BlockPos(0, 65, 3), Direction.NORTH);
        frame.setItem(Game.named(Game.stack("book", 1), "phone"));
        MC.level.addEntity(frame);
        // Interacting with a frame that holds a book named phone opens the Phone one tick later.
        MC.gameMode.interact(MC.player, frame, InteractionHand.MAIN_HAND);
        Game.tick(1);
        assertInstanceOf(PhoneScreen.class, Game.screen());
    }

    @Test
    void classicModeOrModOffOpensSettingsInstead() {
        Game.newWorld();
        // Paper named phone opens nothing, so the name alone is not enough.
        Game.hold(Game.named(Game.stack("paper", 1), "phone"));
        Game.useHeldItem();
        assertNull(Game.screen());

        Game.press(KeyEvent.VK_M);
        Game.click("Config");
        // This click switches Immersion from Simple to Classic, after which M opens the settings
        // instead of the Phone.
        Game.click("Immersion: Simple");
        Game.click("Done");
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        assertInstanceOf(MineNetConfigScreen.class, Game.screen());
        // Turning the mod off also makes M open the settings, stops the phone book from working
        // and removes the link button from chest screens.
        Game.click("Mod: ON");
        Game.closeScreen();

        Game.press(KeyEvent.VK_M);
        assertInstanceOf(MineNetConfigScreen.class, Game.screen());
        Game.closeScreen();
        Game.hold(Game.named(Game.stack("book", 1), "phone"));
        Game.useHeldItem();
        assertNull(Game.screen());
        BlockPos chest = new BlockPos(0, 64, 4);
        Game.place(Blocks.CHEST, chest, Game.stack("stone", 1));
        Game.use(chest);
        assertFalse(Game.texts().contains("ChestNet: link"));
    }
}
