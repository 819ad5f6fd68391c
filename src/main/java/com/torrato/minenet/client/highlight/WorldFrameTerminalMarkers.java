/*
 * Every fourth client tick, rebuilds a map of frame terminal surfaces keyed by anchor entity id.
 * It collects item frames showing renamed maps and treats each one as a one-frame grid. For each,
 * it records the mean frame position raised one block, the facing, the map scale, the storage and
 * project counts, and the output item summaries the services hold for that frame. The instance map
 * and a static volatile snapshot are replaced together, so latestSurfaces gives code without this
 * instance the last result. Both are emptied when the client, level, player or services are
 * missing or disabled, and when the level object changes.
 */
package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;
import com.torrato.minenet.client.scan.ItemFramePhoneController;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class WorldFrameTerminalMarkers {
    /**
     * Compared by identity against client.level to notice when the level object is replaced.
     */
    private Object lastLevel;
    private int tick;
    private final java.util.Map<Integer, FrameTerminalSurface> surfaces = new java.util.HashMap<>();

    /**
     * volatile so a reader on another thread sees a whole new list once it is assigned; the list
     * is never mutated in place, only replaced.
     */
    private static volatile java.util.List<FrameTerminalSurface> LAST_SURFACES = java.util.List.of();

    public void tick(Minecraft client, MineNetServices services) {
        if (client == null || client.level == null || client.player == null || services == null || !services.enabled()) {
            surfaces.clear();
            LAST_SURFACES = java.util.List.of();
            return;
        }
        if (lastLevel != client.level) {
            surfaces.clear();
            LAST_SURFACES = java.util.List.of();
            lastLevel = client.level;
        }
        tick++;
        // The tick counter only advances while enabled; the rebuild runs on every fourth counted
        // tick.
        if (tick % 4 != 0) return;

        topItems(services);
        int containers = services.storageIndex().containers().size();
        int projects = services.todoLists().size();

        java.util.Map<Integer, FrameTerminalSurface> alive = new java.util.HashMap<>();
        for (TerminalGrid grid : terminalGrids(client)) {
            if (grid.frames.isEmpty()) continue;
            // Falls back to the first frame when no anchor is set.
            Entity anchor = grid.anchor != null ? grid.anchor : grid.frames.get(0);
            double[] origin = gridOrigin(grid.frames);
            String facing = readFacing(anchor);
            if (origin == null) continue;
            final String frameKey = ItemFramePhoneController.frameKey(anchor);
            // Copied into a new list so the surface does not share the list returned by the
            // services.
            java.util.List<StorageModels.ItemSummary> screenItems = new java.util.ArrayList<>(services.frameTerminalOutputSummaries(frameKey));
            int mapLevel = readMaxMapScale(client, grid.frames);
            FrameTerminalSurface surface = new FrameTerminalSurface(anchor.getId(), origin[0], origin[1], origin[2], facing, grid.columns, grid.rows, mapLevel, containers, projects, screenItems, java.util.List.copyOf(grid.frames));
            alive.put(anchor.getId(), surface);
        }
        // Frames not seen this pass drop out, because the map is swapped for exactly the surfaces
        // built now.
        surfaces.clear();
        surfaces.putAll(alive);
        LAST_SURFACES = java.util.List.copyOf(surfaces.values());
    }

    /**
     * Empties only the instance map; LAST_SURFACES keeps its last value until the next tick
     * replaces it.
     */
    public void clearAll() {
        surfaces.clear();
    }

    public java.util.List<FrameTerminalSurface> surfaces() {
        return java.util.List.copyOf(surfaces.values());
    }

    public static java.util.List<FrameTerminalSurface> latestSurfaces() {
        return LAST_SURFACES == null ? java.util.List.of() : LAST_SURFACES;
    }

    private java.util.List<StorageModels.ItemSummary> topItems(MineNetServices services) {
        java.util.List<StorageModels.ItemSummary> out = new java.util.ArrayList<>(services.terminalSearchSummaries("", false, null));
        // Sorted by total count, largest first, and capped at 36 entries; subList is a view of
        // out.
        out.sort(java.util.Comparator.comparingInt(StorageModels.ItemSummary::totalCount).reversed());
        if (out.size() > 36) return out.subList(0, 36);
        return out;
    }

    private java.util.List<Entity> terminalMapFrames(Minecraft client) {
        java.util.List<Entity> out = new java.util.ArrayList<>();
        // Frames remembered by ItemFramePhoneController come first, then newly found ones;
        // contains() keeps each entity once, at a cost linear in the list size.
        for (Entity entity : ItemFramePhoneController.rememberedTerminalFrames()) {
            if (!out.contains(entity)) out.add(entity);
        }
        Iterable<?> entities = findEntities(client.level);
        if (entities == null) return out;
        for (Object object : entities) {
            if (!(object instanceof Entity entity)) continue;
            ItemStack displayed = ItemFramePhoneController.displayedItem(entity);
            if (displayed.isEmpty() || !ItemFramePhoneController.isRenamedMap(displayed)) continue;
            ItemFramePhoneController.rememberFrame(entity);
            if (!out.contains(entity)) out.add(entity);
        }
        return out;
    }

    private boolean isMap(ItemStack stack) {
        try {
            String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Matches both the empty and the filled map item by registry id.
            return "minecraft:filled_map".equals(id) || "minecraft:map".equals(id);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Iterable<?> findEntities(Object level) {
        if (level == null) return null;
        String[] names = {"entitiesForRendering", "getEntities", "allEntities", "entities"};
        for (String name : names) {
            try {
                Method method = level.getClass().getMethod(name);
                Object value = method.invoke(level);
                if (value instanceof Iterable<?> iterable) return iterable;
                if (value instanceof java.util.Collection<?> collection) return collection;
            } catch (Throwable ignored) {
            }
        }
        // Fallback: calls each public no-argument method in turn and returns the first Iterable
        // result; a call that throws ends this scan, and the method then returns null.
        try {
            for (Method method : level.getClass().getMethods()) {
                if (method.getParameterCount() == 0) {
                    Object value = method.invoke(level);
                    if (value instanceof Iterable<?> iterable) return iterable;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private double[] frameOrigin(Entity frame) {
        try {
            // y is lifted one block above the entity position, the same offset gridOrigin applies.
            return new double[]{frame.getX(), frame.getY() + 1.0, frame.getZ()};
        } catch (Throwable ignored) {
            return null;
        }
    }

    private double[] gridOrigin(java.util.List<Entity> frames) {
        if (frames == null || frames.isEmpty()) return null;
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (Entity frame : frames) {
            x += frame.getX();
            y += frame.getY() + 1.0;
            z += frame.getZ();
        }
        int n = frames.size();
        // Mean position; e.g. frames at y 64 and 65 give (65 + 66) / 2 = 65.5.
        return new double[]{x / n, y / n, z / n};
    }

    private java.util.List<TerminalGrid> terminalGrids(Minecraft client) {
        java.util.List<Entity> frames = terminalMapFrames(client);
        java.util.List<TerminalGrid> grids = new java.util.ArrayList<>();
        // Each frame becomes its own 1x1 grid anchored on itself, so each surface covers one
        // frame.
        for (Entity frame : frames) {
            TerminalGrid grid = new TerminalGrid();
            grid.anchor = frame;
            grid.frames.add(frame);
            grid.columns = 1;
            grid.rows = 1;
            grids.add(grid);
        }
        return grids;
    }

    private String dominantFacing(java.util.List<Entity> frames) {
        java.util.Map<String, Integer> count = new java.util.HashMap<>();
        for (Entity frame : frames) {
            String f = readFacing(frame);
            count.put(f, count.getOrDefault(f, 0) + 1);
        }
        // The most frequent facing wins; a tie picks whichever entry the HashMap yields first, and
        // no frames give "north".
        return count.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).map(java.util.Map.Entry::getKey).orElse("north");
    }

    private boolean sameMonitorPlane(Entity a, Entity b) {
        try {
            double dx = Math.abs(a.getX() - b.getX());
            double dz = Math.abs(a.getZ() - b.getZ());
            double dy = Math.abs(a.getY() - b.getY());
            // Frames count as one wall only when they share a north/south or east/west plane.
            boolean northSouthWall = dz < 1.0 && dx <= 3.35 && dy <= 3.35;
            boolean eastWestWall = dx < 1.0 && dz <= 3.35 && dy <= 3.35;
            return northSouthWall || eastWestWall;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean gridAdjacent(Entity a, Entity b) {
        try {
            // Coordinates are rounded to whole numbers first, so e.g. 10.4 and 11.6 differ by 2.
            double dx = Math.abs(Math.rint(a.getX()) - Math.rint(b.getX()));
            double dy = Math.abs(Math.rint(a.getY()) - Math.rint(b.getY()));
            double dz = Math.abs(Math.rint(a.getZ()) - Math.rint(b.getZ()));
            boolean sideNeighbor = (dx <= 1.25 && dy <= 1.0 && dz <= 1.0) || (dz <= 1.25 && dy <= 1.0 && dx <= 1.0);
            // Operator precedence groups this as (dx <= 1 and dz <= 1) or dx <= 1.25 or dz <=
            // 1.25. So a frame within 1.25 vertically and within 1.25 on just one horizontal axis
            // counts, whatever the other axis distance.
            boolean verticalNeighbor = dy <= 1.25 && (dx <= 1.0 && dz <= 1.0 || dx <= 1.25 || dz <= 1.25);
            boolean closeCluster = dx <= 1.25 && dy <= 1.25 && dz <= 1.25;
            return sideNeighbor || verticalNeighbor || closeCluster;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean nearSameWall(Entity a, Entity b) {
        // Rejects frames that are more than about four blocks apart on any axis.
        try {
            double dx = Math.abs(a.getX() - b.getX());
            double dy = Math.abs(a.getY() - b.getY());
            double dz = Math.abs(a.getZ() - b.getZ());
            return dx <= 4.1 && dy <= 4.1 && dz <= 4.1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isMainTerminalFrame(Entity frame) {
        try {
            ItemStack displayed = ItemFramePhoneController.displayedItem(frame);
            if (displayed == null || displayed.isEmpty()) return false;
            String name = displayed.getHoverName().getString().trim().toLowerCase(java.util.Locale.ROOT);
            // Any displayed name containing "main", in any case and position, marks the main
            // frame.
            return name.contains("main");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String readFacing(Entity frame) {
        String[] methods = {"getDirection", "getFacing", "getHorizontalFacing", "getDirectionFacing"};
        for (String methodName : methods) {
            try {
                Method method = frame.getClass().getMethod(methodName);
                // Only the first method name that resolves and whose result names a compass
                // direction is used; others fall through.
                String value = String.valueOf(method.invoke(frame)).toLowerCase(java.util.Locale.ROOT);
                if (value.contains("north")) return "north";
                if (value.contains("south")) return "south";
                if (value.contains("east")) return "east";
                if (value.contains("west")) return "west";
            } catch (Throwable ignored) {
            }
        }
        try {
            float rot = frame.getYRot();
            // Yaw fallback; e.g. 180 / 91 rounds to 2, giving north, and -90 / 91 rounds to -1,
            // which floorMod maps to 3, east.
            int dir = Math.floorMod(Math.round(rot / 91.0f), 4);
            return switch (dir) { case 1 -> "west"; case 2 -> "north"; case 3 -> "east"; default -> "south"; };
        } catch (Throwable ignored) {
            return "north";
        }
    }


    private int readMaxMapScale(Minecraft client, java.util.List<Entity> frames) {
        int max = 0;
        if (frames == null) return max;
        for (Entity frame : frames) {
            try {
                ItemStack stack = ItemFramePhoneController.displayedItem(frame);
                Object data = MapFrameTerminalMapUpdater.findMapData(client, stack);
                // Keeps the largest scale among the frames; frames whose map lookup throws are
                // skipped, and 0 results when none succeed.
                max = Math.max(max, MapFrameTerminalMapUpdater.readMapScale(data));
            } catch (Throwable ignored) {
            }
        }
        return max;
    }

    public record FrameTerminalSurface(int frameId, double x, double y, double z, String facing,
                                       int columns, int rows, int mapLevel, int containers, int projects,
                                       java.util.List<StorageModels.ItemSummary> topItems,
                                       java.util.List<Entity> frames) {
        public int pixelWidth() {
            // 128 pixels per column, with zero or negative columns treated as one.
            return Math.max(1, columns) * 128;
        }

        public int pixelHeight() {
            return Math.max(1, rows) * 128;
        }

        public int screenPower() {
            // Frame count is clamped to 1..9; e.g. 3 columns by 4 rows gives 12, reported as 9.
            return Math.max(1, Math.min(9, Math.max(1, columns) * Math.max(1, rows)));
        }
    }

    private static final class TerminalGrid {
        Entity anchor;
        final java.util.List<Entity> frames = new java.util.ArrayList<>();
        int columns = 1;
        int rows = 1;

        /**
         * Sizes the grid from distinct rounded coordinates, each count capped at 3. Rows come from
         * distinct Y values, and columns from distinct X values for north or south facing and Z
         * values otherwise. For example, frames at x 10 to 13 facing north give 4 distinct values,
         * so 3 columns.
         */
        void computeSize(String facing) {
            if (frames.isEmpty()) return;
            java.util.Set<Integer> xs = new java.util.HashSet<>();
            java.util.Set<Integer> ys = new java.util.HashSet<>();
            java.util.Set<Integer> zs = new java.util.HashSet<>();
            for (Entity frame : frames) {
                xs.add((int) Math.round(frame.getX()));
                ys.add((int) Math.round(frame.getY()));
                zs.add((int) Math.round(frame.getZ()));
            }
            rows = Math.max(1, Math.min(3, ys.size()));
            if ("north".equals(facing) || "south".equals(facing)) {
                columns = Math.max(1, Math.min(3, xs.size()));
            } else {
                columns = Math.max(1, Math.min(3, zs.size()));
            }
        }
    }
}
