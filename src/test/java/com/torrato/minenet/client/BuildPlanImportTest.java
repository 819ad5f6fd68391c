/*
 * Writes build-plan files as gzipped NBT in three formats, plus one with no blocks. Each is
 * imported through the To-do screen, checking the project name and resource counts. Eight more
 * files then check paging of the import list, and that a click below the last shown entry imports
 * nothing.
 */
package com.torrato.minenet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/** J16: To-do's Import lists the build plans in the game directory and turns one into a project. */
class BuildPlanImportTest {
    /** Writes a gzipped NBT file: maps are compounds, lists hold compounds, and numbers keep their Java type. */
    private static void nbt(Path file, Map<String, Object> root) throws IOException {
        Files.createDirectories(file.getParent());
        // Root tag: type byte 10 (compound) with an empty name, then its payload.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeByte(10);
            out.writeUTF("");
            payload(out, root);
        }
    }

    /**
     * NBT tag ids: compound 10, list 9, string 8, int 3, long array 12. Anything else gets 7 (byte
     * array), which payload then casts to byte[].
     */
    private static int type(Object value) {
        return value instanceof Map ? 10 : value instanceof List ? 9 : value instanceof String ? 8 : value instanceof Integer ? 3
                : value instanceof long[] ? 12 : 7;
    }

    private static void payload(DataOutputStream out, Object value) throws IOException {
        // Each compound entry is a type byte, a UTF name and a payload, closed by a 0 end byte.
        // Map.of's unspecified order is harmless because compound entries are read by name.
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.writeByte(type(e.getValue()));
                out.writeUTF((String) e.getKey());
                payload(out, e.getValue());
            }
            out.writeByte(0);
        } else if (value instanceof List<?> list) {
            // The element type is fixed at compound, so only lists of maps produce a valid file.
            out.writeByte(10);
            out.writeInt(list.size());
            for (Object element : list) {
                payload(out, element);
            }
        } else if (value instanceof String text) {
            out.writeUTF(text);
        } else if (value instanceof Integer number) {
            out.writeInt(number);
        } else if (value instanceof long[] longs) {
            // Arrays are an int length followed by the elements, big-endian as DataOutputStream
            // writes them.
            out.writeInt(longs.length);
            for (long l : longs) {
                out.writeLong(l);
            }
        } else {
            byte[] bytes = (byte[]) value;
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /**
     * Import opens the file list on the To-do screen and the file name chooses the file.
     */
    private static void importPlan(String file) {
        Game.click("Import");
        Game.click(file);
    }

    @Test
    void eachFormatBecomesAProject() throws IOException {
        Path dir = Game.gameDir().resolve("schematics");
        // 2x1x2 region, palette air/stone/oak_planks, 2-bit states 1,1,2,0 packed in one long.
        nbt(dir.resolve("house.litematic"), Map.of("Regions", Map.of("Main", Map.of(
                "BlockStatePalette", List.of(Map.of("Name", "minecraft:air"), Map.of("Name", "minecraft:stone"), Map.of("Name", "minecraft:oak_planks")),
                "BlockStates", new long[]{1 | 1 << 2 | 2 << 4},
                "Size", Map.of("x", 2, "y", 1, "z", 2)))));
        // Palette values index BlockData, so 1,1,1,2,0 counts three glass and one bricks with air
        // skipped, as asserted below.
        nbt(dir.resolve("tower.schem"), Map.of("Palette", Map.of("minecraft:air", 0, "minecraft:glass", 1, "minecraft:bricks", 2),
                "BlockData", new byte[]{1, 1, 1, 2, 0}, "Width", 5, "Height", 1, "Length", 1));
        // Placed under old/ rather than schematics/, yet the list below includes it.
        nbt(Game.gameDir().resolve("old/wall.schematic"), Map.of("Blocks", new byte[]{4, 4, 20, 0, 57, 50}, "Data", new byte[6]));
        // Holds no block data at all, so importing it gives the "no readable blocks" message.
        nbt(dir.resolve("empty.schem"), Map.of("Width", 1));

        Game.newWorld();
        Game.press(KeyEvent.VK_M);
        Game.click("To-do");
        Game.click("Import");
        // Keeps only texts shaped like name.ext; the files are expected in alphabetical order.
        assertEquals(List.of("empty.schem", "house.litematic", "tower.schem", "wall.schematic"),
                Game.texts().stream().filter(t -> t.matches("\\w+\\.\\w+")).toList());
        Game.click("house.litematic");
        // 1 | 1 << 2 | 2 << 4 is 37. Reading two bits per block gives 1,1,2,0, which is stone 2,
        // oak planks 1 and air skipped: the two resources named here.
        assertEquals("ChestNet: imported 2 resources from house.litematic", Game.lastChat());
        assertEquals("house", Game.box("Project name").getValue());
        assertTrue(Game.texts().containsAll(List.of("Stone", "0/2", "Oak Planks", "0/1")), Game.texts().toString());

        importPlan("tower.schem");
        assertEquals("tower", Game.box("Project name").getValue());
        assertTrue(Game.texts().containsAll(List.of("Glass", "0/3", "Bricks", "0/1")), Game.texts().toString());
        importPlan("wall.schematic");
        assertTrue(Game.texts().containsAll(List.of("Cobblestone", "0/2", "Glass", "0/1", "Diamond Block", "0/1")), Game.texts().toString());
        assertFalse(Game.texts().contains("Stone"), "a block id with no mapping is not counted as stone");
        importPlan("empty.schem");
        assertTrue(Game.lastChat().startsWith("ChestNet: no readable blocks — empty.schem"), Game.lastChat());
        // The failed import leaves the previous project, still named "wall", in place.
        assertEquals("wall", Game.box("Project name").getValue());

        // Eight more files make twelve in all, one more than the list shows at once.
        for (int i = 0; i < 8; i++) {
            nbt(dir.resolve("zz" + i + ".schem"), Map.of("Width", 1));
        }
        Game.click("Import");
        String chat = Game.lastChat();
        var lastShown = Game.find("zz6.schem");
        // zz6.schem is the eleventh name in order (empty, house, tower, wall, zz0 to zz6), so it
        // is the last entry drawn; 22 pixels below it lies past the list.
        Game.clickAt(lastShown.x(), lastShown.y() + 22);
        assertEquals(chat, Game.lastChat(), "the strip below the last shown file imports nothing");
        Game.find("1-11 / 12");
    }
}
