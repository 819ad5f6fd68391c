/*
 * Matches free-text searches against items and metadata using two tables filled once at class
 * load. Query aliases group search words under a canonical key, and item aliases list id fragments
 * that belong to some of those keys. canonicalQueries expands a query into its normalized text
 * plus every alias group it hits. matchesItem tries a plain substring match, then the expanded
 * aliases, then the item fragments. matchesMeta checks a group and tags against the expanded set.
 * Inputs pass through normalize, so case and surrounding spaces do not matter.
 */
package com.torrato.minenet.client.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Lightweight RU/EN aliases for item metadata. Exact item-id matching still comes first. */
public final class ItemSearchTags {
    /**
     * Canonical key to its search words, in insertion order so expansions come out in a stable
     * order. Each set also holds its own key, because alias adds it.
     */
    private static final Map<String, Set<String>> QUERY_ALIASES = new LinkedHashMap<>();
    /**
     * Id fragments per canonical key. Only iron, redstone, food and building have entries, so
     * other groups match through their words alone.
     */
    private static final Map<String, Set<String>> ITEM_ALIASES = new LinkedHashMap<>();

    static {
        alias("iron", "iron", "железо", "железный", "железная", "железные", "железн", "fe", "металл");
        alias("food", "food", "еда", "пища", "мясо", "рыба", "хлеб", "apple", "bread", "beef", "pork", "chicken", "mutton", "cod", "salmon", "potato", "carrot", "cookie", "cake");
        alias("redstone", "redstone", "редстоун", "редстоуновый", "красная пыль", "пыль", "механизм", "механизмы");
        alias("wood", "wood", "дерево", "дуб", "ель", "берёза", "бревно", "доски", "planks", "log", "oak", "spruce", "birch", "jungle", "acacia", "mangrove", "cherry", "crimson", "warped");
        alias("diamond", "diamond", "алмаз", "алмазный", "алмазная", "алмазные");
        alias("gold", "gold", "золото", "золотой", "золотая", "золотые");
        alias("copper", "copper", "медь", "медный", "медная", "медные");
        alias("stone", "stone", "камень", "камн", "deepslate", "slate", "cobble", "сланец", "булыжник");
        alias("tools", "tools", "tool", "инструмент", "инструменты", "кирка", "топор", "лопата", "мотыга", "меч", "pickaxe", "axe", "shovel", "hoe", "sword");
        alias("building", "building", "blocks", "блоки", "стройка", "строительные", "строительство");

        itemAlias("iron", "anvil", "hopper", "cauldron", "chain", "shears", "flint_and_steel", "bucket", "minecart", "compass", "crossbow", "shield", "blast_furnace", "heavy_weighted_pressure_plate", "piston", "smithing_table", "stonecutter", "tripwire_hook");
        itemAlias("redstone", "piston", "observer", "dispenser", "dropper", "hopper", "comparator", "repeater", "target", "daylight_detector", "note_block", "lever", "button", "pressure_plate", "tripwire_hook", "rail", "detector_rail", "activator_rail", "powered_rail", "tnt");
        itemAlias("food", "apple", "bread", "beef", "porkchop", "chicken", "mutton", "rabbit", "cod", "salmon", "potato", "carrot", "beetroot", "cookie", "cake", "pumpkin_pie", "melon_slice", "sweet_berries", "glow_berries", "mushroom_stew", "suspicious_stew", "golden_carrot");
        itemAlias("building", "planks", "log", "stone", "brick", "concrete", "glass", "wool", "slab", "stairs", "wall", "terracotta", "deepslate", "sandstone");
    }

    private ItemSearchTags() {
    }

    public static Set<String> canonicalQueries(String query) {
        String q = normalize(query);
        Set<String> out = new LinkedHashSet<>();
        if (q.isEmpty()) return out;
        out.add(q);
        for (Map.Entry<String, Set<String>> e : QUERY_ALIASES.entrySet()) {
            for (String alias : e.getValue()) {
                // A hit is an exact match, or a prefix either way when both strings are longer
                // than two characters. "diam" is a prefix of "diamond" and pulls in the whole
                // diamond group. "fe" matches only by equality. The break stops after the first
                // hit in a group, but one query can still add several groups.
                if (alias.equals(q) || (Math.min(alias.length(), q.length()) > 2 && (alias.startsWith(q) || q.startsWith(alias)))) {
                    out.add(e.getKey());
                    out.addAll(e.getValue());
                    break;
                }
            }
        }
        return out;
    }

    public static boolean matchesItem(String query, String itemId, String itemName) {
        String q = normalize(query);
        // An empty or null query matches every item.
        if (q.isEmpty()) return true;
        String id = normalize(itemId);
        String name = normalize(itemName);
        if (id.contains(q) || name.contains(q)) return true;
        Set<String> aliases = canonicalQueries(query);
        // Aliases of two characters or fewer are skipped here, so a short alias like "fe" cannot
        // match ids that merely contain those letters. The query itself was already checked above.
        for (String alias : aliases) if (alias.length() > 2 && (id.contains(alias) || name.contains(alias))) return true;
        // Last stage: any fragment listed under an expanded key matches. For query "iron", id
        // "minecraft:hopper" fails the substring checks but hits the fragment "hopper".
        for (String canonical : aliases) {
            Set<String> itemTokens = ITEM_ALIASES.get(canonical);
            if (itemTokens == null) continue;
            for (String token : itemTokens) if (id.contains(token) || name.contains(token)) return true;
        }
        return false;
    }

    /**
     * tags must be non-null because it is iterated directly. group may be null, since normalize
     * turns it into an empty string, which containsAny rejects.
     */
    public static boolean matchesMeta(String query, String group, Collection<String> tags) {
        String q = normalize(query);
        if (q.isEmpty()) return true;
        Set<String> aliases = canonicalQueries(query);
        if (containsAny(group, aliases)) return true;
        for (String tag : tags) if (containsAny(tag, aliases)) return true;
        return false;
    }

    public static Set<String> normalizeTags(Collection<String> tags) {
        Set<String> out = new LinkedHashSet<>();
        if (tags == null) return out;
        for (String tag : tags) {
            String t = normalize(tag);
            if (!t.isBlank()) out.add(t);
        }
        return out;
    }

    private static boolean containsAny(String value, Set<String> aliases) {
        String v = normalize(value);
        if (v.isBlank()) return false;
        // Containment is checked both ways. For query "wood" the tag "plank" matches because the
        // alias "planks" contains it.
        for (String a : aliases) if (!a.isBlank() && (v.contains(a) || a.contains(v))) return true;
        return false;
    }

    private static void alias(String canonical, String... aliases) {
        // Keys are stored as given, not normalized; all keys passed in the static block are
        // already lowercase.
        Set<String> set = QUERY_ALIASES.computeIfAbsent(canonical, k -> new LinkedHashSet<>());
        set.add(canonical);
        for (String a : aliases) set.add(normalize(a));
    }

    private static void itemAlias(String canonical, String... tokens) {
        Set<String> set = ITEM_ALIASES.computeIfAbsent(canonical, k -> new LinkedHashSet<>());
        for (String t : tokens) set.add(normalize(t));
    }


    /**
     * Null becomes an empty string, so callers can treat a missing value as empty. Locale.ROOT
     * keeps lowercasing the same regardless of the user's locale.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
