/*
 * Holds the block positions to highlight, each tagged with dimension, color and owning container
 * key. For each container key it also holds the item ids to mark inside that container. highlight
 * and highlightContainers replace both collections, addContainers appends targets, and removeAt
 * drops a whole container when given one of its positions. Readers get copies or filtered sets.
 * Containers whose dimension is "player_inventory" are never added.
 */
package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.StorageModels;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class StorageHighlighter {
    /**
     * Record equality covers all four fields, so adding the same position again with another color
     * creates a second set entry.
     */
    public record HighlightTarget(String dimension, BlockPos pos, int color, String containerKey) {}
    private static final int DEFAULT_COLOR = 0xAAFFE000;

    private final Set<HighlightTarget> targets = new LinkedHashSet<>();
    /**
     * Filled only by highlight; highlightContainers empties it and addContainers leaves it
     * unchanged.
     */
    private final Map<String, Set<String>> itemIdsByContainerKey = new LinkedHashMap<>();

    public void highlight(List<StorageModels.ItemLocation> locations) {
        targets.clear();
        itemIdsByContainerKey.clear();
        for (StorageModels.ItemLocation location : locations) {
            if ("player_inventory".equals(location.container().dimension())) continue;
            String key = location.container().key();
            for (BlockPos pos : location.container().linkedPositions()) {
                // There is one target per linked position, so a container spanning two blocks
                // yields two targets with the same key; immutable() keeps the stored position from
                // changing if a mutable one is passed.
                targets.add(new HighlightTarget(location.container().dimension(), pos.immutable(), DEFAULT_COLOR, key));
            }
            // Null or blank item ids are skipped, so a container can be highlighted without any
            // item entry.
            if (location.item() != null && location.item().id() != null && !location.item().id().isBlank()) {
                itemIdsByContainerKey.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(location.item().id());
            }
        }
    }

    public void highlightContainers(List<StorageModels.ContainerSnapshot> containers, int color) {
        targets.clear();
        itemIdsByContainerKey.clear();
        addContainers(containers, color);
    }

    public void addContainers(List<StorageModels.ContainerSnapshot> containers, int color) {
        for (StorageModels.ContainerSnapshot c : containers) {
            if ("player_inventory".equals(c.dimension())) continue;
            String key = c.key();
            for (BlockPos pos : c.linkedPositions()) {
                targets.add(new HighlightTarget(c.dimension(), pos.immutable(), color, key));
            }
        }
    }

    public boolean removeAt(String dimension, BlockPos pos) {
        if (dimension == null || pos == null || targets.isEmpty()) return false;
        String containerKey = null;
        // Only the first target at this position is used to learn the container key.
        for (HighlightTarget target : targets) {
            if (target.dimension().equals(dimension) && target.pos().equals(pos)) {
                containerKey = target.containerKey();
                break;
            }
        }
        if (containerKey != null && !containerKey.isBlank()) {
            String key = containerKey;
            itemIdsByContainerKey.remove(key);
            // Removes every target in this dimension that shares the key, so one block of a
            // multi-block container clears all its blocks; a null or blank key falls back to
            // removing only targets at this exact position.
            return targets.removeIf(other -> other.dimension().equals(dimension) && key.equals(other.containerKey()));
        }
        return targets.removeIf(other -> other.dimension().equals(dimension) && other.pos().equals(pos));
    }

    public void clear() {
        targets.clear();
        itemIdsByContainerKey.clear();
    }

    public boolean hasTargets() { return !targets.isEmpty(); }

    /**
     * Returns an unmodifiable copy; targetsForDimension instead builds a fresh mutable set in
     * insertion order.
     */
    public Set<HighlightTarget> targets() { return Set.copyOf(targets); }

    public Set<HighlightTarget> targetsForDimension(String dimension) {
        Set<HighlightTarget> out = new LinkedHashSet<>();
        for (HighlightTarget target : targets) {
            if (target.dimension().equals(dimension)) out.add(target);
        }
        return out;
    }

    public Set<String> itemIdsForContainer(String containerKey) {
        if (containerKey == null || containerKey.isBlank()) return Set.of();
        Set<String> ids = itemIdsByContainerKey.get(containerKey);
        return ids == null ? Set.of() : Set.copyOf(ids);
    }

    public boolean shouldHighlightItem(String containerKey, String itemId) {
        if (containerKey == null || itemId == null || itemId.isBlank()) return false;
        Set<String> ids = itemIdsByContainerKey.get(containerKey);
        return ids != null && ids.contains(itemId);
    }
}
