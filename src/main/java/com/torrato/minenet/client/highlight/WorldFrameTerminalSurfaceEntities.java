/*
 * Keeps client-side-only entities that draw a terminal panel and item previews in front of each
 * frame terminal surface near the player. Each tick() renders surfaces within 64 blocks, which
 * creates or moves a text panel (a text display, or a named invisible armor stand as fallback) and
 * up to three floating item entities, each stored under a string key built from the frame id. Keys
 * not touched during the tick are discarded afterwards, and a level change or disabled services
 * clears everything. Entities are built locally, given negative ids derived from hashes, and added
 * to the client level through reflection.
 */
package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WorldFrameTerminalSurfaceEntities
{


    /**
     * Every entity spawned here is kept under its key, so tick pruning and clearAll() are the only
     * places they get discarded.
     */
    private final Map<String, Entity> entities = new HashMap<>();
    /**
     * Compared by identity; a different level instance means the stored entities belong to the old
     * world and must go.
     */
    private Object lastLevel;
    /**
     * Counts tick() calls that got past the guards; only used to space out the debug report.
     */
    private int debugTick;

    /**
     * Order matters: surfaces are rendered first, filling the alive set, and only then are
     * unvisited keys pruned.
     */
    public void tick(Minecraft client, MineNetServices services, WorldFrameTerminalMarkers markers)
    {
        // Any missing client piece or disabled services removes all overlay entities so none
        // linger after leaving a world or turning the feature off.
        if (client == null || client.level == null || client.player == null || services == null || markers == null || !services.enabled())
        {
            clearAll();
            return;
        }

        if (lastLevel != client.level)
        {
            clearAll();
            lastLevel = client.level;
        }

        // Collects every key rendered this tick; anything absent is discarded below.
        Set<String> alive = new HashSet<>();
        for (WorldFrameTerminalMarkers.FrameTerminalSurface surface : markers.surfaces())
        {
            // Out-of-range surfaces add no keys, so their entities are removed by the prune step.
            if (!nearPlayer(client, surface))
            {
                continue;
            }

            renderSurface(client, surface, alive);

        }


        debugTick++;
        // Reports every 100th tick, and only when surfaces exist, to stdout and to the player's
        // chat; a chat failure is swallowed so the prune still runs.
        if (debugTick % 100 == 0 && !markers.surfaces().isEmpty())
        {
            String msg = "[ChestNet] frame overlay debug: surfaces=" + markers.surfaces().size() + " spawned=" + entities.size();
            System.out.println(msg);
            try
            {
                client.player.sendSystemMessage(Component.literal(msg));
            }
            catch (Throwable ignored)
            {
            }
        }

        // Drop entities whose surfaces were not rendered this tick
        entities.entrySet().removeIf(entry ->
        {
            // Discarding before removal takes the entity out of the level as well as the map.
            if (alive.contains(entry.getKey()))
            {
                return false;
            }

            safeDiscard(entry.getValue());
            return true;
        });
    }

    /**
     * Used on disable, on level change, and by callers; the map is emptied after each entity is
     * discarded.
     */
    public void clearAll()
    {
        for (Entity entity : entities.values())
        {
            safeDiscard(entity);
        }

        entities.clear();
    }

    /**
     * Example: surface at (10,64,20), player at (15,64,22) gives dx=5, dz=2, so normal (1,0,0),
     * right (0,0,-1) and base (11,65,20); previews i=0,1,2 get localX -1,0,1 and land at z
     * 21,20,19 with y 64.
     */
    private void renderSurface(Minecraft client, WorldFrameTerminalMarkers.FrameTerminalSurface surface, Set<String> alive)
    {
        double[] normal = normalTowardsPlayer(client, surface);
        double[] right = rightFromNormal(normal);
        double[] up = new double[]{0.0, 1.0, 0.0};
        double baseX = surface.x() + normal[0] * 1.0;
        double baseY = surface.y() + 1.0 + normal[1] * 1.0;
        double baseZ = surface.z() + normal[2] * 1.0;

        String panelKey = "frame-terminal:" + surface.frameId() + ":panel";
        alive.add(panelKey);
        updateTextPanel(client, panelKey, buildTerminalText(surface), baseX, baseY, baseZ, normal);

        List<StorageModels.ItemSummary> items = surface.topItems();
        // At most three previews; an empty stack is skipped but keeps its slot index, leaving a
        // gap in the row.
        int max = Math.min(3, items.size());
        for (int i = 0; i < max; i++)
        {
            StorageModels.ItemSummary item = items.get(i);
            if (item.stack().isEmpty())
            {
                continue;
            }

            double localX = (i - 1) * 1.0;
            double localY = -1.0;
            double x = baseX + right[0] * localX + up[0] * localY;
            double y = baseY + right[1] * localX + up[1] * localY;
            double z = baseZ + right[2] * localX + up[2] * localY;
            // Keyed by item id rather than slot, so an item that changes rank keeps its entity and
            // is just moved.
            String key = "frame-terminal:" + surface.frameId() + ":preview:" + item.id();
            alive.add(key);
            update(client, key, item.stack(), "x" + item.totalCount(), x, y, z);
        }
    }

    /**
     * Returns the first non-empty stack in list order, or ItemStack.EMPTY when none exists or the
     * list is empty.
     */
    private ItemStack firstVisibleStack(List<StorageModels.ItemSummary> items)
    {
        for (StorageModels.ItemSummary item : items)
        {
            if (!item.stack().isEmpty())
            {
                return item.stack();
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Squared distance avoids a square root; the test is a 64-block sphere, boundary included.
     */
    private boolean nearPlayer(Minecraft client, WorldFrameTerminalMarkers.FrameTerminalSurface surface)
    {
        double dx = client.player.getX() - surface.x();
        double dy = client.player.getY() - surface.y();
        double dz = client.player.getZ() - surface.z();
        return dx * dx + dy * dy + dz * dz <= 64.0 * 64.0;
    }

    /**
     * Snaps the player's horizontal direction to the dominant axis; ties, including the player
     * standing exactly over the surface, pick X, giving (1,0,0).
     */
    private double[] normalTowardsPlayer(Minecraft client, WorldFrameTerminalMarkers.FrameTerminalSurface surface)
    {
        double dx = client.player.getX() - surface.x();
        double dz = client.player.getZ() - surface.z();

        if (Math.abs(dx) >= Math.abs(dz))
        {
            return new double[]{dx >= 0.0 ? 1.0 : -1.0, 0.0, 0.0};
        }

        return new double[]{0.0, 0.0, dz >= 0.0 ? 1.0 : -1.0};
    }

    /**
     * Horizontal perpendicular of an axis normal: +X gives -Z, -X gives +Z, +Z gives +X, -Z gives
     * -X.
     */
    private double[] rightFromNormal(double[] normal)
    {
        if (Math.abs(normal[0]) > 0.0)
        {
            return new double[]{0.0, 0.0, normal[0] > 0.0 ? -1.0 : 1.0};
        }

        return new double[]{normal[2] > 0.0 ? 1.0 : -1.0, 0.0, 0.0};
    }

    /**
     * String.valueOf turns null into "null", which falls to the default (0,0,-1) instead of
     * throwing.
     */
    private double[] forward(String facing)
    {
        return switch (String.valueOf(facing))
        {
            case "south" ->
            {
                yield new double[]{0.0, 0.0, 1.0};
            }
            case "east" ->
            {
                yield new double[]{1.0, 0.0, 0.0};
            }
            case "west" ->
            {
                yield new double[]{-1.0, 0.0, 0.0};
            }
            default ->
            {
                yield new double[]{0.0, 0.0, -1.0};
            }
        };
    }

    /**
     * Same facing names as forward(); null or unknown facings fall to the default (1,0,0).
     */
    private double[] right(String facing)
    {
        return switch (String.valueOf(facing))
        {
            case "south" ->
            {
                yield new double[]{-1.0, 0.0, 0.0};
            }
            case "east" ->
            {
                yield new double[]{0.0, 0.0, 1.0};
            }
            case "west" ->
            {
                yield new double[]{0.0, 0.0, -1.0};
            }
            default ->
            {
                yield new double[]{1.0, 0.0, 0.0};
            }
        };
    }

    /**
     * Lines are joined with newlines: header, container and project counts, up to five items as
     * trimmed name and count, then a footer; an empty list gives a single placeholder line.
     */
    private String buildTerminalText(WorldFrameTerminalMarkers.FrameTerminalSurface surface)
    {
        StringBuilder out = new StringBuilder();
        out.append("┌ ChestNet Terminal ┐\n");
        out.append("│ Boxes: ").append(surface.containers()).append("  Projects: ").append(surface.projects()).append(" │\n");
        out.append("├ Top storage ─────┤\n");
        List<StorageModels.ItemSummary> items = surface.topItems();
        int max = Math.min(5, items.size());
        if (max == 0)
        {
            out.append("│ No indexed items │\n");
        }
        else
        {
            for (int i = 0; i < max; i++)
            {
                StorageModels.ItemSummary item = items.get(i);
                out.append("│ ").append(trimText(item.name(), 16)).append("  x").append(item.totalCount()).append("\n");
            }
        }

        out.append("└ Right click open ┘");
        return out.toString();
    }

    /**
     * Example with max 16: a 26-character name becomes its first 13 characters plus "...", exactly
     * 16; texts of 16 or fewer pass through, and null becomes "".
     */
    private String trimText(String text, int max)
    {
        if (text == null)
        {
            return "";
        }

        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Shows a label on a paper item entity through the same create-or-move path as the previews.
     */
    private void updateTextItem(Minecraft client, String key, String label, double x, double y, double z)
    {
        ItemStack paper = new ItemStack(Items.PAPER);
        update(client, key, paper, label, x, y, z);
    }

    /**
     * Reuses the stored entity while it is live; otherwise the stale one is discarded and a
     * replacement built. If adding it to the level fails it is still configured but not stored, so
     * the next tick tries again.
     */
    private void updateTextPanel(Minecraft client, String key, String text, double x, double y, double z, double[] normal)
    {
        Entity entity = entities.get(key);
        if (entity == null || entity.isRemoved())
        {
            safeDiscard(entity);
            // Prefer a text display entity, fall back to a named armor stand
            entity = createTextDisplay(client, text, x, y, z, normal);
            if (entity == null)
            {
                entity = createArmorStandText(client, text, x, y, z);
            }

            if (entity != null && addToClientWorld(client, entity))
            {
                entities.put(key, entity);
            }
        }

        // Reconfigured every tick so changed counts and positions show without respawning.
        if (entity != null)
        {
            entity.setPos(x, y, z);

            if (isTextDisplay(entity))
            {
                configureTextDisplay(entity, text, x, y, z, normal);
            }
            else
            {
                configureArmorStandText(entity, text, x, y, z);
            }
        }
    }

    /**
     * Decides by the runtime class name containing "text" in any case.
     */
    private boolean isTextDisplay(Entity entity)
    {
        return entity != null && entity.getClass().getName().toLowerCase(java.util.Locale.ROOT).contains("text");
    }

    /**
     * Built reflectively; any failure returns null so the caller falls back to an armor stand.
     */
    private Entity createTextDisplay(Minecraft client, String text, double x, double y, double z, double[] normal)
    {
        try
        {
            Class<?> entityTypeClass = Class.forName("net.minecraft.world.entity.EntityType");
            Object type = entityTypeClass.getField("TEXT_DISPLAY").get(null);
            Class<?> textClass = Class.forName("net.minecraft.world.entity.Display$TextDisplay");
            java.lang.reflect.Constructor<?> ctor = textClass.getConstructor(entityTypeClass, net.minecraft.world.level.Level.class);
            Entity entity = (Entity) ctor.newInstance(type, client.level);
            try
            {
                // hashCode % 100_000_000 lies strictly between -1e8 and 1e8, so abs cannot
                // overflow and ids fall in [-1.8e9, -1.7e9); positions that hash alike share an
                // id.
                entity.setId(-1_800_000_000 + Math.abs(("text:" + x + ":" + y + ":" + z).hashCode() % 100_000_000));
            }
            catch (Throwable ignored)
            {
            }

            configureTextDisplay(entity, text, x, y, z, normal);
            return entity;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    /**
     * The custom name is hidden because the text is drawn through setText; each invokeByName call
     * silently does nothing when the method is absent or the value does not fit.
     */
    private void configureTextDisplay(Entity entity, String text, double x, double y, double z, double[] normal)
    {
        entity.setNoGravity(true);
        entity.setSilent(true);
        entity.setCustomName(Component.literal(text == null ? "" : text));
        entity.setCustomNameVisible(false);
        entity.setPos(x, y, z);
        try
        {
            entity.setDeltaMovement(0.0, 0.0, 0.0);
        }
        catch (Throwable ignored)
        {
        }

        invokeByName(entity, "setText", Component.literal(text == null ? "" : text));
        invokeByName(entity, "setLineWidth", 180);
        invokeByName(entity, "setBackgroundColor", 0xCC101018);
        // As a byte, -1 is 0xFF, the largest unsigned byte value.
        invokeByName(entity, "setTextOpacity", (byte) -1);
        invokeByName(entity, "setSeeThrough", false);
        try
        {
            // Entity.noPhysics is reached through the declared field; if the lookup or write fails
            // the entity keeps its default.
            java.lang.reflect.Field noPhysics = Entity.class.getDeclaredField("noPhysics");
            noPhysics.setAccessible(true);
            noPhysics.setBoolean(entity, true);
        }
        catch (Throwable ignored)
        {
        }

        // Yaw is set first, then the billboard mode.
        faceNormal(entity, normal);
        setBillboardCenter(entity);
    }

    /**
     * Ids here fall in [-1.81e9, -1.71e9) by the same hash-and-abs scheme as text displays.
     */
    private Entity createArmorStandText(Minecraft client, String text, double x, double y, double z)
    {
        try
        {
            ArmorStand stand = new ArmorStand(client.level, x, y, z);
            try
            {
                stand.setId(-1_810_000_000 + Math.abs(("armor-text:" + x + ":" + y + ":" + z).hashCode() % 100_000_000));
            }
            catch (Throwable ignored)
            {
            }

            configureArmorStandText(stand, text, x, y, z);
            return stand;
        }
        catch (Throwable ignored)
        {
            return null;
        }
    }

    /**
     * The stand itself is invisible, so only its always-shown custom name renders the panel text;
     * marker and small are applied only if those methods exist.
     */
    private void configureArmorStandText(Entity entity, String text, double x, double y, double z)
    {
        entity.setNoGravity(true);
        entity.setSilent(true);
        entity.setInvisible(true);
        entity.setCustomName(Component.literal(text == null ? "" : text));
        entity.setCustomNameVisible(true);
        entity.setPos(x, y, z);
        try
        {
            entity.setDeltaMovement(0.0, 0.0, 0.0);
        }
        catch (Throwable ignored)
        {
        }

        invokeByName(entity, "setMarker", true);
        invokeByName(entity, "setSmall", true);
        try
        {
            java.lang.reflect.Field noPhysics = Entity.class.getDeclaredField("noPhysics");
            noPhysics.setAccessible(true);
            noPhysics.setBoolean(entity, true);
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Resolves the CENTER constant and passes it to the first public one-argument
     * setBillboardConstraints; any failure leaves the entity unchanged.
     */
    private void setBillboardCenter(Entity entity)
    {
        try
        {
            Class<?> cls = Class.forName("net.minecraft.world.entity.Display$BillboardConstraints");
            Object center = Enum.valueOf(cls.asSubclass(Enum.class), "CENTER");
            for (Method method : entity.getClass().getMethods())
            {
                if (method.getName().equals("setBillboardConstraints") && method.getParameterCount() == 1)
                {
                    method.invoke(entity, center);
                    return;
                }
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Yaw by normal: +X gives 90, -X gives -90, +Z gives 180, -Z gives 0; pitch is always reset to
     * 0.
     */
    private void faceNormal(Entity entity, double[] normal)
    {
        if (normal == null)
        {
            return;
        }

        float yaw;
        if (Math.abs(normal[0]) > 0.0)
        {
            yaw = normal[0] > 0.0 ? 90.0f : -90.0f;
        }
        else
        {
            yaw = normal[2] > 0.0 ? 180.0f : 0.0f;
        }

        try
        {
            entity.setYRot(yaw);
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            entity.setXRot(0.0f);
        }
        catch (Throwable ignored)
        {
        }
    }

    // Calls the first public single-argument method with this name that accepts the value
    private void invokeByName(Object target, String name, Object value)
    {
        try
        {
            for (Method method : target.getClass().getMethods())
            {
                if (!method.getName().equals(name) || method.getParameterCount() != 1)
                {
                    continue;
                }

                Class<?> type = method.getParameterTypes()[0];
                // Primitive parameters never pass isInstance on a boxed value, hence the separate
                // check; a null value matches the first method with that name and one parameter.
                if (value == null || type.isInstance(value) || primitiveCompatible(type, value))
                {
                    method.invoke(target, value);
                    return;
                }
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Only exact wrapper matches count, with no widening: an Integer will not match a long or
     * float parameter.
     */
    private boolean primitiveCompatible(Class<?> type, Object value)
    {
        return (type == int.class && value instanceof Integer)
                || (type == byte.class && value instanceof Byte)
                || (type == boolean.class && value instanceof Boolean)
                || (type == float.class && value instanceof Float)
                || (type == double.class && value instanceof Double);
    }

    /**
     * The displayed copy is forced to count 1 so the total appears only in the label. Ids come
     * from the key hash and fall in [-1.9e9, -1.8e9).
     */
    private void update(Minecraft client, String key, ItemStack base, String label, double x, double y, double z)
    {
        Entity stored = entities.get(key);
        ItemEntity entity = stored instanceof ItemEntity itemEntity ? itemEntity : null;
        if (entity == null || entity.isRemoved())
        {
            ItemStack display = base.copy();
            display.setCount(1);
            entity = new ItemEntity(client.level, x, y, z, display);
            try
            {
                entity.setId(-1_900_000_000 + Math.abs(key.hashCode() % 100_000_000));
            }
            catch (Throwable ignored)
            {
            }

            configure(entity, label, x, y, z);
            // A failed add leaves the key unstored, so the next tick builds a fresh entity.
            if (!addToClientWorld(client, entity))
            {
                return;
            }

            entities.put(key, entity);
        }
        else
        {
            entity.setPos(x, y, z);
            configure(entity, label, x, y, z);
        }
    }

    /**
     * The pickup delay is set to 32767, the largest short value.
     */
    private void configure(ItemEntity entity, String label, double x, double y, double z)
    {
        entity.setNoGravity(true);
        entity.setSilent(true);
        entity.setCustomName(Component.literal(label == null ? "" : label));
        entity.setCustomNameVisible(true);
        entity.setPickUpDelay(Short.MAX_VALUE);
        entity.setPos(x, y, z);
        try
        {
            entity.setDeltaMovement(0.0, 0.0, 0.0);
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            java.lang.reflect.Field noPhysics = Entity.class.getDeclaredField("noPhysics");
            noPhysics.setAccessible(true);
            noPhysics.setBoolean(entity, true);
        }
        catch (Throwable ignored)
        {
        }
    }

    // Registers the entity with the client level by trying several method shapes reflectively
    private boolean addToClientWorld(Minecraft client, Entity entity)
    {
        if (client == null || client.level == null || entity == null)
        {
            return false;
        }

        try
        {
            for (Method method : client.level.getClass().getMethods())
            {
                Class<?>[] types = method.getParameterTypes();
                // isAssignableFrom(Entity.class) accepts a parameter typed Entity or any supertype
                // of it.
                if (types.length == 2 && types[0] == int.class && types[1].isAssignableFrom(Entity.class))
                {
                    String name = method.getName().toLowerCase(java.util.Locale.ROOT);
                    if (name.contains("put") || name.contains("add"))
                    {
                        // An exception from this invoke ends the whole first pass, since the catch
                        // sits outside the loop, and control moves on to the named methods.
                        method.invoke(client.level, entity.getId(), entity);
                        return true;
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
        }

        for (String name : new String[]{"addFreshEntity", "addEntity", "putNonPlayerEntity"})
        {
            try
            {
                Method method = client.level.getClass().getMethod(name, Entity.class);
                method.invoke(client.level, entity);
                return true;
            }
            catch (Throwable ignored)
            {
            }
        }

        try
        {
            for (Method method : client.level.getClass().getMethods())
            {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 1 && types[0].isAssignableFrom(Entity.class))
                {
                    String name = method.getName().toLowerCase(java.util.Locale.ROOT);
                    if (name.contains("add"))
                    {
                        method.invoke(client.level, entity);
                        return true;
                    }
                }
            }
        }
        catch (Throwable ignored)
        {
        }

        System.out.println("[ChestNet] frame overlay debug: failed to add client entity " + entity.getClass().getName());
        return false;
    }

    /**
     * Swallows every throwable, including the NullPointerException from a null entity, which
     * updateTextPanel can pass in.
     */
    private void safeDiscard(Entity entity)
    {
        try
        {
            entity.discard();
        }
        catch (Throwable ignored)
        {
        }
    }
}
