/*
 * Renders a storage-terminal picture onto map items held in item frames near the player, writing
 * the pixels into each map's client-side saved data. Every tenth call to tick, each surface from
 * WorldFrameTerminalMarkers within 96 blocks has its frames placed on a grid of at most 3x3. One
 * canvas of 128-pixel tiles is drawn with panels of top-item cards, and each frame's renamed map
 * receives its cropped tile. When a map id occurs twice within a surface or across surfaces, that
 * surface's maps get a warning image instead. Map data, ids, color arrays and dirty flags are
 * reached by reflection, trying several method and field shapes and giving up quietly when none
 * fits.
 */
package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;
import com.torrato.minenet.client.scan.ItemFramePhoneController;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class MapFrameTerminalMapUpdater {
    /**
     * Width and height in pixels of one map, so one map's color array needs 128 * 128 = 16384
     * bytes; all size checks and crops below use this.
     */
    private static final int MAP_SIZE = 128;
    /**
     * Call counter for throttling; only calls where it is a multiple of 10 do work. After wrapping
     * past Integer.MAX_VALUE the remainder turns negative, but a zero remainder still comes every
     * tenth call.
     */
    private int tick;
    /**
     * Level object seen on the previous call, compared by identity so that joining another world
     * or dimension clears lastWritten.
     */
    private Object lastLevel;
    /**
     * Keys from ItemFramePhoneController.frameKey for frames whose map received a terminal tile;
     * emptied on level change, on disable and by clearAll.
     */
    private final Set<String> lastWritten = new HashSet<>();

    // Minecraft map palette color indexes.
    private static final byte C_BG = 119;
    private static final byte C_HEADER = 27;
    private static final byte C_PANEL = 116;
    /**
     * Negative values are palette indexes above 127 held in a signed byte; for example -104 is
     * unsigned 152.
     */
    private static final byte C_BORDER = -104;
    private static final byte C_SLOT = 114;
    /**
     * Shares its value with C_WHITE, just as C_PANEL and C_ITEM_DARK share 116 and C_SLOT_SHADOW
     * and C_EMPTY_SLOT share 118, so changing one name leaves its twin unchanged.
     */
    private static final byte C_SLOT_HI = 34;
    private static final byte C_SLOT_SHADOW = 118;
    private static final byte C_WHITE = 34;
    private static final byte C_CYAN = -103;
    private static final byte C_YELLOW = 10;
    private static final byte C_GOLD = 22;
    private static final byte C_ORANGE = 61;
    private static final byte C_RED = 73;
    private static final byte C_RED_LIGHT = 29;
    private static final byte C_LIME = 5;
    private static final byte C_EMERALD = 85;
    private static final byte C_DIAMOND = 105;
    private static final byte C_IRON = 26;
    private static final byte C_COPPER = 57;
    private static final byte C_WOOD = 53;
    private static final byte C_WOOD_LIGHT = 13;
    private static final byte C_STONE = 45;
    private static final byte C_BLACK = 117;
    private static final byte C_DIRT = 42;
    private static final byte C_GRASS = 4;
    private static final byte C_FOOD = 37;
    private static final byte C_DEFAULT_ITEM = 25;
    private static final byte C_ITEM_DARK = 116;
    private static final byte C_EMPTY_SLOT = 118;

    /**
     * Entry point for each client tick. Any missing client, level, player, services or markers, or
     * disabled services, resets the per-level state so the next enabled tick starts fresh.
     */
    public void tick(Minecraft client, MineNetServices services, WorldFrameTerminalMarkers markers) {
        if (client == null || client.level == null || client.player == null || services == null || markers == null || !services.enabled()) {
            lastWritten.clear();
            lastLevel = null;
            return;
        }
        // Identity check: a new level object means the previously recorded frame keys belong to
        // another world.
        if (lastLevel != client.level) {
            lastWritten.clear();
            lastLevel = client.level;
        }
        tick++;
        // Only one call in ten repaints, for example calls 10, 20, 30.
        if (tick % 10 != 0) return;

        List<WorldFrameTerminalMarkers.FrameTerminalSurface> surfaces = markers.surfaces();
        // Duplicates are gathered over every surface before the distance filter, so a far-away
        // surface holding the same map id still turns a nearby surface into the warning.
        Set<Integer> duplicateMapIds = duplicateMapIds(surfaces);
        for (WorldFrameTerminalMarkers.FrameTerminalSurface surface : surfaces) {
            if (surface.frames() == null || surface.frames().isEmpty()) continue;
            if (!nearPlayer(client, surface)) continue;
            updateSurface(client, surface, duplicateMapIds);
        }
    }

    /**
     * Clears only the written-frame keys; the tick counter and remembered level keep their values.
     */
    public void clearAll() {
        lastWritten.clear();
    }

    /**
     * Compares squared distances to avoid a square root: 96 squared is 9216. A player 60 blocks
     * away on X and 70 on Y gives 3600 + 4900 = 8500, which counts as near.
     */
    private boolean nearPlayer(Minecraft client, WorldFrameTerminalMarkers.FrameTerminalSurface surface) {
        double dx = client.player.getX() - surface.x();
        double dy = client.player.getY() - surface.y();
        double dz = client.player.getZ() - surface.z();
        return dx * dx + dy * dy + dz * dz <= 96.0D * 96.0D;
    }

    /**
     * Draws one surface. It lays out tiles, clamps the grid, and either writes the duplicate
     * warning or draws the full canvas and hands each map its 128x128 crop.
     */
    private void updateSurface(Minecraft client, WorldFrameTerminalMarkers.FrameTerminalSurface surface, Set<Integer> duplicateMapIds) {
        List<FrameTile> tiles = computeTiles(surface);
        // Clamps the grid to 1..3 on each axis; a reported 5 columns becomes 3 and 0 rows becomes
        // 1, matching the clamp in drawTerminalCanvas so panels line up with tiles.
        int columns = Math.max(1, Math.min(3, surface.columns()));
        int rows = Math.max(1, Math.min(3, surface.rows()));
        // Ignore frames outside the 3x3 limit.
        tiles = tiles.stream().filter(tile -> tile.column() < columns && tile.row() < rows).toList();
        // The duplicate check comes before any drawing, because two frames sharing one map data
        // would otherwise show only the last tile written to it.
        if (hasDuplicateMapIds(tiles) || surfaceHasDuplicateGlobalMapId(tiles, duplicateMapIds)) {
            byte[] warning = new byte[MAP_SIZE * MAP_SIZE];
            drawDuplicateMapWarning(warning);
            writeWarningOncePerMapId(client, tiles, warning);
            return;
        }

        // A 2-column, 3-row surface gives a 256x384 canvas of 98304 bytes.
        int width = columns * MAP_SIZE;
        int height = rows * MAP_SIZE;
        byte[] canvas = new byte[width * height];
        drawTerminalCanvas(canvas, width, height, surface);

        for (FrameTile tile : tiles) {
            ItemStack stack = ItemFramePhoneController.displayedItem(tile.frame());
            // Frames not showing a renamed map are left alone.
            if (!ItemFramePhoneController.isRenamedMap(stack)) continue;
            Object data = findMapData(client, stack);
            if (data == null) continue;
            // Tile (column 1, row 2) is cut from canvas pixel (128, 256).
            byte[] part = cropTile(canvas, width, height, tile.column() * MAP_SIZE, tile.row() * MAP_SIZE);
            // The map is flagged dirty and the frame recorded only when the colors were actually
            // written by one of the two reflection routes.
            if (writeColors(data, part)) {
                markMapDirty(data);
                lastWritten.add(ItemFramePhoneController.frameKey(tile.frame()));
            }
        }
    }

    /**
     * Returns map ids that appear on more than one renamed-map frame across all surfaces. Ids seen
     * 5, 7, 5, 5 give {5}. Frames outside a surface's 3x3 limit are counted too, since this reads
     * surface.frames() directly; a null list gives an empty set.
     */
    private Set<Integer> duplicateMapIds(List<WorldFrameTerminalMarkers.FrameTerminalSurface> surfaces) {
        Set<Integer> seen = new HashSet<>();
        Set<Integer> duplicates = new HashSet<>();
        if (surfaces == null) return duplicates;
        for (WorldFrameTerminalMarkers.FrameTerminalSurface surface : surfaces) {
            if (surface == null || surface.frames() == null) continue;
            for (Entity frame : surface.frames()) {
                ItemStack stack = ItemFramePhoneController.displayedItem(frame);
                if (!ItemFramePhoneController.isRenamedMap(stack)) continue;
                Integer id = findMapId(stack);
                if (id == null) continue;
                if (!seen.add(id)) duplicates.add(id);
            }
        }
        return duplicates;
    }

    /**
     * True when any tile on this surface shows a map id found in the cross-surface duplicate set;
     * an empty or null set short-circuits to false.
     */
    private boolean surfaceHasDuplicateGlobalMapId(List<FrameTile> tiles, Set<Integer> duplicateMapIds) {
        if (tiles == null || duplicateMapIds == null || duplicateMapIds.isEmpty()) return false;
        for (FrameTile tile : tiles) {
            ItemStack stack = ItemFramePhoneController.displayedItem(tile.frame());
            if (!ItemFramePhoneController.isRenamedMap(stack)) continue;
            Integer id = findMapId(stack);
            if (id != null && duplicateMapIds.contains(id)) return true;
        }
        return false;
    }

    /**
     * True on the first map id met twice among this surface's tiles; frames whose id cannot be
     * read are skipped, not counted.
     */
    private boolean hasDuplicateMapIds(List<FrameTile> tiles) {
        Set<Integer> ids = new HashSet<>();
        for (FrameTile tile : tiles) {
            ItemStack stack = ItemFramePhoneController.displayedItem(tile.frame());
            if (!ItemFramePhoneController.isRenamedMap(stack)) continue;
            Integer id = findMapId(stack);
            if (id == null) continue;
            if (!ids.add(id)) return true;
        }
        return false;
    }

    /**
     * Writes the warning once per map id and once per saved-data object. The identity set catches
     * frames whose id is unreadable but whose data object was already written; no frame keys are
     * recorded here.
     */
    private void writeWarningOncePerMapId(Minecraft client, List<FrameTile> tiles, byte[] warning) {
        Set<Integer> writtenIds = new HashSet<>();
        Set<Object> writtenData = Collections.newSetFromMap(new IdentityHashMap<>());
        for (FrameTile tile : tiles) {
            ItemStack stack = ItemFramePhoneController.displayedItem(tile.frame());
            if (!ItemFramePhoneController.isRenamedMap(stack)) continue;
            Integer id = findMapId(stack);
            if (id != null && !writtenIds.add(id)) continue;
            Object data = findMapData(client, stack);
            if (data == null || !writtenData.add(data)) continue;
            if (writeColors(data, warning)) {
                markMapDirty(data);
            }
        }
    }

    /**
     * Fixed 128x128 warning layout: a 14-row header band, a one-pixel border inset by one pixel,
     * four lines of text at rows 30, 43, 56 and 75, and a 13-row footer band with its own text.
     */
    private void drawDuplicateMapWarning(byte[] pixels) {
        fill(pixels, C_BG);
        rect(pixels, MAP_SIZE, MAP_SIZE, 0, 0, MAP_SIZE, MAP_SIZE, C_PANEL);
        rect(pixels, MAP_SIZE, MAP_SIZE, 0, 0, MAP_SIZE, 14, C_HEADER);
        rect(pixels, MAP_SIZE, MAP_SIZE, 1, 1, MAP_SIZE - 2, 1, C_BORDER);
        rect(pixels, MAP_SIZE, MAP_SIZE, 1, 1, 1, MAP_SIZE - 2, C_BORDER);
        rect(pixels, MAP_SIZE, MAP_SIZE, 1, MAP_SIZE - 2, MAP_SIZE - 2, 1, C_BORDER);
        rect(pixels, MAP_SIZE, MAP_SIZE, MAP_SIZE - 2, 1, 1, MAP_SIZE - 2, C_BORDER);
        drawWord(pixels, MAP_SIZE, MAP_SIZE, 7, 4, "CHESTNET", C_CYAN);
        drawWord(pixels, MAP_SIZE, MAP_SIZE, 14, 30, "COPY MAP", C_RED_LIGHT);
        drawWord(pixels, MAP_SIZE, MAP_SIZE, 14, 43, "USE NEW", C_WHITE);
        drawWord(pixels, MAP_SIZE, MAP_SIZE, 14, 56, "MAPS", C_WHITE);
        drawWord(pixels, MAP_SIZE, MAP_SIZE, 14, 75, "NO DUPES", C_YELLOW);
        rect(pixels, MAP_SIZE, MAP_SIZE, 0, MAP_SIZE - 13, MAP_SIZE, 13, C_HEADER);
        drawWord(pixels, MAP_SIZE, MAP_SIZE, 6, MAP_SIZE - 10, "MAKE UNIQUE", C_WHITE);
    }

    /**
     * Copies the 128x128 window whose top-left is (x, y) out of a row-major canvas of the given
     * width. Source pixels beyond the canvas are skipped, leaving those tile bytes at 0.
     */
    private byte[] cropTile(byte[] canvas, int width, int height, int x, int y) {
        byte[] tile = new byte[MAP_SIZE * MAP_SIZE];
        for (int yy = 0; yy < MAP_SIZE; yy++) {
            int sy = y + yy;
            if (sy < 0 || sy >= height) continue;
            for (int xx = 0; xx < MAP_SIZE; xx++) {
                int sx = x + xx;
                if (sx < 0 || sx >= width) continue;
                tile[yy * MAP_SIZE + xx] = canvas[sy * width + sx];
            }
        }
        return tile;
    }

    // Assigns each frame a grid column and row from its world position.
    private List<FrameTile> computeTiles(WorldFrameTerminalMarkers.FrameTerminalSurface surface) {
        List<Entity> frames = new ArrayList<>(surface.frames());
        // String.valueOf turns a null facing into "null", which takes the X axis in ascending
        // order.
        String facing = String.valueOf(surface.facing()).toLowerCase(Locale.ROOT);
        frames.sort(Comparator.comparingDouble((Entity e) -> rowCoord(e)).reversed()
                .thenComparingDouble(e -> columnCoord(e, facing)));
        // Column values run descending for north and east facings and ascending for every other
        // facing, so column 0 sits at opposite world ends depending on which way the wall faces.
        List<Double> cols = uniqueSorted(frames, e -> columnCoord(e, facing), !"north".equals(facing) && !"east".equals(facing));
        List<Double> rows = uniqueSorted(frames, this::rowCoord, false);
        List<FrameTile> out = new ArrayList<>();
        for (Entity frame : frames) {
            int col = nearestIndex(cols, columnCoord(frame, facing));
            int row = nearestIndex(rows, rowCoord(frame));
            out.add(new FrameTile(frame, Math.max(0, col), Math.max(0, row)));
        }
        return out;
    }

    /**
     * East- and west-facing walls run along Z; every other facing, including unknown ones, uses X.
     */
    private double columnCoord(Entity entity, String facing) {
        if ("east".equals(facing) || "west".equals(facing)) return entity.getZ();
        return entity.getX();
    }

    private double rowCoord(Entity entity) {
        return entity.getY();
    }

    // Block coordinates, merging values closer than one block.
    private List<Double> uniqueSorted(List<Entity> frames, CoordReader reader, boolean ascending) {
        List<Double> values = new ArrayList<>();
        for (Entity frame : frames) {
            double v = Math.floor(reader.read(frame));
            boolean exists = false;
            for (Double old : values) {
                if (Math.abs(old - v) < 1.0) {
                    exists = true;
                    break;
                }
            }
            if (!exists) values.add(v);
        }
        values.sort(ascending ? Comparator.<Double>naturalOrder() : Comparator.<Double>reverseOrder());
        return values;
    }

    /**
     * Floors the value and returns the index of the closest entry; on a tie the earlier index wins
     * because the test is strict. A null or empty list yields 0.
     */
    private int nearestIndex(List<Double> values, double value) {
        if (values == null || values.isEmpty()) return 0;
        double rounded = Math.floor(value);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < values.size(); i++) {
            double dist = Math.abs(values.get(i) - rounded);
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    /**
     * Lambda target that lets uniqueSorted read either axis; it is used with columnCoord and
     * rowCoord.
     */
    private interface CoordReader {
        double read(Entity entity);
    }

    /**
     * One frame with its zero-based grid column and row, row 0 being the highest block row.
     */
    private record FrameTile(Entity frame, int column, int row) {
    }

    /**
     * Draws the whole terminal across all visible tiles; it is later cropped into one image per map.
     */
    private void drawTerminalCanvas(byte[] pixels, int w, int h, WorldFrameTerminalMarkers.FrameTerminalSurface surface) {
        fill(pixels, C_BG);
        // Same 1..3 clamp as updateSurface, so w / panelCols is exactly 128 and each panel fills
        // one map tile.
        int panelCols = Math.max(1, Math.min(3, surface.columns()));
        int panelRows = Math.max(1, Math.min(3, surface.rows()));
        int panelW = w / panelCols;
        int panelH = h / panelRows;
        int totalPanels = panelCols * panelRows;
        // Each panel holds four cards, so a 2x2 surface with 20 top items shows the first 16.
        int maxItems = Math.min(surface.topItems().size(), totalPanels * 4);

        rect(pixels, w, h, 0, 0, w, h, C_BG);

        for (int row = 0; row < panelRows; row++) {
            for (int col = 0; col < panelCols; col++) {
                int panelIndex = row * panelCols + col;
                int x = col * panelW;
                int y = row * panelH;
                // The last column and row take any leftover pixels; with widths that are multiples
                // of 128 there are none.
                int pw = col == panelCols - 1 ? w - x : panelW;
                int ph = row == panelRows - 1 ? h - y : panelH;
                drawLogicalPanel(pixels, w, h, x, y, pw, ph, surface, panelIndex, maxItems);
            }
        }

        // Drawn at a fixed canvas position inside the first tile, on top of its empty cards.
        if (maxItems == 0) {
            drawWord(pixels, w, h, 12, 34, "NO ITEMS", C_WHITE);
        }
    }

    /**
     * Paints one panel: background, 13-row header, one-pixel border, title, and a 2x2 grid of
     * cards. The panel label "P" plus the 1-based index appears only when the panel is at least
     * 110 pixels wide.
     */
    private void drawLogicalPanel(byte[] pixels, int w, int h, int x, int y, int pw, int ph,
                                  WorldFrameTerminalMarkers.FrameTerminalSurface surface,
                                  int panelIndex, int maxItems) {
        rect(pixels, w, h, x, y, pw, ph, C_PANEL);

        // Header and border.
        rect(pixels, w, h, x, y, pw, 13, C_HEADER);
        rect(pixels, w, h, x, y, pw, 1, C_BORDER);
        rect(pixels, w, h, x, y, 1, ph, C_BORDER);
        rect(pixels, w, h, x, y + ph - 1, pw, 1, C_BORDER);
        rect(pixels, w, h, x + pw - 1, y, 1, ph, C_BORDER);
        drawWord(pixels, w, h, x + 5, y + 4, "CHESTNET", C_CYAN);
        if (pw >= 110) {
            drawWord(pixels, w, h, x + pw - 33, y + 4, "P" + (panelIndex + 1), C_WHITE);
        }

        // Panel n shows items 4n to 4n+3, so panel index 2 starts at item 8.
        int firstItem = panelIndex * 4;
        int cardGap = 4;
        // For a 128x128 panel, cards are (128 - 16) / 2 = 56 wide and (128 - 28) / 2 = 50 tall.
        // They sit at x+6 and x+66, y+17 and y+71, and the lower-right card ends at x+122 and
        // y+121.
        int cardW = Math.max(20, (pw - 12 - cardGap) / 2);
        int cardH = Math.max(18, (ph - 24 - cardGap) / 2);
        int startX = x + 6;
        int startY = y + 17;

        for (int i = 0; i < 4; i++) {
            int itemIndex = firstItem + i;
            int cx = startX + (i % 2) * (cardW + cardGap);
            int cy = startY + (i / 2) * (cardH + cardGap);
            // A card that would cross the panel's two-pixel inner margin is left out entirely
            // instead of being clipped.
            if (cx + cardW > x + pw - 2 || cy + cardH > y + ph - 2) continue;
            if (itemIndex < maxItems) {
                drawBigItemCard(pixels, w, h, cx, cy, cardW, cardH, surface.topItems().get(itemIndex));
            } else {
                drawEmptyCard(pixels, w, h, cx, cy, cardW, cardH);
            }
        }
    }

    /**
     * Card with a one-pixel bevel (highlight top and left, shadow bottom and right), a centered
     * icon, the compact count at bottom left and, on larger cards, a label above the count.
     */
    private void drawBigItemCard(byte[] pixels, int w, int h, int x, int y, int cw, int ch, StorageModels.ItemSummary item) {
        rect(pixels, w, h, x, y, cw, ch, C_SLOT);
        rect(pixels, w, h, x, y, cw, 1, C_SLOT_HI);
        rect(pixels, w, h, x, y, 1, ch, C_SLOT_HI);
        rect(pixels, w, h, x, y + ch - 1, cw, 1, C_SLOT_SHADOW);
        rect(pixels, w, h, x + cw - 1, y, 1, ch, C_SLOT_SHADOW);

        // A 56x50 card gives an icon of min(46, 33) = 33 pixels at x + 11, y + 4; the icon is
        // never smaller than 12.
        int iconSize = Math.max(12, Math.min(cw - 10, ch - 17));
        int iconX = x + (cw - iconSize) / 2;
        int iconY = y + 4;
        drawItemIcon(pixels, w, h, iconX, iconY, iconSize, item);

        String amount = compactCount(item.totalCount());
        drawNumber(pixels, w, h, x + 4, y + ch - 8, amount, C_WHITE);

        String label = fitEnglishLabel(item, cw);
        // The label is only drawn on cards at least 48 wide and 38 tall; the 56x50 default card
        // qualifies.
        if (cw >= 48 && ch >= 38) {
            drawWord(pixels, w, h, x + 4, y + ch - 15, label, C_YELLOW);
        }
    }

    /**
     * Placeholder for a slot beyond the item count, with its text roughly centered: a
     * 50-pixel-tall card puts it at y + 22.
     */
    private void drawEmptyCard(byte[] pixels, int w, int h, int x, int y, int cw, int ch) {
        rect(pixels, w, h, x, y, cw, ch, C_EMPTY_SLOT);
        rect(pixels, w, h, x, y, cw, 1, C_EMPTY_SLOT);
        rect(pixels, w, h, x, y, 1, ch, C_EMPTY_SLOT);
        drawWord(pixels, w, h, x + 5, y + Math.max(5, ch / 2 - 3), "EMPTY", C_STONE);
    }

    /**
     * Shortens a display name to (cardWidth - 8) / 4 characters, clamped to 4..14; a 56-wide card
     * allows 12. It tries the full name, then word abbreviations, then each word cut to four
     * letters, then a plain cut. "POLISHED DEEPSLATE BRICK STAIRS" becomes "POLSH DSLATE BRICK
     * STAIRS", whose four-letter form "POLS DSLA BRIC" (14) is still too long, so it returns the
     * first 12 characters, "POLSH DSLATE".
     */
    private String fitEnglishLabel(StorageModels.ItemSummary item, int cardWidth) {
        String raw = englishItemName(item);
        int maxChars = Math.max(4, Math.min(14, (cardWidth - 8) / 4));
        if (raw.length() <= maxChars) return raw;

        String compact = raw
                .replace("BLOCK", "BLK")
                .replace("PLANKS", "PLNK")
                .replace("INGOT", "ING")
                .replace("NUGGET", "NUG")
                .replace("DIAMOND", "DIAM")
                .replace("REDSTONE", "REDSTN")
                .replace("CHEST", "CHST")
                .replace("COBBLESTONE", "COBBLE")
                .replace("DEEPSLATE", "DSLATE")
                .replace("POLISHED", "POLSH")
                .replace("GOLDEN", "GOLD")
                .replace("ENCHANTED", "ENCH");
        compact = compact.replaceAll(" +", " ").trim();
        if (compact.length() <= maxChars) return compact;

        String[] words = compact.split(" ");
        StringBuilder shortened = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (shortened.length() > 0) shortened.append(' ');
            if (word.length() <= 4) {
                shortened.append(word);
            } else {
                shortened.append(word, 0, Math.min(4, word.length()));
            }
            // Stops adding words once the limit is reached; the result may still exceed it, which
            // the following check handles.
            if (shortened.length() >= maxChars) break;
        }
        String result = shortened.toString().trim();
        if (!result.isEmpty() && result.length() <= maxChars) return result;
        return compact.substring(0, Math.min(maxChars, compact.length())).trim();
    }

    /**
     * Builds an uppercase name from the registry id: "minecraft:oak_planks" becomes "OAK PLANKS".
     * Other namespaces keep their prefix, so "example:cog" becomes "EXAMPLE:COG", and the colon
     * draws as a blank glyph. Without an id, the item name is used with every character other than
     * A-Z, 0-9 and space turned into a space; a null item or empty result gives "ITEM".
     */
    private String englishItemName(StorageModels.ItemSummary item) {
        if (item == null) return "ITEM";
        String id = item.id();
        if (id == null || id.isBlank()) {
            String fallback = item.name();
            if (fallback == null || fallback.isBlank()) return "ITEM";
            return fallback.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9 ]", " ").replaceAll(" +", " ").trim();
        }
        String clean = id.toUpperCase(Locale.ROOT)
                .replace("MINECRAFT:", "")
                .replace('_', ' ');
        String[] words = clean.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word);
        }
        String name = out.toString().trim();
        return name.isEmpty() ? "ITEM" : name;
    }

    private int chooseCellSize(int w, int h, int items) {
        if (w >= 384 || h >= 384) return 42;
        if (w >= 256 || h >= 256) return 38;
        return 36;
    }

    private void drawSlot(byte[] pixels, int w, int h, int x, int y, int size, StorageModels.ItemSummary item) {
        rect(pixels, w, h, x, y, size, size, C_SLOT);
        rect(pixels, w, h, x, y, size, 1, C_SLOT_HI);
        rect(pixels, w, h, x, y, 1, size, C_SLOT_HI);
        rect(pixels, w, h, x, y + size - 1, size, 1, C_SLOT_SHADOW);
        rect(pixels, w, h, x + size - 1, y, 1, size, C_SLOT_SHADOW);
        drawItemIcon(pixels, w, h, x + 5, y + 4, Math.max(10, size - 16), item);
        drawNumber(pixels, w, h, x + 4, y + size - 8, compactCount(item.totalCount()), C_WHITE);
    }

    /**
     * Integer division truncates: 9999 stays "9999", 15999 becomes "15K" and 2750000 becomes "2M".
     */
    private String compactCount(int value) {
        if (value >= 1_000_000) return (value / 1_000_000) + "M";
        if (value >= 10_000) return (value / 1_000) + "K";
        return String.valueOf(value);
    }

    /**
     * Picks colors and one of seven shapes from the first substring match in the registry id, so
     * order matters. "golden_apple" matches "gold" and gets an ingot before the food test, and
     * "redstone" is tested before "stone". Unmatched ids, including the empty id from itemId's
     * failure path, get the default bevelled cube.
     */
    private void drawItemIcon(byte[] pixels, int w, int h, int x, int y, int size, StorageModels.ItemSummary item) {
        String id = itemId(item == null ? ItemStack.EMPTY : item.stack());
        byte main = C_DEFAULT_ITEM;
        byte dark = C_ITEM_DARK;
        byte light = C_WHITE;
        String shape = "cube";

        if (id.contains("diamond")) { main = C_DIAMOND; light = C_CYAN; shape = "gem"; }
        else if (id.contains("emerald")) { main = C_EMERALD; light = C_LIME; shape = "gem"; }
        else if (id.contains("redstone")) { main = C_RED; light = C_RED_LIGHT; shape = "dust"; }
        else if (id.contains("gold")) { main = C_GOLD; light = C_YELLOW; shape = "ingot"; }
        else if (id.contains("iron")) { main = C_IRON; light = C_WHITE; shape = "ingot"; }
        else if (id.contains("copper")) { main = C_COPPER; light = C_ORANGE; shape = "ingot"; }
        else if (id.contains("coal") || id.contains("charcoal")) { main = C_BLACK; light = C_STONE; shape = "rock"; }
        else if (id.contains("log") || id.contains("planks") || id.contains("wood")) { main = C_WOOD; light = C_WOOD_LIGHT; shape = "cube"; }
        else if (id.contains("chest") || id.contains("barrel")) { main = C_WOOD; light = C_GOLD; shape = "chest"; }
        else if (id.contains("stone") || id.contains("slate") || id.contains("cobble")) { main = C_STONE; light = C_IRON; shape = "rock"; }
        else if (id.contains("dirt") || id.contains("grass")) { main = C_DIRT; light = C_GRASS; shape = "cube"; }
        else if (id.contains("apple") || id.contains("bread") || id.contains("beef") || id.contains("pork") || id.contains("fish")) { main = C_FOOD; light = C_ORANGE; shape = "food"; }

        if ("gem".equals(shape)) {
            int mid = size / 2;
            for (int yy = 0; yy < size; yy++) {
                // Gem rows widen toward the middle: with size 33, mid is 16, so row 0 is 2 pixels
                // wide and row 16 is 32.
                int half = Math.max(1, mid - Math.abs(yy - mid));
                rect(pixels, w, h, x + mid - half, y + yy, half * 2, 1, main);
            }
            rect(pixels, w, h, x + mid - 2, y + 3, 4, 2, light);
        } else if ("ingot".equals(shape)) {
            // The ingot is a band over the middle third: for size 33, rows 11 to 21, with a light
            // line near its top and a dark line on its last row.
            rect(pixels, w, h, x + 2, y + size / 3, size - 4, size / 3, main);
            rect(pixels, w, h, x + 4, y + size / 3 + 1, size - 9, 1, light);
            rect(pixels, w, h, x + 2, y + size / 3 + (size / 3) - 1, size - 4, 1, dark);
        } else if ("dust".equals(shape)) {
            rect(pixels, w, h, x + 3, y + size / 2, size - 6, 2, main);
            rect(pixels, w, h, x + size / 2, y + 3, 2, size - 6, main);
            rect(pixels, w, h, x + size / 2 - 2, y + size / 2 - 2, 6, 6, light);
        } else if ("chest".equals(shape)) {
            rect(pixels, w, h, x + 1, y + 4, size - 2, size - 6, main);
            rect(pixels, w, h, x + 1, y + 4, size - 2, 2, light);
            rect(pixels, w, h, x + size / 2 - 1, y + 4, 2, size - 6, C_GOLD);
            rect(pixels, w, h, x + size / 2 - 2, y + size / 2, 4, 3, C_IRON);
        } else if ("rock".equals(shape)) {
            rect(pixels, w, h, x + 3, y + 5, size - 6, size - 8, main);
            rect(pixels, w, h, x + 5, y + 4, size - 10, 2, light);
            rect(pixels, w, h, x + 4, y + size - 5, size - 8, 2, dark);
        } else if ("food".equals(shape)) {
            rect(pixels, w, h, x + 4, y + 3, size - 8, size - 6, main);
            rect(pixels, w, h, x + 6, y + 5, size - 12, 2, light);
            rect(pixels, w, h, x + size - 7, y + 2, 3, 5, C_LIME);
        } else {
            rect(pixels, w, h, x + 2, y + 2, size - 4, size - 4, main);
            rect(pixels, w, h, x + 2, y + 2, size - 4, 2, light);
            rect(pixels, w, h, x + 2, y + 2, 2, size - 4, light);
            rect(pixels, w, h, x + 2, y + size - 4, size - 4, 2, dark);
            rect(pixels, w, h, x + size - 4, y + 2, 2, size - 4, dark);
        }
    }

    /**
     * Registry key such as "minecraft:diamond", lowercased for the substring tests; any throw, for
     * example from an item missing in the registry, returns "".
     */
    private String itemId(ItemStack stack) {
        try {
            return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Sets every byte, so the whole canvas starts as background before panels are drawn.
     */
    private void fill(byte[] pixels, byte color) { Arrays.fill(pixels, color); }

    /**
     * Fills a clipped rectangle in a row-major buffer of width w. Zero or negative sizes draw
     * nothing, and a rect at x = -3 with width 10 on a 128-wide buffer covers columns 0 to 6.
     */
    private void rect(byte[] pixels, int w, int h, int x, int y, int rw, int rh, byte color) {
        int x2 = Math.min(w, x + rw);
        int y2 = Math.min(h, y + rh);
        for (int yy = Math.max(0, y); yy < y2; yy++) {
            int off = yy * w;
            for (int xx = Math.max(0, x); xx < x2; xx++) pixels[off + xx] = color;
        }
    }

    /**
     * Draws uppercased text in the 3x5 font: 5 pixels per glyph (3 wide plus 2 gap) and 4 per
     * space. It stops once the cursor passes w - 4, where w is the canvas width, so text is
     * bounded by the canvas edge and not by the card or panel it starts in.
     */
    private void drawWord(byte[] pixels, int w, int h, int x, int y, String text, byte color) {
        if (text == null) return;
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            if (c == ' ') {
                cx += 4;
            } else {
                drawGlyph(pixels, w, h, cx, y, c, color);
                cx += 5;
            }
            if (cx > w - 4) break;
        }
    }

    private void drawNumber(byte[] pixels, int w, int h, int x, int y, String text, byte color) {
        drawWord(pixels, w, h, x, y, text, color);
    }

    /**
     * Each '1' in the glyph pattern sets one pixel through rect, so glyphs partly off the canvas
     * are clipped per pixel.
     */
    private void drawGlyph(byte[] pixels, int w, int h, int x, int y, char c, byte color) {
        String[] rows = glyph(c);
        for (int yy = 0; yy < rows.length; yy++) {
            String row = rows[yy];
            for (int xx = 0; xx < row.length(); xx++) {
                if (row.charAt(xx) == '1') rect(pixels, w, h, x + xx, y + yy, 1, 1, color);
            }
        }
    }

    /**
     * 3-wide, 5-tall bitmaps for digits and A-Z. Any other character, such as ':' or '-', gets the
     * blank pattern but still advances the cursor in drawWord.
     */
    private String[] glyph(char c) {
        return switch (c) {
            case '0' -> new String[]{"111","101","101","101","111"};
            case '1' -> new String[]{"010","110","010","010","111"};
            case '2' -> new String[]{"111","001","111","100","111"};
            case '3' -> new String[]{"111","001","111","001","111"};
            case '4' -> new String[]{"101","101","111","001","001"};
            case '5' -> new String[]{"111","100","111","001","111"};
            case '6' -> new String[]{"111","100","111","101","111"};
            case '7' -> new String[]{"111","001","010","010","010"};
            case '8' -> new String[]{"111","101","111","101","111"};
            case '9' -> new String[]{"111","101","111","001","111"};
            case 'A' -> new String[]{"111","101","111","101","101"};
            case 'B' -> new String[]{"110","101","110","101","110"};
            case 'C' -> new String[]{"111","100","100","100","111"};
            case 'D' -> new String[]{"110","101","101","101","110"};
            case 'E' -> new String[]{"111","100","110","100","111"};
            case 'F' -> new String[]{"111","100","110","100","100"};
            case 'G' -> new String[]{"111","100","101","101","111"};
            case 'H' -> new String[]{"101","101","111","101","101"};
            case 'I' -> new String[]{"111","010","010","010","111"};
            case 'J' -> new String[]{"001","001","001","101","111"};
            case 'K' -> new String[]{"101","101","110","101","101"};
            case 'L' -> new String[]{"100","100","100","100","111"};
            case 'M' -> new String[]{"101","111","111","101","101"};
            case 'N' -> new String[]{"101","111","111","111","101"};
            case 'O' -> new String[]{"111","101","101","101","111"};
            case 'P' -> new String[]{"111","101","111","100","100"};
            case 'Q' -> new String[]{"111","101","101","111","001"};
            case 'R' -> new String[]{"110","101","110","101","101"};
            case 'S' -> new String[]{"111","100","111","001","111"};
            case 'T' -> new String[]{"111","010","010","010","010"};
            case 'U' -> new String[]{"101","101","101","101","111"};
            case 'V' -> new String[]{"101","101","101","101","010"};
            case 'W' -> new String[]{"101","101","111","111","101"};
            case 'X' -> new String[]{"101","101","010","101","101"};
            case 'Y' -> new String[]{"101","101","010","010","010"};
            case 'Z' -> new String[]{"111","001","010","100","111"};
            default -> new String[]{"000","000","000","000","000"};
        };
    }

    /**
     * Finds the saved map data behind a map stack by scanning MapItem's public static methods
     * whose return type name contains MapItemSavedData. It tries three argument shapes per method:
     * stack plus level, exactly ItemStack plus level, and a numeric or map-id-typed id plus level.
     * The first non-null result wins; getMethods gives no fixed order. A failing call only skips
     * that method. If nothing matches, or the class cannot be loaded, the level is searched by
     * name.
     */
    public static Object findMapData(Minecraft client, ItemStack stack) {
        if (client == null || client.level == null || stack == null || stack.isEmpty()) return null;
        Integer mapId = findMapId(stack);

        try {
            Class<?> mapItem = Class.forName("net.minecraft.world.item.MapItem");
            for (Method method : mapItem.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                if (!method.getReturnType().getName().contains("MapItemSavedData")) continue;
                Class<?>[] params = method.getParameterTypes();
                try {
                    if (params.length == 2 && params[0].isAssignableFrom(ItemStack.class) && params[1].isInstance(client.level)) {
                        Object data = method.invoke(null, stack, client.level);
                        if (data != null) return data;
                    }
                    if (params.length == 2 && params[0] == ItemStack.class) {
                        Object data = method.invoke(null, stack, client.level);
                        if (data != null) return data;
                    }
                    // The id path needs a readable map id and is converted by coerceMapId into the
                    // parameter type, for example a wrapper type built from the int.
                    if (mapId != null && params.length == 2 && (params[0] == int.class || params[0] == Integer.class || params[0].getName().toLowerCase(Locale.ROOT).contains("mapid")) && params[1].isInstance(client.level)) {
                        Object arg = coerceMapId(params[0], mapId);
                        Object data = method.invoke(null, arg, client.level);
                        if (data != null) return data;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: look up the saved data on the level by its map_<id> key.
        if (mapId != null) {
            // Map id 42 is looked up under the key "map_42".
            Object data = findMapDataOnLevel(client.level, "map_" + mapId);
            if (data != null) return data;
        }
        return null;
    }

    /**
     * Reads a map id by calling public static MapItem methods that take one ItemStack and whose
     * name contains "map" or "id". The result is unwrapped as a number or an id object, or through
     * Optional.orElse(null) when the return type name contains "optional". The try surrounds the
     * whole loop, so a throw from any candidate ends the search and returns null.
     */
    public static Integer findMapId(ItemStack stack) {
        try {
            Class<?> mapItem = Class.forName("net.minecraft.world.item.MapItem");
            for (Method method : mapItem.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !params[0].isAssignableFrom(ItemStack.class)) continue;
                String n = method.getName().toLowerCase(Locale.ROOT);
                String ret = method.getReturnType().getName().toLowerCase(Locale.ROOT);
                if (!n.contains("map") && !n.contains("id")) continue;
                Object value = method.invoke(null, stack);
                Integer id = unwrapMapId(value);
                if (id != null) return id;
                if (ret.contains("optional") && value != null) {
                    Object inner = value.getClass().getMethod("orElse", Object.class).invoke(value, (Object) null);
                    id = unwrapMapId(inner);
                    if (id != null) return id;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Turns a Number, or an object with a public no-argument id, value, getId or getValue method
     * returning int or a Number, into an Integer; for example an id record's id() accessor.
     * Anything else gives null.
     */
    private static Integer unwrapMapId(Object value) {
        if (value == null) return null;
        if (value instanceof Number number) return number.intValue();
        try {
            for (Method method : value.getClass().getMethods()) {
                if (method.getParameterCount() != 0) continue;
                if (method.getReturnType() != int.class && !Number.class.isAssignableFrom(method.getReturnType())) continue;
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (name.equals("id") || name.equals("value") || name.equals("getid") || name.equals("getvalue")) {
                    Object number = method.invoke(value);
                    if (number instanceof Number id) return id.intValue();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Passes int or Integer ids through boxed. For any other type it calls the first declared
     * constructor taking one int or Integer, made accessible first; if none fits, the bare Integer
     * is returned and the calling invoke then fails inside findMapData's catch.
     */
    private static Object coerceMapId(Class<?> idType, int id) {
        if (idType == int.class || idType == Integer.class) return id;
        try {
            for (java.lang.reflect.Constructor<?> ctor : idType.getDeclaredConstructors()) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 1 && (params[0] == int.class || params[0] == Integer.class)) {
                    ctor.setAccessible(true);
                    return ctor.newInstance(id);
                }
            }
        } catch (Throwable ignored) {
        }
        return id;
    }

    /**
     * Calls any public method on the level that takes one String and returns a
     * MapItemSavedData-named type, returning the first non-null result; each failing call is
     * skipped.
     */
    private static Object findMapDataOnLevel(Object level, String legacyName) {
        if (level == null || legacyName == null) return null;
        for (Method method : level.getClass().getMethods()) {
            if (!method.getReturnType().getName().contains("MapItemSavedData")) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || params[0] != String.class) continue;
            try {
                Object data = method.invoke(level, legacyName);
                if (data != null) return data;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Reads the map's scale from a declared field named "scale" or "zoom", then from any byte or
     * int field whose name contains either word. Only the object's own class is searched, not
     * superclasses. The value is clamped to 0..4, so 7 reads as 4 and -1 as 0; 0 is also returned
     * when nothing is found.
     */
    public static int readMapScale(Object data) {
        if (data == null) return 0;
        String[] names = {"scale", "zoom"};
        for (String name : names) {
            try {
                java.lang.reflect.Field field = data.getClass().getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(data);
                if (value instanceof Number number) return Math.max(0, Math.min(4, number.intValue()));
            } catch (Throwable ignored) {
            }
        }
        try {
            for (java.lang.reflect.Field field : data.getClass().getDeclaredFields()) {
                if (field.getType() != byte.class && field.getType() != int.class) continue;
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (name.contains("scale") || name.contains("zoom")) {
                    field.setAccessible(true);
                    Object value = field.get(data);
                    if (value instanceof Number number) return Math.max(0, Math.min(4, number.intValue()));
                }
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Requires at least 16384 bytes; the direct field copy is tried first and the per-pixel setter
     * only if that finds no suitable array.
     */
    private boolean writeColors(Object data, byte[] colors) {
        if (data == null || colors == null || colors.length < MAP_SIZE * MAP_SIZE) return false;
        if (writeByField(data, colors)) return true;
        return writeBySetColor(data, colors);
    }

    /**
     * Copies the first 16384 bytes into the first declared byte[] field holding at least that many
     * bytes, overwriting the existing array in place so every holder of that array sees the new
     * pixels. getDeclaredFields gives no guaranteed order.
     */
    private boolean writeByField(Object data, byte[] colors) {
        try {
            for (java.lang.reflect.Field field : data.getClass().getDeclaredFields()) {
                if (field.getType() != byte[].class) continue;
                field.setAccessible(true);
                byte[] target = (byte[]) field.get(data);
                if (target == null || target.length < MAP_SIZE * MAP_SIZE) continue;
                System.arraycopy(colors, 0, target, 0, MAP_SIZE * MAP_SIZE);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Uses the first public method taking (int, int, byte), called as (x, y, color) for all 16384
     * pixels in row-major order. A throw partway returns false, with the pixels before it already
     * changed.
     */
    private boolean writeBySetColor(Object data, byte[] colors) {
        Method setter = null;
        for (Method method : data.getClass().getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 3 && params[0] == int.class && params[1] == int.class && params[2] == byte.class) {
                setter = method;
                break;
            }
        }
        if (setter == null) return false;
        try {
            for (int y = 0; y < MAP_SIZE; y++) {
                for (int x = 0; x < MAP_SIZE; x++) {
                    setter.invoke(data, x, y, colors[y * MAP_SIZE + x]);
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Flags the map for redraw by trying, in order, the exact no-argument names, then any method
     * whose name contains "dirty" or "changed". No-argument ones are called plainly, two-int ones
     * once for each corner (0,0) and (127,127), and four-argument ones with (0, 0, 127, 127). A
     * failing call moves on to the next candidate; the first call that succeeds ends the search.
     */
    private void markMapDirty(Object data) {
        if (data == null) return;
        for (String name : new String[]{"setDirty", "markDirty", "dirty", "setColorsDirty"}) {
            try {
                Method method = data.getClass().getMethod(name);
                method.invoke(data);
                return;
            } catch (Throwable ignored) {
            }
        }
        for (Method method : data.getClass().getMethods()) {
            String n = method.getName().toLowerCase(Locale.ROOT);
            try {
                if ((n.contains("dirty") || n.contains("changed")) && method.getParameterTypes().length == 0) {
                    method.invoke(data);
                    return;
                }
                if ((n.contains("dirty") || n.contains("changed")) && method.getParameterTypes().length == 2
                        && method.getParameterTypes()[0] == int.class && method.getParameterTypes()[1] == int.class) {
                    method.invoke(data, 0, 0);
                    method.invoke(data, MAP_SIZE - 1, MAP_SIZE - 1);
                    return;
                }
                if ((n.contains("dirty") || n.contains("changed")) && method.getParameterTypes().length == 4) {
                    method.invoke(data, 0, 0, MAP_SIZE - 1, MAP_SIZE - 1);
                    return;
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
