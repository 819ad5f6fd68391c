package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrato.minenet.client.ui.PhoneScreen;

import java.awt.event.KeyEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J1: the terminal opens from the M key, a book named phone, or a framed phone book. */
class OpenTerminalTest {
    @Test
    void keyBookAndFrameOpenThePhone() {
        Game.newWorld();
        Game.press(KeyEvent.VK_M);
        assertInstanceOf(PhoneScreen.class, Game.screen());
        Game.closeScreen();

        Game.hold(Game.named(Game.stack("book", 1), "notes"));
        MC.gameMode.useItem(MC.player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        assertNull(Game.screen());

        Game.hold(Game.named(Game.stack("writable_book", 1), " ChestNet Phone "));
        MC.gameMode.useItem(MC.player, InteractionHand.MAIN_HAND);
        Game.tick(1);
        assertInstanceOf(PhoneScreen.class, Game.screen());
        Game.closeScreen();

        ItemFrame frame = new ItemFrame(MC.level, new BlockPos(0, 65, 3), Direction.NORTH);
        frame.setItem(Game.named(Game.stack("book", 1), "phone"));
        MC.level.addEntity(frame);
        MC.gameMode.interact(MC.player, frame, InteractionHand.MAIN_HAND);
        Game.tick(1);
        assertInstanceOf(PhoneScreen.class, Game.screen());
    }
}
