/*
 * Identifies a container block waiting for a link action by its dimension, position, block id and
 * the block positions it spans. Positions are stored immutable, and the span list is deduplicated
 * and never empty, falling back to the single position.
 */
package com.torrato.minenet.client.core;

import java.util.List;

import net.minecraft.core.BlockPos;

public record PendingTarget(String dimension, BlockPos pos, String blockId, List<BlockPos> linkedPositions) {
    public PendingTarget(String dimension, BlockPos pos, String blockId) {
        this(dimension, pos, blockId, List.of(pos.immutable()));
    }

    public PendingTarget {
        pos = pos.immutable();
        if (linkedPositions == null || linkedPositions.isEmpty()) {
            linkedPositions = List.of(pos);
        } else {
            linkedPositions = linkedPositions.stream().map(BlockPos::immutable).distinct().toList();
        }
    }

    public String key() {
        return dimension + ":" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
