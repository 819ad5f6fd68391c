/*
 * Scores an item id by the first substring that matches in a fixed priority chain, so the order of
 * the checks decides the result. Stronger materials are tested before weaker ones and before item
 * types. A null id scores 0, and an unmatched id scores 5000, which is above wood, stone and dirt
 * but below tools and armour.
 */
package com.torrato.minenet.client.core;

import java.util.Locale;

/** Small static value ranking for item ids. */
public final class ItemValueRank {
    private ItemValueRank() {
    }

    public static int of(String itemId) {
        if (itemId == null) return 0;
        String id = itemId.toLowerCase(Locale.ROOT);
        // First hit wins. "netherite_sword" scores 100000 because netherite is checked before
        // sword.
        if (id.contains("netherite")) return 100_000;
        if (id.contains("elytra")) return 96_000;
        if (id.contains("dragon_egg")) return 95_000;
        if (id.contains("nether_star") || id.contains("beacon")) return 90_000;
        if (id.contains("totem_of_undying")) return 85_000;
        if (id.contains("enchanted_golden_apple")) return 82_000;
        if (id.contains("shulker_box")) return 78_000;
        if (id.contains("end_crystal")) return 76_000;
        if (id.contains("ancient_debris")) return 74_000;
        if (id.contains("diamond")) return 70_000;
        if (id.contains("emerald")) return 62_000;
        // Checked before the generic gold test, so "golden_apple" scores 58000, not 52000. The
        // enchanted variant was already caught above at 82000.
        if (id.contains("golden_apple")) return 58_000;
        if (id.contains("gold") || id.contains("golden")) return 52_000;
        if (id.contains("iron")) return 42_000;
        if (id.contains("copper")) return 30_000;
        if (id.contains("redstone")) return 28_000;
        if (id.contains("lapis") || id.contains("quartz")) return 25_000;
        if (id.contains("coal")) return 18_000;
        // Only reached when no material matched. "iron_pickaxe" scores 42000, while
        // "wooden_pickaxe" scores 8000 here, before the wood check can apply.
        if (id.contains("sword") || id.contains("pickaxe") || id.contains("axe") || id.contains("shovel") || id.contains("hoe")) return 8_000;
        if (id.contains("helmet") || id.contains("chestplate") || id.contains("leggings") || id.contains("boots")) return 7_500;
        if (id.contains("book") || id.contains("potion") || id.contains("map")) return 6_000;
        if (id.contains("log") || id.contains("planks") || id.contains("wood")) return 3_000;
        if (id.contains("stone") || id.contains("deepslate") || id.contains("cobblestone")) return 2_000;
        if (id.contains("dirt") || id.contains("sand") || id.contains("gravel")) return 1_000;
        // Fallback for any id that contains none of the fragments above.
        return 5_000;
    }
}
