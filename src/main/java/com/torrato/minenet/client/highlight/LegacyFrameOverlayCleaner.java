/*
 * Every twentieth client tick, walks the entities of the client level and discards those whose
 * runtime class name mentions a display or armor stand and whose custom name holds one of a few
 * fixed words. tick drives the cadence, findEntities gets the entity list by reflection,
 * isLegacyMineNetOverlay filters, and safeDiscard removes each match.
 */
package com.torrato.minenet.client.highlight;

import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Periodically discards MineNet helper display/armor-stand entities found in the client level.
 */
public final class LegacyFrameOverlayCleaner {
    private int tick;

    public void tick(Minecraft client) {
        if (client == null || client.level == null) return;
        // The counter only advances while a level is loaded, so the scan runs on the 20th, 40th,
        // 60th and later of those ticks.
        tick++;
        if (tick % 20 != 0) return;

        Iterable<?> entities = findEntities(client.level);
        if (entities == null) return;
        for (Object object : entities) {
            if (!(object instanceof Entity entity)) continue;
            if (isLegacyMineNetOverlay(entity)) {
                safeDiscard(entity);
            }
        }
    }

    private boolean isLegacyMineNetOverlay(Entity entity) {
        String cls = entity.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        if (!(cls.contains("display") || cls.contains("armorstand") || cls.contains("armor_stand"))) return false;

        // MineNet helper display names are short and descriptive. Avoid removing unrelated server armour stands
        // with completely different custom names.
        String name = "";
        // If reading the name throws, name stays empty, which contains none of the matched words,
        // so the entity is kept.
        try {
            if (entity.getCustomName() != null) name = entity.getCustomName().getString();
        } catch (Throwable ignored) {
        }
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("chestnet") || lower.contains("frame overlay") || lower.contains("box ") || lower.contains("project");
    }

    private Iterable<?> findEntities(Object level) {
        if (level == null) return null;
        // Each name is tried as a public no-argument method; the first call that returns an
        // Iterable wins, and a missing method or failed call moves on to the next name.
        String[] names = {"entitiesForRendering", "getEntities", "allEntities", "entities"};
        for (String name : names) {
            try {
                Method method = level.getClass().getMethod(name);
                Object value = method.invoke(level);
                if (value instanceof Iterable<?> iterable) return iterable;
                if (value instanceof Collection<?> collection) return collection;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private void safeDiscard(Entity entity) {
        if (entity == null) return;
        // Both removal calls are attempted independently, each swallowing its own failure.
        try { entity.discard(); } catch (Throwable ignored) {}
        try { entity.remove(Entity.RemovalReason.DISCARDED); } catch (Throwable ignored) {}
    }
}
