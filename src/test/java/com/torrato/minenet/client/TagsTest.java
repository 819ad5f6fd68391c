/*
 * Links a second chest holding flint, then links, unlinks and relinks a barrel on one screen
 * before adding tags, searching for them in the Phone and clearing them twice.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J10: tags typed on the chest panel, right after linking it on the same screen, are stored lower-case and found by the Phone's search. */
class TagsTest {
    /**
     * Types the tag into the panel's tag box and clicks its add button.
     */
    private static void addTag(String tag) {
        Game.type("ChestNet tag", tag);
        Game.click("+ tag");
    }

    @Test
    void tagsAreAddedSearchedAndCleared() {
        Game.newWorld();
        BlockPos pos = new BlockPos(1, 64, 1);
        Game.link(new BlockPos(4, 64, 1), Game.stack("flint", 2));
        Game.place(Blocks.BARREL, pos, Game.stack("string", 12), Game.stack("leather", 3));
        Game.use(pos);
        Game.click("ChestNet: link");
        Game.click("ChestNet: unlink");
        Game.click("ChestNet: link");
        addTag("Spider Loot");
        assertEquals("ChestNet: tag added — Spider Loot", Game.lastChat());
        // Blank text is refused, and so is the upper-case form of a tag already stored.
        addTag("  ");
        assertEquals("ChestNet: tag is empty or already exists.", Game.lastChat());
        addTag("SPIDER LOOT");
        assertEquals("ChestNet: tag is empty or already exists.", Game.lastChat());
        addTag("Mob drops");
        // The summary shows the first tag in lower case and cuts off the rest.
        Game.find("Tags: spider loot...");
        Game.closeScreen();

        Game.press(KeyEvent.VK_M);
        Game.type("Search", "loot");
        // The search matches the tag, so only the barrel's items come back and not the flint.
        assertEquals(List.of("String x12", "Leather x3"), Game.rows());
        Game.closeScreen();

        Game.use(pos);
        Game.click("Clear");
        assertEquals("ChestNet: tags cleared.", Game.lastChat());
        Game.click("Clear");
        // Clearing a second time finds no tags and says so.
        assertEquals("ChestNet: the container has no tags.", Game.lastChat());
        Game.find("Tags: -");
    }
}
