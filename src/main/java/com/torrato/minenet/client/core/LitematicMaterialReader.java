/*
 * Counts the blocks in schematic build-plan files and reports them as item ids with quantities.
 * findBuildPlans walks a game directory for .litematic, .schem and .schematic files. read opens
 * one file and un-gzips it when it starts with the gzip magic bytes. It then parses the whole NBT
 * tree with the nested Reader into maps, lists, arrays and boxed numbers, and picks a layout
 * parser by file extension. The parsers decode palette indices (bit-packed longs, varints or
 * legacy byte ids) and pass each block name to addBlock, which turns it into an item id and sums
 * counts in one shared insertion-ordered map; describeStructure reuses the same parsing to
 * summarize a file's tag layout.
 */
package com.torrato.minenet.client.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public final class LitematicMaterialReader {
    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private LitematicMaterialReader() {
    }

    /**
     * name is the file name with a known extension removed and its case kept; materials maps
     * namespaced item ids to block counts in first-seen order, and is empty when no layout parser
     * found anything to count.
     */
    public record Result(String name, Map<String, Integer> materials) {
    }

    /**
     * Alias that returns exactly what findBuildPlans returns, so it also lists .schem and
     * .schematic files.
     */
    public static List<Path> findLitematics(Path gameDir) {
        return findBuildPlans(gameDir);
    }

    public static List<Path> findBuildPlans(Path gameDir) {
        // Keyed by the absolute, normalized path string so a file reached twice is listed once;
        // putIfAbsent keeps the first Path object seen for each key.
        Map<String, Path> unique = new LinkedHashMap<>();
        if (gameDir == null || !Files.isDirectory(gameDir)) {
            return List.of();
        }

        // Depth 8 limits how far below gameDir the walk descends; try-with-resources closes the
        // directory handles the walk keeps open.
        try (Stream<Path> stream = Files.walk(gameDir, 8)) {
            stream.filter(Files::isRegularFile)
                    .filter(LitematicMaterialReader::isSupportedBuildPlan)
                    .forEach(path -> unique.putIfAbsent(path.toAbsolutePath().normalize().toString(), path));
        } catch (IOException | UncheckedIOException ignored) {
            // Return whatever was collected before the walk failed.
        }
        List<Path> found = new ArrayList<>(unique.values());
        // Sorts by lower-cased file name so the list reads alphabetically; the lower-cased
        // absolute path breaks ties between same-named files in different folders.
        found.sort(Comparator.comparing((Path p) -> p.getFileName().toString().toLowerCase(Locale.ROOT))
                .thenComparing(p -> p.toAbsolutePath().toString().toLowerCase(Locale.ROOT)));
        return found;
    }

    /**
     * Matches on the lower-cased file name, so MyPlan.SCHEM is accepted.
     */
    public static boolean isSupportedBuildPlan(Path path) {
        String n = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".litematic") || n.endsWith(".schem") || n.endsWith(".schematic");
    }

    /**
     * The whole file is parsed before it is interpreted, so a truncated stream or an unknown tag
     * throws IOException and no partial Result is returned; a tree that no parser recognizes
     * instead gives an empty materials map.
     */
    public static Result read(Path file) throws IOException {
        Object root;
        // The gzip check wraps raw, and a further BufferedInputStream feeds DataInputStream, whose
        // big-endian reads match NBT byte order.
        try (InputStream raw = Files.newInputStream(file);
             InputStream in = gzipIfNeeded(raw);
             DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
            root = new Reader(data).readNamedRoot();
        }

        // The parser is chosen by extension only, not by inspecting the tree; any other extension
        // is treated as a litematic.
        String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
        Map<String, Integer> materials = new LinkedHashMap<>();
        if (lower.endsWith(".litematic")) {
            readLitematic(root, materials);
        } else if (lower.endsWith(".schem")) {
            readSpongeSchem(root, materials);
        } else if (lower.endsWith(".schematic")) {
            readClassicSchematic(root, materials);
        } else {
            readLitematic(root, materials);
        }

        return new Result(stripKnownExtension(file.getFileName().toString()), materials);
    }

    /**
     * Compares case-insensitively but cuts the original string, so House.Litematic becomes House.
     */
    private static String stripKnownExtension(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : List.of(".litematic", ".schematic", ".schem")) {
            if (lower.endsWith(ext)) {
                return name.substring(0, name.length() - ext.length());
            }
        }
        return name;
    }

    /**
     * Peeks at the first two bytes: mark(2) lets reset rewind after reading them, so the returned
     * stream starts at byte 0 whether or not it is wrapped. 0x1f 0x8b is the gzip magic number;
     * anything else is read as uncompressed NBT, and an empty file, where both reads give -1, gets
     * the plain buffered stream.
     */
    private static InputStream gzipIfNeeded(InputStream raw) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(raw);
        buffered.mark(2);
        int b1 = buffered.read();
        int b2 = buffered.read();
        buffered.reset();
        if (b1 == 0x1f && b2 == 0x8b) {
            return new GZIPInputStream(buffered);
        }
        return buffered;
    }

    /**
     * Every entry under Regions is counted into the same out map, so totals add up across regions;
     * without a Regions compound the root itself is tried as a single region.
     */
    private static void readLitematic(Object root, Map<String, Integer> out) {
        Map<?, ?> rootMap = asMap(root);
        Map<?, ?> regions = asMap(rootMap.get("Regions"));
        if (!regions.isEmpty()) {
            for (Object value : regions.values()) {
                readLitematicRegion(value, out);
            }
            return;
        }
        readLitematicRegion(root, out);
    }

    /**
     * Decodes one region: palette entries give block names, BlockStates packs one palette index
     * per block at a fixed bit width, and Size gives how many blocks to decode.
     */
    private static void readLitematicRegion(Object regionObject, Map<String, Integer> out) {
        Map<?, ?> region = asMap(regionObject);
        List<?> palette = asList(region.get("BlockStatePalette"));
        long[] states = asLongArray(region.get("BlockStates"));
        Map<?, ?> size = asMap(region.get("Size"));
        // Math.abs makes a product of negative axis sizes positive; a missing axis reads as 0,
        // making the volume 0.
        int volume = Math.abs(asInt(size.get("x"), 0) * asInt(size.get("y"), 0) * asInt(size.get("z"), 0));
        if (volume <= 0 && states.length > 0) {
            // Size missing: estimate the volume from the packed state array.
            volume = states.length * 64;
        }
        if (palette.isEmpty() || states.length == 0 || volume <= 0) return;

        // Bit width is ceil(log2(palette size)) with a floor of 2: a 5-entry palette gives 3 bits
        // and mask 0b111, while a 1- or 2-entry palette still uses 2 bits.
        int bits = Math.max(2, ceilLog2(palette.size()));
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        for (int i = 0; i < volume; i++) {
            int paletteIndex = paletteIndex(states, i, bits, mask);
            // Positions past the array come back from paletteIndex as -1, and values the palette
            // does not cover are skipped instead of throwing.
            if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
            String blockId = blockNameFromPaletteEntry(palette.get(paletteIndex));
            addBlock(out, blockId, 1);
        }
    }

    private static void readSpongeSchem(Object root, Map<String, Integer> out) {
        // Try a Sponge-style name->index palette with varint block data first, then fall back to
        // packed long-array palette states anywhere in the tree.
        if (readAnySpongePaletteData(root, out)) return;
        readAnyPackedPaletteStates(root, out);
    }

    /**
     * Depth-first search for the first map holding a compound palette (name to number) and a byte
     * array of block data; keys are tried in both capitalized and lowercase spellings.
     */
    private static boolean readAnySpongePaletteData(Object node, Map<String, Integer> out) {
        if (node instanceof Map<?, ?> map) {
            Map<?, ?> palette = asMap(firstNonNull(map.get("Palette"), map.get("palette")));
            byte[] blockData = asByteArray(firstNonNull(
                    map.get("BlockData"), map.get("Data"), map.get("blockData"), map.get("data")));
            if (!palette.isEmpty() && blockData.length > 0 && paletteLooksLikeBlocks(palette)) {
                String[] indexToBlock = buildSpongePalette(palette);
                int before = out.size();
                readSpongeBlockData(blockData, indexToBlock, out);
                // out is shared, so this returns true as soon as out holds any entry; if decoding
                // added nothing, the search continues into this map's children.
                if (out.size() > before || !out.isEmpty()) return true;
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Biomes subtrees are not searched, so a biome palette with the same palette/data
                // shape is not counted as blocks.
                if (!"Biomes".equalsIgnoreCase(String.valueOf(e.getKey())) && readAnySpongePaletteData(e.getValue(), out)) return true;
            }
        } else if (node instanceof List<?> list) {
            for (Object value : list) {
                if (readAnySpongePaletteData(value, out)) return true;
            }
        }
        return false;
    }

    /**
     * Unlike the Sponge search this does not stop at a match: every map in the tree with a list
     * palette and long-array states adds its counts to out.
     */
    private static void readAnyPackedPaletteStates(Object node, Map<String, Integer> out) {
        if (node instanceof Map<?, ?> map) {
            readPackedPaletteStatesFromMap(map, out);
            for (Object value : map.values()) readAnyPackedPaletteStates(value, out);
        } else if (node instanceof List<?> list) {
            for (Object value : list) readAnyPackedPaletteStates(value, out);
        }
    }

    private static void readPackedPaletteStatesFromMap(Map<?, ?> map, Map<String, Integer> out) {
        // Palette must be a list here; a compound-valued Palette, as in the Sponge layout, reads
        // as empty and this map is skipped.
        List<?> palette = asList(firstNonNull(map.get("BlockStatePalette"), map.get("Palette")));
        long[] states = asLongArray(firstNonNull(map.get("BlockStates"), map.get("BlockData")));
        if (palette.isEmpty() || states.length == 0) return;
        int volume = volumeFromMap(map);
        // Without dimensions every bit slot of the array is tried; slots whose long index runs
        // past the array return -1 and are skipped.
        if (volume <= 0) {
            volume = states.length * 64;
        }
        int bits = Math.max(2, ceilLog2(palette.size()));
        long mask = bits >= 64 ? -1L : ((1L << bits) - 1L);
        for (int i = 0; i < volume; i++) {
            int paletteIndex = paletteIndex(states, i, bits, mask);
            if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
            addBlock(out, blockNameFromPaletteEntry(palette.get(paletteIndex)), 1);
        }
    }

    /**
     * Prefers Width/Height/Length, then a Size compound with x/y/z in either case; returns 0
     * unless all three values from one source are positive.
     */
    private static int volumeFromMap(Map<?, ?> map) {
        int width = asInt(firstNonNull(map.get("Width"), map.get("width")), 0);
        int height = asInt(firstNonNull(map.get("Height"), map.get("height")), 0);
        int length = asInt(firstNonNull(map.get("Length"), map.get("LengthZ"), map.get("length")), 0);
        if (width > 0 && height > 0 && length > 0) return Math.abs(width * height * length);
        Map<?, ?> size = asMap(map.get("Size"));
        int x = asInt(firstNonNull(size.get("x"), size.get("X")), 0);
        int y = asInt(firstNonNull(size.get("y"), size.get("Y")), 0);
        int z = asInt(firstNonNull(size.get("z"), size.get("Z")), 0);
        return x > 0 && y > 0 && z > 0 ? Math.abs(x * y * z) : 0;
    }

    /**
     * Examines up to 8 numeric-valued entries and ignores the others; the result is true whenever
     * at least one numeric entry was examined, so only a palette with no numeric values is
     * rejected.
     */
    private static boolean paletteLooksLikeBlocks(Map<?, ?> palette) {
        if (palette.isEmpty()) return false;
        int checked = 0;
        int good = 0;
        for (Map.Entry<?, ?> e : palette.entrySet()) {
            if (!(e.getValue() instanceof Number)) continue;
            String key = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
            checked++;
            if (key.contains(":")) good++;
            if (key.startsWith("minecraft:") || key.contains("[")) good++;
            if (checked >= 8) break;
        }
        return good > 0 || checked > 0;
    }

    /**
     * Inverts name-to-index into an index-to-name array sized by the largest index: {stone:0,
     * dirt:2} gives [stone, null, dirt]. Gaps stay null, and blockToItemId turns null into an
     * empty id, so data pointing at a gap counts nothing; negative indices are dropped.
     */
    private static String[] buildSpongePalette(Map<?, ?> palette) {
        int max = -1;
        for (Object value : palette.values()) {
            if (value instanceof Number n) max = Math.max(max, n.intValue());
        }
        String[] indexToBlock = new String[Math.max(0, max + 1)];
        for (Map.Entry<?, ?> e : palette.entrySet()) {
            if (!(e.getValue() instanceof Number n)) continue;
            int index = n.intValue();
            if (index >= 0 && index < indexToBlock.length) {
                indexToBlock[index] = String.valueOf(e.getKey());
            }
        }
        return indexToBlock;
    }

    /**
     * Each block is one varint palette index; out-of-range or undecodable values are skipped and
     * reading goes on until the bytes run out.
     */
    private static void readSpongeBlockData(byte[] blockData, String[] indexToBlock, Map<String, Integer> out) {
        ByteArrayInputStream in = new ByteArrayInputStream(blockData);
        while (in.available() > 0) {
            int paletteIndex = readVarInt(in);
            if (paletteIndex < 0 || paletteIndex >= indexToBlock.length) continue;
            addBlock(out, indexToBlock[paletteIndex], 1);
        }
    }

    /**
     * Base-128 varint: each byte gives 7 bits, lowest group first, and a set high bit means
     * another byte follows. Bytes 0xAC 0x02 decode to 44 + (2 << 7) = 300. Returns -1 if the bytes
     * end mid-value or five bytes pass without a final byte; five bytes cover 35 bits, enough for
     * a 32-bit int.
     */
    private static int readVarInt(ByteArrayInputStream in) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (in.available() <= 0) return -1;
            int b = in.read();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        return -1;
    }

    /**
     * Classic layout: one id byte per block in Blocks, with an optional AddBlocks array adding
     * four high bits per block and Data giving a 4-bit variant.
     */
    private static void readClassicSchematic(Object root, Map<String, Integer> out) {
        Map<?, ?> map = asMap(root);
        byte[] blocks = asByteArray(map.get("Blocks"));
        byte[] data = asByteArray(map.get("Data"));
        byte[] addBlocks = asByteArray(map.get("AddBlocks"));
        if (blocks.length == 0) return;

        for (int i = 0; i < blocks.length; i++) {
            int id = blocks[i] & 0xff;
            if (addBlocks.length > 0) {
                // AddBlocks packs two blocks per byte: even indices take the low nibble, odd
                // indices the high one. For i = 3 and byte 0x52 the extra bits are 5, so id gains
                // 5 << 8 = 0x500.
                int nibble = addBlocks[i >> 1] & 0xff;
                int extra = (i & 1) == 0 ? (nibble & 0x0f) : ((nibble >> 4) & 0x0f);
                id |= extra << 8;
            }
            // Blocks past the end of Data are read with variant 0.
            int meta = i < data.length ? (data[i] & 0x0f) : 0;
            addBlock(out, legacyBlockToModernItem(id, meta), 1);
        }
    }

    /**
     * Returns the first non-null argument, so callers can try alternative key spellings in order;
     * null when all are missing.
     */
    private static Object firstNonNull(Object... values) {
        for (Object v : values) if (v != null) return v;
        return null;
    }

    /**
     * Palette entries may be plain strings or compounds with a Name field; anything else gives an
     * empty name, which addBlock drops.
     */
    private static String blockNameFromPaletteEntry(Object entry) {
        if (entry instanceof String s) return s;
        Map<?, ?> state = asMap(entry);
        Object nameObj = state.get("Name");
        return nameObj == null ? "" : String.valueOf(nameObj);
    }

    /**
     * Single point where counts enter out: blank ids are dropped, and count is raised to at least
     * 1 before it is summed into any existing total.
     */
    private static void addBlock(Map<String, Integer> out, String blockId, int count) {
        String itemId = blockToItemId(blockId);
        if (itemId.isBlank()) return;
        out.merge(itemId, Math.max(1, count), Integer::sum);
    }

    /**
     * Finds the bits-wide field for blockIndex in longs filled from bit 0 upward, where a field
     * may run on into the next long. With bits 5 and blockIndex 12: bitIndex 60, longIndex 0,
     * startOffset 60. The top 4 bits of states[0] are taken, and because endOffset 65 exceeds 64,
     * the low bit of states[1] is shifted in at position 4 before masking to 5 bits.
     */
    private static int paletteIndex(long[] states, int blockIndex, int bits, long mask) {
        // Computed as a long so a large block index times the bit width does not overflow int.
        long bitIndex = (long) blockIndex * bits;
        int longIndex = (int) (bitIndex >>> 6);
        int startOffset = (int) (bitIndex & 63L);
        if (longIndex < 0 || longIndex >= states.length) return -1;
        long value = states[longIndex] >>> startOffset;
        int endOffset = startOffset + bits;
        // If there is no next long, the field is cut short and only the bits available are
        // returned.
        if (endOffset > 64 && longIndex + 1 < states.length) {
            value |= states[longIndex + 1] << (64 - startOffset);
        }
        return (int) (value & mask);
    }

    /**
     * Bits needed to hold indices 0..value-1, the bit length of value-1 with a minimum of 1: 5
     * gives 3, 16 gives 4, 17 gives 5, and 0 or 1 give 1.
     */
    private static int ceilLog2(int value) {
        int bits = 0;
        int max = Math.max(1, value - 1);
        while (max > 0) {
            bits++;
            max >>= 1;
        }
        return bits;
    }

    /**
     * Turns a block state string into an item id. ' Oak_Wall_Sign[facing=north]' is trimmed and
     * lower-cased, cut at '[', given no extra namespace since it has none yet... then minecraft:
     * is prepended and the wall form maps to minecraft:oak_sign. An empty result makes addBlock
     * skip the block.
     */
    private static String blockToItemId(String blockId) {
        if (blockId == null) return "";
        String id = blockId.trim().toLowerCase(Locale.ROOT);
        int props = id.indexOf('[');
        // The props > 0 test leaves a string that starts with '[' uncut.
        if (props > 0) id = id.substring(0, props);
        if (id.isBlank()) return "";
        if (!id.contains(":")) id = "minecraft:" + id;

        // Non-material/world marker blocks are intentionally ignored.
        if (id.equals("minecraft:air") || id.equals("minecraft:cave_air") || id.equals("minecraft:void_air")) return "";
        if (id.equals("minecraft:water") || id.equals("minecraft:lava")) return "";

        // Wall variants collapse into the same inventory item as their base block.
        if (id.endsWith("_wall_sign")) return id.replace("_wall_sign", "_sign");
        // Checked on its own because a hanging-sign id does not end with _wall_sign.
        if (id.endsWith("_wall_hanging_sign")) return id.replace("_wall_hanging_sign", "_hanging_sign");
        if (id.endsWith("_wall_banner")) return id.replace("_wall_banner", "_banner");
        if (id.equals("minecraft:wall_torch")) return "minecraft:torch";
        if (id.equals("minecraft:redstone_wall_torch")) return "minecraft:redstone_torch";
        if (id.equals("minecraft:soul_wall_torch")) return "minecraft:soul_torch";

        // Plant blocks keep their block id.
        if (id.endsWith("_stem") || id.endsWith("_crop") || id.endsWith("_sapling")) return id;

        return id;
    }

    /**
     * Maps a legacy numeric id and a 4-bit variant to a namespaced item id; ids not listed return
     * an empty string, so addBlock drops them.
     */
    private static String legacyBlockToModernItem(int id, int meta) {
        return switch (id) {
            case 0 -> "";
            case 1 -> switch (meta) {
                case 1 -> "minecraft:granite";
                case 2 -> "minecraft:polished_granite";
                case 3 -> "minecraft:diorite";
                case 4 -> "minecraft:polished_diorite";
                case 5 -> "minecraft:andesite";
                case 6 -> "minecraft:polished_andesite";
                default -> "minecraft:stone";
            };
            case 2 -> "minecraft:grass_block";
            case 3 -> meta == 1 ? "minecraft:coarse_dirt" : (meta == 2 ? "minecraft:podzol" : "minecraft:dirt");
            case 4 -> "minecraft:cobblestone";
            case 5 -> legacyWood("planks", meta);
            case 17 -> legacyWood("log", meta);
            case 18 -> legacyWood("leaves", meta);
            case 12 -> meta == 1 ? "minecraft:red_sand" : "minecraft:sand";
            case 13 -> "minecraft:gravel";
            case 14 -> "minecraft:gold_ore";
            case 15 -> "minecraft:iron_ore";
            case 16 -> "minecraft:coal_ore";
            case 20 -> "minecraft:glass";
            case 22 -> "minecraft:lapis_block";
            case 24 -> meta == 1 ? "minecraft:chiseled_sandstone" : (meta == 2 ? "minecraft:cut_sandstone" : "minecraft:sandstone");
            case 35 -> legacyWool(meta);
            case 41 -> "minecraft:gold_block";
            case 42 -> "minecraft:iron_block";
            case 45 -> "minecraft:bricks";
            case 46 -> "minecraft:tnt";
            case 47 -> "minecraft:bookshelf";
            case 48 -> "minecraft:mossy_cobblestone";
            case 49 -> "minecraft:obsidian";
            case 53 -> "minecraft:oak_stairs";
            case 58 -> "minecraft:crafting_table";
            case 61, 62 -> "minecraft:furnace";
            case 67 -> "minecraft:cobblestone_stairs";
            case 54, 146 -> "minecraft:chest";
            case 56 -> "minecraft:diamond_ore";
            case 57 -> "minecraft:diamond_block";
            case 80 -> "minecraft:snow_block";
            case 82 -> "minecraft:clay";
            case 87 -> "minecraft:netherrack";
            case 88 -> "minecraft:soul_sand";
            case 89 -> "minecraft:glowstone";
            case 98 -> switch (meta) {
                case 1 -> "minecraft:mossy_stone_bricks";
                case 2 -> "minecraft:cracked_stone_bricks";
                case 3 -> "minecraft:chiseled_stone_bricks";
                default -> "minecraft:stone_bricks";
            };
            case 103 -> "minecraft:melon";
            case 108 -> "minecraft:brick_stairs";
            case 109 -> "minecraft:stone_brick_stairs";
            case 112 -> "minecraft:nether_bricks";
            case 121 -> "minecraft:end_stone";
            case 129 -> "minecraft:emerald_ore";
            case 133 -> "minecraft:emerald_block";
            case 152 -> "minecraft:redstone_block";
            case 155 -> meta == 1 ? "minecraft:chiseled_quartz_block" : (meta == 2 ? "minecraft:quartz_pillar" : "minecraft:quartz_block");
            case 172 -> "minecraft:terracotta";
            case 173 -> "minecraft:coal_block";
            case 179 -> meta == 1 ? "minecraft:chiseled_red_sandstone" : (meta == 2 ? "minecraft:cut_red_sandstone" : "minecraft:red_sandstone");
            case 159 -> legacyTerracotta(meta);
            case 162 -> (meta & 1) == 1 ? "minecraft:dark_oak_log" : "minecraft:acacia_log";
            case 174 -> "minecraft:packed_ice";
            default -> "";
        };
    }

    /**
     * Only the low two bits of meta pick the wood type and the other bits are ignored; planks and
     * leaves get their own suffix, and any other kind gets _log.
     */
    private static String legacyWood(String kind, int meta) {
        String wood = switch (meta & 0x03) {
            case 1 -> "spruce";
            case 2 -> "birch";
            case 3 -> "jungle";
            default -> "oak";
        };
        if (kind.equals("planks")) return "minecraft:" + wood + "_planks";
        if (kind.equals("leaves")) return "minecraft:" + wood + "_leaves";
        return "minecraft:" + wood + "_log";
    }

    /**
     * The low nibble selects the color in the listed order, with 0 as white.
     */
    private static String legacyWool(int meta) {
        String color = switch (meta & 0x0f) {
            case 1 -> "orange";
            case 2 -> "magenta";
            case 3 -> "light_blue";
            case 4 -> "yellow";
            case 5 -> "lime";
            case 6 -> "pink";
            case 7 -> "gray";
            case 8 -> "light_gray";
            case 9 -> "cyan";
            case 10 -> "purple";
            case 11 -> "blue";
            case 12 -> "brown";
            case 13 -> "green";
            case 14 -> "red";
            case 15 -> "black";
            default -> "white";
        };
        return "minecraft:" + color + "_wool";
    }

    /**
     * Same color order as legacyWool, with a _terracotta suffix.
     */
    private static String legacyTerracotta(int meta) {
        String color = switch (meta & 0x0f) {
            case 1 -> "orange";
            case 2 -> "magenta";
            case 3 -> "light_blue";
            case 4 -> "yellow";
            case 5 -> "lime";
            case 6 -> "pink";
            case 7 -> "gray";
            case 8 -> "light_gray";
            case 9 -> "cyan";
            case 10 -> "purple";
            case 11 -> "blue";
            case 12 -> "brown";
            case 13 -> "green";
            case 14 -> "red";
            case 15 -> "black";
            default -> "white";
        };
        return "minecraft:" + color + "_terracotta";
    }

    /**
     * Parses a file the same way as read and returns a one-line summary of its tag tree, joined
     * with '; ' and capped at 24 entries. Any Throwable, including I/O and parse failures, becomes
     * a 'debug failed' string naming the exception's simple class instead of being thrown.
     */
    public static String describeStructure(Path file) {
        try {
            Object root;
            try (InputStream raw = Files.newInputStream(file); InputStream in = gzipIfNeeded(raw); DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
                root = new Reader(data).readNamedRoot();
            }
            List<String> lines = new ArrayList<>();
            describeNode("root", root, lines, 0, 24);
            return String.join("; ", lines);
        } catch (Throwable t) {
            return "debug failed: " + t.getClass().getSimpleName();
        }
    }

    /**
     * Recursion stops at limit lines or below depth 4. Maps list their keys and recurse into
     * nested maps and lists; scalar children are listed only for keys isInterestingKey accepts,
     * and only by type. Lists report their size and descend into their first element only.
     */
    private static void describeNode(String path, Object node, List<String> out, int depth, int limit) {
        if (out.size() >= limit || depth > 4) return;
        if (node instanceof Map<?, ?> map) {
            out.add(path + " keys=" + map.keySet());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = e.getValue();
                String child = path + "/" + e.getKey();
                if (v instanceof Map || v instanceof List) describeNode(child, v, out, depth + 1, limit);
                else if (isInterestingKey(String.valueOf(e.getKey()))) out.add(child + "=" + typeName(v));
                // Checked again after each child so a deep subtree that reached the limit also
                // stops its siblings.
                if (out.size() >= limit) return;
            }
        } else if (node instanceof List<?> list) {
            out.add(path + " list(" + list.size() + ")");
            if (!list.isEmpty()) describeNode(path + "[0]", list.get(0), out, depth + 1, limit);
        }
    }

    /**
     * Case-insensitive: a substring match for palette and block, an exact match for data, blocks,
     * width, height and length.
     */
    private static boolean isInterestingKey(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        return k.contains("palette") || k.contains("block") || k.equals("data") || k.equals("blocks") || k.equals("width") || k.equals("height") || k.equals("length");
    }

    /**
     * Arrays show their length instead of their contents; boxed numbers and strings show their
     * class name.
     */
    private static String typeName(Object value) {
        if (value == null) return "null";
        if (value instanceof byte[] b) return "byte[" + b.length + "]";
        if (value instanceof int[] i) return "int[" + i.length + "]";
        if (value instanceof long[] l) return "long[" + l.length + "]";
        return value.getClass().getSimpleName();
    }

    /**
     * These helpers return an empty value of the expected type for null or a mismatched tag, so
     * parsers can chain lookups without null checks and simply find nothing to count.
     */
    private static Map<?, ?> asMap(Object object) {
        return object instanceof Map<?, ?> map ? map : Map.of();
    }

    private static List<?> asList(Object object) {
        return object instanceof List<?> list ? list : List.of();
    }

    private static long[] asLongArray(Object object) {
        return object instanceof long[] arr ? arr : new long[0];
    }

    private static byte[] asByteArray(Object object) {
        return object instanceof byte[] arr ? arr : new byte[0];
    }

    /**
     * Any boxed Number is accepted; a Long is truncated by intValue.
     */
    private static int asInt(Object object, int fallback) {
        return object instanceof Number n ? n.intValue() : fallback;
    }

    /**
     * Recursive NBT parser over a big-endian stream: each tag starts with a type byte, compound
     * entries add a modified-UTF-8 name, and payloads become boxed numbers, String,
     * byte[]/int[]/long[], List<Object> or LinkedHashMap. One instance is used per stream.
     */
    private static final class Reader {
        /**
         * Limit on nested lists and compounds, so deeply nested input ends in IOException instead
         * of exhausting the call stack.
         */
        private static final int MAX_DEPTH = 512;
        /**
         * Upper bound on up-front list and array allocation; a length field larger than this grows
         * storage only as elements are actually read.
         */
        private static final int INITIAL_CAPACITY = 1024;

        private final DataInputStream in;
        /**
         * Number of lists and compounds currently open.
         */
        private int depth;

        Reader(DataInputStream in) {
            this.in = in;
        }

        /**
         * A leading type 0 (end tag) yields an empty map; otherwise the root's name is read and
         * discarded.
         */
        Object readNamedRoot() throws IOException {
            int type = in.readUnsignedByte();
            if (type == 0) return Map.of();
            in.readUTF(); // Root name, usually empty.
            return readPayload(type);
        }

        /**
         * Type numbers follow the NBT tag ids; an unknown id aborts the parse because its payload
         * length cannot be known.
         */
        private Object readPayload(int type) throws IOException {
            return switch (type) {
                case 1 -> in.readByte();
                case 2 -> in.readShort();
                case 3 -> in.readInt();
                case 4 -> in.readLong();
                case 5 -> in.readFloat();
                case 6 -> in.readDouble();
                case 7 -> readByteArray();
                case 8 -> in.readUTF();
                case 9 -> readList();
                case 10 -> readCompound();
                case 11 -> readIntArray();
                case 12 -> readLongArray();
                default -> throw new IOException("Unsupported NBT tag type: " + type);
            };
        }

        private byte[] readByteArray() throws IOException {
            // A negative length is read as 0; readNBytes returns fewer bytes at end of stream,
            // which is reported as EOFException.
            int len = Math.max(0, in.readInt());
            byte[] data = in.readNBytes(len);
            if (data.length != len) throw new EOFException();
            return data;
        }

        /**
         * Counts one more nesting level; on overflow the counter is restored before throwing so
         * depth stays consistent.
         */
        private void enter() throws IOException {
            if (++depth > MAX_DEPTH) {
                depth--;
                throw new IOException("NBT nesting exceeds " + MAX_DEPTH);
            }
        }

        /**
         * All elements share one type, given once before the count; the finally block undoes enter
         * whether reading succeeds or fails.
         */
        private List<Object> readList() throws IOException {
            enter();
            try {
                int elementType = in.readUnsignedByte();
                int len = Math.max(0, in.readInt());
                List<Object> list = new ArrayList<>(Math.min(len, INITIAL_CAPACITY));
                for (int i = 0; i < len; i++) list.add(readPayload(elementType));
                return list;
            } finally {
                depth--;
            }
        }

        /**
         * Entries run until an end tag (type 0); a repeated name overwrites the earlier value but
         * keeps its original position.
         */
        private Map<String, Object> readCompound() throws IOException {
            enter();
            try {
                Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    int type = in.readUnsignedByte();
                    if (type == 0) break;
                    String name = in.readUTF();
                    map.put(name, readPayload(type));
                }
                return map;
            } finally {
                depth--;
            }
        }

        /**
         * Starts at no more than INITIAL_CAPACITY elements and doubles when full, capped at len:
         * len 3000 grows 1024, 2048, 3000. A truncated stream throws EOFException from readInt
         * before a large array is built.
         */
        private int[] readIntArray() throws IOException {
            int len = Math.max(0, in.readInt());
            int[] data = new int[Math.min(len, INITIAL_CAPACITY)];
            for (int i = 0; i < len; i++) {
                if (i == data.length) data = Arrays.copyOf(data, (int) Math.min(len, (long) data.length * 2));
                data[i] = in.readInt();
            }
            return data;
        }

        /**
         * Same growth as readIntArray, reading 8-byte values.
         */
        private long[] readLongArray() throws IOException {
            int len = Math.max(0, in.readInt());
            long[] data = new long[Math.min(len, INITIAL_CAPACITY)];
            for (int i = 0; i < len; i++) {
                if (i == data.length) data = Arrays.copyOf(data, (int) Math.min(len, (long) data.length * 2));
                data[i] = in.readLong();
            }
            return data;
        }
    }
}
