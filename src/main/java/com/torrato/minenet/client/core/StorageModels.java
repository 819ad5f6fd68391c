package com.torrato.minenet.client.core;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public final class StorageModels {
    private StorageModels() {}

    public record ItemEntry(String id, String name, int count, ItemStack stack) {}

    public record ItemSummary(String id, String name, int totalCount, ItemStack stack) {}

    public record ItemLocation(ContainerSnapshot container, ItemEntry item) {}

    public record ContainerMeta(String group, Set<String> tags) {}

    public record TodoItem(String id, String name, int required) {}

    public record TodoCandidate(String id, String name, ItemStack stack, int available) {}

    public record ProjectDisplayConfig(String projectId, double offsetX, double offsetY, double offsetZ, int rotationSteps, String layout) {
        /**
         * A null project id becomes empty, and rotation is reduced to 0-3 (-1 gives 3, 5 gives 1).
         * Layout is upper-cased, and anything other than CENTER, LEFT or RIGHT becomes CENTER
         * ("left" gives LEFT, "top" gives CENTER). Offsets are clamped, e.g. an X of 20 becomes 16
         * and a Y of -9 becomes -8.
         */
        public ProjectDisplayConfig {
            projectId = projectId == null ? "" : projectId;
            rotationSteps = Math.floorMod(rotationSteps, 4);
            layout = layout == null || layout.isBlank() ? "CENTER" : layout.toUpperCase(Locale.ROOT);
            if (!layout.equals("CENTER") && !layout.equals("LEFT") && !layout.equals("RIGHT")) layout = "CENTER";
            offsetX = clamp(offsetX, -16, 16);
            offsetY = clamp(offsetY, -8, 8);
            offsetZ = clamp(offsetZ, -16, 16);
        }
        private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
        public static ProjectDisplayConfig defaults(String projectId) { return new ProjectDisplayConfig(projectId, 1.0, 1.0, 1.0, 0, "CENTER"); }
    }

    public record TodoList(String id, String title, List<TodoItem> items) {
        /**
         * A missing or blank id gets a fresh random UUID. Items are copied with List.copyOf, which
         * rejects null elements.
         */
        public TodoList {
            id = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
            title = title == null || title.isBlank() ? "New project" : title;
            items = items == null ? List.of() : List.copyOf(items);
        }
    }

    public record ContainerSnapshot(String dimension, BlockPos pos, String blockId, List<ItemEntry> items, List<BlockPos> linkedPositions) {
        public ContainerSnapshot(String dimension, BlockPos pos, String blockId, List<ItemEntry> items) {
            this(dimension, pos, blockId, items, List.of(pos.immutable()));
        }

        /**
         * The position list keeps its order, drops duplicates and falls back to pos alone when it
         * is null or empty.
         */
        public ContainerSnapshot {
            pos = pos.immutable();
            items = items == null ? List.of() : List.copyOf(items);
            if (linkedPositions == null || linkedPositions.isEmpty()) {
                linkedPositions = List.of(pos);
            } else {
                linkedPositions = linkedPositions.stream().map(BlockPos::immutable).distinct().toList();
            }
        }

        public String key() {
            return dimension + ":" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
        }

        /**
         * Matches any linked position, not only pos.
         */
        public boolean containsBlock(BlockPos blockPos) {
            for (BlockPos linked : linkedPositions) {
                if (linked.equals(blockPos)) return true;
            }
            return false;
        }

        public int totalItems() {
            int total = 0;
            for (ItemEntry item : items) total += item.count();
            return total;
        }

        /**
         * Records item ids and counts, then linked positions, in list order. For example, stone=3
         * then dirt=1 at (1,2,3) gives "stone=3;dirt=1;pos=1,2,3;". Names, stacks, dimension and
         * block id are left out, and reordering the same items changes the signature.
         */
        public String contentSignature() {
            StringBuilder out = new StringBuilder();
            for (ItemEntry item : items) {
                out.append(item.id()).append('=').append(item.count()).append(';');
            }
            out.append("pos=");
            for (BlockPos p : linkedPositions) {
                out.append(p.getX()).append(',').append(p.getY()).append(',').append(p.getZ()).append(';');
            }
            return out.toString();
        }
    }
}
