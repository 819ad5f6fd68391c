/*
 * Checks that what is set up in one world is saved for that world and comes back when the player
 * rejoins it. In save Alpha the first test links two chests and gives ORES a group, a colour and a
 * tag. It clicks Diamond in FOOD, creates and binds a Castle project, ticks Iron Ingot on a map
 * terminal and favourites Bread from the M screen. A server session must then see an empty
 * database, and rejoining Alpha must show all of these again. The second test starts from an
 * unparseable world file and expects an empty database. After a link it expects a new file holding
 * the item, with the old text kept in one sibling file.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;

import org.junit.jupiter.api.Test;

/** J20: everything linked in a world is saved for that world and back when the player returns to it. */
class WorldStorageTest {
    private static final BlockPos FOOD = new BlockPos(0, 64, 2);
    private static final BlockPos ORES = new BlockPos(3, 64, 2);

    /**
     * Enters the world as a new player, centred on block 0,64,0, then runs one tick. That tick
     * fires the end-of-tick listeners before the test acts.
     */
    private static void join(String save, String server, ClientLevel level) {
        MC.joinWorld(save, server, level);
        MC.player.setPos(0.5, 64, 0.5);
        Game.tick(1);
    }

    private static void openFrame(ItemFrame frame) {
        MC.gameMode.interact(MC.player, frame, InteractionHand.MAIN_HAND);
        Game.tick(1);
    }

    @Test
    void eachWorldKeepsItsOwnStorage() {
        ClientLevel alpha = new ClientLevel("minecraft:overworld");
        join("Alpha", null, alpha);
        Game.link(FOOD, Game.stack("bread", 3), Game.stack("diamond", 7));
        Game.link(ORES, Game.stack("iron_ingot", 4));
        Game.use(ORES);
        Game.toggleGroup("Mine");
        Game.click("Color");
        // Reads the chat text after the first '#' as hex. parseUnsignedInt accepts values with the
        // top bit set, such as ff2080c0, which parseInt would reject as out of range. The value is
        // then compared with the outline's colour.
        int colour = Integer.parseUnsignedInt(Game.lastChat().substring(Game.lastChat().indexOf('#') + 1), 16);
        Game.type("ChestNet tag", "Deep");
        Game.click("+ tag");
        Game.closeScreen();
        Game.use(FOOD);
        Game.click("Diamond");
        Game.click("Projects");
        Game.type("New project", "Castle");
        Game.click("Create");
        Game.clickInRow("▶ Castle", "Bind");
        Game.click("X+");
        Game.closeScreen();
        ItemFrame frame = new ItemFrame(alpha, new BlockPos(0, 66, 6), Direction.SOUTH);
        ItemStack map = Game.named(Game.stack("filled_map", 1), "terminal");
        map.set(DataComponents.MAP_ID, new MapId(1));
        frame.setItem(map);
        alpha.addEntity(frame);
        openFrame(frame);
        Game.click("☐ Iron Ingot");
        Game.closeScreen();
        Game.press(KeyEvent.VK_M);
        Game.click("Bread");
        Game.click("☆ Favorite");

        MC.disconnect();
        join(null, "play.example.net:25565", new ClientLevel("minecraft:overworld"));
        Game.press(KeyEvent.VK_M);
        Game.find("Database is empty");
        MC.disconnect();

        // Rejoining passes the same alpha level, so the frame entity added earlier is still there
        // for the final terminal check.
        join("Alpha", null, alpha);
        Game.press(KeyEvent.VK_M);
        assertEquals(List.of("Diamond x7", "Iron Ingot x4", "★ Bread x3"), Game.rows());
        assertTrue(Game.find("Mode: Simple").text().contains("Items: 3   Containers: 2"));
        Game.closeScreen();
        Game.use(ORES);
        Game.find("Group: Mine");
        Game.find("Tags: deep");
        assertTrue(Game.drawn().stream().anyMatch(d -> d.kind().equals("outline") && d.color() == colour));
        Game.closeScreen();
        Game.use(FOOD);
        assertEquals("★ Diamond x7", Game.rows().get(2));
        Game.find("Project: Castle");
        Game.click("Projects");
        Game.find("Selected: Castle");
        Game.find("Layout: CENTER  Rot: 0  Offset: 2.0,1.0,1.0");
        Game.find("✓ Castle");
        Game.closeScreen();
        openFrame(frame);
        Game.find("☑ Iron Ingot");
    }

    @Test
    void unreadableWorldFileStartsEmpty() throws Exception {
        // The world file that joining save Broken will read, under the game directory.
        Path file = Game.gameDir().resolve("config/chestnet-phone/worlds/world-Broken.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ not json");
        join("Broken", null, new ClientLevel("minecraft:overworld"));
        Game.press(KeyEvent.VK_M);
        Game.find("Database is empty");
        Game.closeScreen();
        Game.link(FOOD, Game.stack("apple", 2));
        assertTrue(Files.readString(file).contains("minecraft:apple"));
        List<Path> kept;
        // Files.list holds the directory open until it is closed, hence the try-with-resources.
        // The filter counts siblings named world-Broken.json followed by a dot and any suffix.
        try (Stream<Path> files = Files.list(file.getParent())) {
            kept = files.filter(p -> p.getFileName().toString().startsWith("world-Broken.json.")).toList();
        }
        assertEquals(1, kept.size(), "the unreadable file is kept beside the new one");
        assertEquals("{ not json", Files.readString(kept.get(0)));
    }
}
