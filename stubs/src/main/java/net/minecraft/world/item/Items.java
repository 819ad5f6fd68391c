/* Stand-in for Minecraft's Items (stubs/): a plain list of common vanilla items, registered by id. */
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item WRITTEN_BOOK = register("written_book", 16);
    public static final Item PAPER = register("paper", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);

    static {
        for (String id : List.of("map", "filled_map", "gold_ingot", "cobblestone", "oak_planks", "bread", "stone", "dirt", "sand", "gravel", "glass", "oak_log", "spruce_log", "birch_planks",
                "coal", "redstone", "lapis_lazuli", "emerald", "copper_ingot", "netherite_ingot", "iron_block",
                "gold_block", "diamond_block", "bricks", "stone_bricks", "white_wool", "torch", "chest", "barrel",
                "hopper", "piston", "apple", "cooked_beef", "carrot", "potato", "arrow", "string", "bone", "leather",
                "stick", "flint", "feather", "obsidian", "deepslate", "andesite", "granite", "diorite", "quartz")) {
            register(id, 64);
        }
        // Bucket gets 1 here, while a Minecraft bucket stacks to 16.
        for (String id : List.of("shulker_box", "diamond_sword", "iron_pickaxe", "diamond_pickaxe", "iron_sword", "bow", "shield", "bucket",
                "iron_helmet", "elytra", "totem_of_undying")) {
            register(id, 1);
        }
    }

    private Items() {
    }

    public static void bootstrap() {
    }

    private static Item register(String id, int maxStackSize) {
        return BuiltInRegistries.ITEM.register("minecraft:" + id, new Item(maxStackSize));
    }
}
