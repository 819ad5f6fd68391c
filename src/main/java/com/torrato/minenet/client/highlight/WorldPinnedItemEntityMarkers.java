package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class WorldPinnedItemEntityMarkers {
    private final Map<String, ItemEntity> entities = new HashMap<>();
    /**
     * Compared by identity, so a new level object drops every marker created in the old one.
     */
    private Object lastLevel;
    private int tick;
    /**
     * Dimension id string seen on the previous call; a change discards all markers before new ones
     * are built.
     */
    private String lastDimension = "";

    /**
     * A marker survives a call only if this call puts its key into the alive set, so anything not
     * revisited below disappears at the end.
     */
    public void tick(Minecraft client, MineNetServices services) {
        // Any missing client, level, player or services, or either feature switch off, discards
        // everything so no marker lingers.
        if (client == null || services == null || client.level == null || client.player == null || !services.config().enabled() || !services.config().worldPinnedItems()) {
            clearAll();
            return;
        }
        if (lastLevel != client.level) {
            clearAll();
            lastLevel = client.level;
        }
        tick++;
        String dim = client.level.dimension().identifier().toString();
        if (!dim.equals(lastDimension)) {
            clearAll();
            lastDimension = dim;
        }

        Set<String> alive = new HashSet<>();
        Map<String, ProjectNetwork> projectNetworks = new LinkedHashMap<>();
        for (StorageModels.ContainerSnapshot container : services.storageIndex().containerList()) {
            // Skipped containers add no key, so their markers are removed at the end of this call.
            if (!container.dimension().equals(dim) || !withinRenderDistance(client, services, container)) continue;
            StorageModels.TodoList projectByContainer = services.todoForContainer(container);
            if (projectByContainer != null) {
                projectNetworks.computeIfAbsent(projectByContainer.id(), id -> new ProjectNetwork(projectByContainer)).containers.add(container);
                continue;
            }
            String itemId = services.storageIndex().pinnedItemOf(container.key());
            if (itemId == null || itemId.isBlank()) continue;
            StorageModels.ItemEntry pinnedStack = null;
            int count = 0;
            // Counts of every matching entry are summed: entries of 32 and 10 give the label
            // "x42", while the shown stack comes from the last matching entry.
            for (StorageModels.ItemEntry item : container.items()) {
                if (itemId.equals(item.id())) {
                    pinnedStack = item;
                    count += item.count();
                }
            }
            // With no matching entry, a zero total or an empty stack, the key is not marked alive,
            // so an older marker for it is discarded.
            if (pinnedStack == null || count <= 0 || pinnedStack.stack().isEmpty()) continue;
            // The key joins container and item, so changing the pinned item yields a new key and
            // the old marker is removed.
            String key = container.key() + ":" + itemId;
            alive.add(key);
            updateMarker(client, key, container, pinnedStack.stack(), "x" + count, 0, false);
        }

        for (ProjectNetwork network : projectNetworks.values()) {
            renderProjectNetwork(client, services, dim, network, alive);
        }
        // Drop markers that were not refreshed this tick.
        entities.entrySet().removeIf(entry -> {
            // removeIf on the entry set deletes from the map itself; the entity is also discarded
            // so it leaves the level.
            if (alive.contains(entry.getKey())) return false;
            safeDiscard(entry.getValue());
            return true;
        });
    }

    /**
     * Discards every tracked entity and empties the map; on an empty map it does nothing.
     */
    public void clearAll() {
        for (ItemEntity entity : entities.values()) safeDiscard(entity);
        entities.clear();
    }

    /**
     * Places up to eight missing-item markers in a horizontal line one block above the network
     * centre, plus a title marker at 1.35 above it, all shifted by the list's display offsets.
     */
    private void renderProjectNetwork(Minecraft client, MineNetServices services, String dim, ProjectNetwork network, Set<String> alive) {
        StorageModels.TodoList todo = network.todo;
        if (todo == null || network.containers.isEmpty()) return;
        double[] center = projectNetworkCenter(network.containers);
        // Null means no container had a linked position, so nothing is drawn for this list.
        if (center == null) return;
        StorageModels.ProjectDisplayConfig cfg = services.projectDisplayConfig(todo.id());
        center[0] += cfg.offsetX();
        center[1] += cfg.offsetY();
        center[2] += cfg.offsetZ();
        // Only the first element is used, as the percentage in the title.
        int[] progress = services.todoProgressInNetwork(todo);
        int percent = progress[0];
        ItemStack titleStack = ItemStack.EMPTY;
        int markerIndex = 0;
        int maxIcons = 8;
        List<StorageModels.TodoItem> visibleItems = new ArrayList<>();
        // Items with nothing missing are left out, and the loop stops once eight items are
        // collected.
        for (StorageModels.TodoItem item : todo.items()) {
            int missing = services.todoMissingInNetwork(todo, item);
            if (missing > 0) visibleItems.add(item);
            if (visibleItems.size() >= maxIcons) break;
        }
        // With three items and spacing 1: LEFT starts at -2 (positions -2, -1, 0, ending at the
        // centre); the default starts at -1 (centred); RIGHT starts at 1 (positions 1, 2, 3).
        // lineCount is at least 1, so an empty list gives a start of 0.
        int lineCount = Math.max(1, visibleItems.size());
        double spacing = 1.0;
        double lineStart;
        if ("LEFT".equals(cfg.layout())) lineStart = -((lineCount - 1) * spacing);
        else if ("RIGHT".equals(cfg.layout())) lineStart = 1.0;
        else lineStart = -((lineCount - 1) * spacing) / 2.0;
        double[] axis = projectLineAxis(cfg.rotationSteps());
        for (StorageModels.TodoItem item : visibleItems) {
            // Recomputed here for the label, since only the items were kept above.
            int missing = services.todoMissingInNetwork(todo, item);
            ItemStack stack = services.displayStackForItem(item.id());
            // An item with no display stack is skipped without advancing markerIndex, so the row
            // leaves no gap.
            if (stack.isEmpty()) continue;
            // The title uses the first shown item's icon, copied.
            if (titleStack.isEmpty()) titleStack = stack.copy();
            String key = "project-network:" + dim + ":" + todo.id() + ":missing:" + item.id();
            alive.add(key);
            double along = lineStart + markerIndex * spacing;
            double[] pos = new double[] {center[0] + axis[0] * along, center[1] + 1.0, center[2] + axis[1] * along};
            updateMarkerAt(client, key, stack, "x" + missing, pos);
            markerIndex++;
        }
        if (titleStack.isEmpty() && !todo.items().isEmpty()) titleStack = services.displayStackForItem(todo.items().get(0).id());
        if (!titleStack.isEmpty()) {
            String key = "project-network:" + dim + ":" + todo.id() + ":title";
            alive.add(key);
            updateMarkerAt(client, key, titleStack, todo.title() + " " + percent + "%", new double[] {center[0], center[1] + 1.35, center[2]});
        }
    }

    // Horizontal (x, z) direction along which project markers are laid out.
    private double[] projectLineAxis(int rotationSteps) {
        // floorMod keeps negatives in 0..3: -1 gives 3, or (0, -1), and 5 gives 1, or (0, 1). Each
        // step turns the line a quarter turn: +x, +z, -x, -z.
        return switch (Math.floorMod(rotationSteps, 4)) {
            case 1 -> new double[] {0, 1};
            case 2 -> new double[] {-1, 0};
            case 3 -> new double[] {0, -1};
            default -> new double[] {1, 0};
        };
    }

    /**
     * Averages the block centres of all linked positions across the network's containers: blocks
     * at x=0 and x=3 give (0.5+3.5)/2 = 2.0.
     */
    private double[] projectNetworkCenter(List<StorageModels.ContainerSnapshot> containers) {
        double x = 0.0, y = 0.0, z = 0.0;
        int count = 0;
        for (StorageModels.ContainerSnapshot c : containers) {
            for (net.minecraft.core.BlockPos pos : c.linkedPositions()) {
                x += pos.getX() + 0.5;
                y += pos.getY() + 0.5;
                z += pos.getZ() + 0.5;
                count++;
            }
        }
        if (count <= 0) return null;
        return new double[] {x / count, y / count, z / count};
    }

    /**
     * True as soon as any linked block centre is within range; distances are compared squared. The
     * range has a floor of 4, so a setting of 2 gives maxDistSq 16.
     */
    private boolean withinRenderDistance(Minecraft client, MineNetServices services, StorageModels.ContainerSnapshot container) {
        if (client == null || client.player == null || container == null || container.linkedPositions().isEmpty()) return false;
        int render = Math.max(4, services.config().pinnedItemRenderDistance());
        double maxDistSq = (double) render * render;
        for (net.minecraft.core.BlockPos pos : container.linkedPositions()) {
            double dx = client.player.getX() - (pos.getX() + 0.5);
            double dy = client.player.getY() - (pos.getY() + 0.5);
            double dz = client.player.getZ() - (pos.getZ() + 0.5);
            if (dx * dx + dy * dy + dz * dz <= maxDistSq) return true;
        }
        return false;
    }

    /**
     * Finds the spot beside the container, then shares the create-or-reuse path with the project
     * markers.
     */
    private void updateMarker(Minecraft client, String key, StorageModels.ContainerSnapshot container, ItemStack baseStack, String label, int markerIndex, boolean projectMode) {
        double[] fixedPos = markerPosition(client, container, markerIndex, projectMode);
        updateMarkerAt(client, key, baseStack, label, fixedPos);
    }

    /**
     * A stored entity that was removed is replaced by a new one. If adding fails, nothing is
     * stored, so the next call tries again.
     */
    private void updateMarkerAt(Minecraft client, String key, ItemStack baseStack, String label, double[] pos) {
        ItemEntity existing = entities.get(key);
        if (existing != null && !existing.isRemoved()) {
            existing.setPos(pos[0], pos[1], pos[2]);
            configure(existing, label, pos);
            return;
        }
        // Copying lets the count be forced to 1 without changing the caller's stack.
        ItemStack display = baseStack.copy();
        display.setCount(1);
        ItemEntity entity = new ItemEntity(client.level, pos[0], pos[1], pos[2], display);
        // The id is set before adding, since the adder passes entity.getId() to the level.
        assignStableClientId(entity, key);
        configure(entity, label, pos);
        if (addToClientWorld(client, entity)) entities.put(key, entity);
    }

    /**
     * Averages x and z at block centres but y at block bottoms, then pushes the point out toward
     * the facing side. For one block at (10, 64, 20) facing north with a side offset of 0.5, the
     * result is (10.5, 64 + yOffset, 20.0).
     */
    private double[] markerPosition(Minecraft client, StorageModels.ContainerSnapshot container, int markerIndex, boolean projectMode) {
        double x = 0;
        double y = 0;
        double z = 0;
        // n is at least 1 to avoid dividing by zero; with no positions the point is the origin
        // plus the offsets.
        int n = Math.max(1, container.linkedPositions().size());
        for (net.minecraft.core.BlockPos pos : container.linkedPositions()) {
            x += pos.getX() + 0.5;
            y += pos.getY();
            z += pos.getZ() + 0.5;
        }
        x /= n;
        y /= n;
        z /= n;
        double ox = 0;
        double oz = 0;
        String facing = readFacing(client, container);
        double base = Math.max(0.25, MineNetServices.get().config().pinnedItemSideOffset());
        // Containers with more than one linked block get an extra quarter block of offset.
        if (n > 1) base += 0.25;
        if ("north".equals(facing)) oz = -base;
        else if ("south".equals(facing)) oz = base;
        else if ("west".equals(facing)) ox = -base;
        else if ("east".equals(facing)) ox = base;
        else oz = -base;
        double markerY = y + MineNetServices.get().config().pinnedItemYOffset();
        return new double[] {x + ox, markerY, z + oz};
    }

    // Reads the facing direction from the block state's property values, via reflection.
    private String readFacing(Minecraft client, StorageModels.ContainerSnapshot container) {
        // Property values are turned into lowercase strings and matched by substring; the first
        // value naming a direction wins, with north, then south, east and west checked in that
        // order. Any failure gives an empty result.
        try {
            if (client == null || client.level == null || container.linkedPositions().isEmpty()) return "";
            Object state = client.level.getBlockState(container.linkedPositions().get(0));
            Object values = state.getClass().getMethod("getValues").invoke(state);
            if (!(values instanceof java.util.stream.Stream<?> stream)) return "";
            // A one-element array, because the lambda cannot assign a local variable.
            final String[] result = {""};
            stream.forEach(v -> {
                if (!result[0].isBlank()) return;
                String s = String.valueOf(v).toLowerCase(Locale.ROOT);
                if (s.contains("facing") || s.contains("north") || s.contains("south") || s.contains("east") || s.contains("west")) {
                    if (s.contains("north")) result[0] = "north";
                    else if (s.contains("south")) result[0] = "south";
                    else if (s.contains("east")) result[0] = "east";
                    else if (s.contains("west")) result[0] = "west";
                }
            });
            return result[0];
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Gives the client-only entity a fixed id far below the range used by the server.
    private void assignStableClientId(Entity entity, String key) {
        try {
            // The remainder lies strictly between -100,000,000 and 100,000,000, so abs cannot
            // overflow, and ids fall in [-2,000,000,000, -1,900,000,000]. The same key always
            // yields the same id, but different keys can collide.
            int stable = -2_000_000_000 + Math.abs(key.hashCode() % 100_000_000);
            entity.setId(stable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs both on creation and on reuse, so the label and position refresh on every call.
     */
    private void configure(ItemEntity entity, String label, double[] fixedPos) {
        entity.setNoGravity(true);
        entity.setSilent(true);
        entity.setCustomName(Component.literal(label == null ? "" : label));
        entity.setCustomNameVisible(true);
        // The largest short pickup delay keeps the player from picking the marker up.
        entity.setPickUpDelay(Short.MAX_VALUE);
        entity.setPos(fixedPos[0], fixedPos[1], fixedPos[2]);
        trySetNoPhysics(entity);
        tryZeroMotion(entity);
        tryLockOldPosition(entity, fixedPos);
        trySetUnlimitedLifetime(entity);
    }

    private void trySetNoPhysics(Entity entity) {
        try {
            // Set by field name; if no field has that name, the exception is swallowed and nothing
            // changes.
            Field field = Entity.class.getDeclaredField("noPhysics");
            field.setAccessible(true);
            field.setBoolean(entity, true);
        } catch (Throwable ignored) {
        }
    }

    private void tryZeroMotion(Entity entity) {
        try {
            // Only the first public setDeltaMovement taking three doubles is called, with zeros.
            for (Method method : entity.getClass().getMethods()) {
                if (!method.getName().equals("setDeltaMovement")) continue;
                Class<?>[] t = method.getParameterTypes();
                if (t.length == 3 && t[0] == double.class && t[1] == double.class && t[2] == double.class) {
                    method.invoke(entity, 0.0, 0.0, 0.0);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Sets the previous-tick position fields so the entity is not interpolated between positions.
    private void tryLockOldPosition(Entity entity, double[] pos) {
        // Several naming variants are listed; each is tried on its own, and missing ones are
        // ignored.
        String[] names = new String[] {"xo", "yo", "zo", "xOld", "yOld", "zOld", "xLast", "yLast", "zLast"};
        for (String name : names) {
            try {
                Field field = Entity.class.getDeclaredField(name);
                field.setAccessible(true);
                // The axis comes from the lowercase name: "xOld" takes x, "yo" takes y, and the
                // rest take z.
                double value = name.toLowerCase(Locale.ROOT).contains("x") ? pos[0] : name.toLowerCase(Locale.ROOT).contains("y") ? pos[1] : pos[2];
                field.setDouble(entity, value);
            } catch (Throwable ignored) {
            }
        }
    }

    private void trySetUnlimitedLifetime(ItemEntity entity) {
        try {
            // No-argument method looked up by name; if it is absent, the marker keeps its default
            // lifetime.
            Method method = entity.getClass().getMethod("setUnlimitedLifetime");
            method.invoke(entity);
        } catch (Throwable ignored) {
        }
    }

    // Tries an (id, entity) adder first, then a single-argument one, found by reflection.
    private boolean addToClientWorld(Minecraft client, Entity entity) {
        // The first pass needs an (int, entity) method whose name contains "put" or "add"; if none
        // is found or the call throws, a second pass tries any one-argument "add" method that
        // accepts an Entity. A false result leaves the entity untracked.
        try {
            for (Method method : client.level.getClass().getMethods()) {
                Class<?>[] t = method.getParameterTypes();
                if (t.length == 2 && t[0] == int.class && t[1].isAssignableFrom(Entity.class)) {
                    String name = method.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("put") || name.contains("add")) {
                        method.invoke(client.level, entity.getId(), entity);
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            for (Method method : client.level.getClass().getMethods()) {
                Class<?>[] t = method.getParameterTypes();
                if (t.length == 1 && t[0].isAssignableFrom(Entity.class)) {
                    String name = method.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("add")) {
                        method.invoke(client.level, entity);
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private void safeDiscard(Entity entity) {
        // Exceptions are swallowed so clearing goes on through every entity.
        if (entity == null) return;
        try {
            entity.discard();
        } catch (Throwable ignored) {
        }
    }

    private static final class ProjectNetwork {
        final StorageModels.TodoList todo;
        final List<StorageModels.ContainerSnapshot> containers = new ArrayList<>();

        ProjectNetwork(StorageModels.TodoList todo) {
            this.todo = todo;
        }
    }
}
