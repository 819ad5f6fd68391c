/*
 * Turns container contents into snapshots that merge stacks by item registry id. Each entry point
 * fills an ordered map through addStack, and finish or toEntries turn that map into id-sorted
 * entries, each with a display stack whose count is clamped. create reads an open menu's slots but
 * skips the player's own inventory, and createFromContainer reads a container directly.
 * createPlayerShulkerSnapshots walks each shulker box item in the player inventory by reflection
 * and gives one snapshot per box that holds items.
 */
package com.torrato.minenet.client.scan;

import com.torrato.minenet.client.core.PendingTarget;
import com.torrato.minenet.client.core.StorageModels;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ContainerSnapshotFactory {
    public StorageModels.ContainerSnapshot create(
            final PendingTarget target,
            final List<Slot> slots,
            final Container playerInventory
    ) {
        // Keyed by registry id, so two slots holding the same item collapse into one entry whose
        // count is their sum.
        final Map<String, MutableItem> merged = new LinkedHashMap<>();
        for (final Slot slot : slots) {
            // This is an identity check: slots backed by the player's inventory object are left
            // out, so only the block's own slots are counted.
            if (slot.container == playerInventory) {
                continue;
            }
            addStack(merged, slot.getItem());
        }
        return finish(target, merged);
    }

    public StorageModels.ContainerSnapshot createFromContainer(
            final PendingTarget target,
            final Container container
    ) {
        final Map<String, MutableItem> merged = new LinkedHashMap<>();
        // Every index from zero to getContainerSize minus one is read; addStack drops the empty
        // ones.
        for (int i = 0; i < container.getContainerSize(); i++) {
            addStack(merged, container.getItem(i));
        }
        return finish(target, merged);
    }

    public List<StorageModels.ContainerSnapshot> createPlayerShulkerSnapshots(final Container playerInventory) {
        final List<StorageModels.ContainerSnapshot> out = new ArrayList<>();
        // A null inventory yields an empty list.
        if (playerInventory == null) {
            return out;
        }
        for (int slot = 0; slot < playerInventory.getContainerSize(); slot++) {
            final ItemStack box = playerInventory.getItem(slot);
            if (!isShulkerBox(box)) {
                continue;
            }
            final Map<String, MutableItem> merged = new LinkedHashMap<>();
            // The seen set compares by identity, so an object reached twice is walked only once;
            // the walk starts at depth zero with the box stack itself.
            collectNestedStacks(box, merged, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
            // A box whose walk found no items produces no snapshot.
            if (merged.isEmpty()) {
                continue;
            }
            final List<StorageModels.ItemEntry> entries = toEntries(merged);
            // Pseudo position keyed by inventory slot, since the box has no place in the world
            final BlockPos pos = new BlockPos(slot, -64, 0);
            final String id = BuiltInRegistries.ITEM.getKey(box.getItem()).toString();
            // The string player_inventory fills the dimension slot, and the pseudo position is
            // also the only linked position; for example, a box in slot 5 gets (5, -64, 0).
            out.add(new StorageModels.ContainerSnapshot(
                    "player_inventory",
                    pos,
                    id,
                    entries,
                    List.of(pos)
            ));
        }
        return out;
    }

    private static void addStack(final Map<String, MutableItem> merged, final ItemStack stack) {
        // Null and empty stacks add nothing.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        final String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The first stack seen for an id supplies the display name and the template stack. Later
        // stacks with that id only add to the count, so their own names or components are not
        // reflected.
        final MutableItem item = merged.computeIfAbsent(id, k -> new MutableItem(id, stack.getHoverName().getString(), stack));
        // For example, stacks of 40 and 64 of the same item leave a count of 104.
        item.count += stack.getCount();
    }

    private static StorageModels.ContainerSnapshot finish(final PendingTarget target, final Map<String, MutableItem> merged) {
        // Dimension, block id and linked positions come from the target, and immutable() keeps the
        // snapshot's position from tracking a mutable position.
        return new StorageModels.ContainerSnapshot(
                target.dimension(),
                target.pos().immutable(),
                target.blockId(),
                toEntries(merged),
                target.linkedPositions()
        );
    }

    private static List<StorageModels.ItemEntry> toEntries(final Map<String, MutableItem> merged) {
        final List<StorageModels.ItemEntry> entries = new ArrayList<>();
        for (final MutableItem item : merged.values()) {
            final ItemStack s = item.stack.copy();
            // The display stack is clamped to the range 1 to max stack size, while the entry keeps
            // the true total; 200 cobblestone gives an entry count of 200 with a display stack of
            // 64.
            s.setCount(Math.max(1, Math.min(item.count, s.getMaxStackSize())));
            entries.add(new StorageModels.ItemEntry(item.id, item.name, item.count, s));
        }
        // Ids are unique map keys, so sorting by id fixes the order no matter how the slots were
        // inserted.
        entries.sort(Comparator.comparing(StorageModels.ItemEntry::id));
        return entries;
    }

    private static boolean isShulkerBox(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        final String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The substring match accepts any id containing shulker_box, including colored variants
        // such as minecraft:red_shulker_box.
        return id.contains("shulker_box");
    }

    // Walks the object graph by reflection to find item stacks stored inside a shulker box item
    private static void collectNestedStacks(
            final Object object,
            final Map<String, MutableItem> merged,
            final Set<Object> seen,
            final int depth
    ) {
        // Levels 0 through 6 are visited and anything deeper is ignored, which bounds the walk.
        if (object == null || depth > 6) {
            return;
        }
        // Stops cycles in the object graph from recursing forever.
        if (seen.contains(object)) {
            return;
        }
        seen.add(object);
        if (object instanceof ItemStack stack) {
            // A shulker box stack is not counted itself, but the walk still continues into it
            // below, so items inside nested boxes within the depth cap are counted.
            if (!isShulkerBox(stack)) {
                addStack(merged, stack);
            }
        }
        // Only the Optional's content is walked, not the Optional's own methods.
        if (object instanceof Optional<?> optional) {
            optional.ifPresent(nested -> collectNestedStacks(nested, merged, seen, depth + 1));
            return;
        }
        if (object instanceof Iterable<?> iterable) {
            int i = 0;
            for (final Object value : iterable) {
                // Because i++ > 128 lets indices 0 through 128 through, at most 129 elements of an
                // iterable are walked.
                if (i++ > 128) {
                    break;
                }
                collectNestedStacks(value, merged, seen, depth + 1);
            }
            return;
        }
        if (object instanceof Stream<?> stream) {
            // Streams are cut to their first 128 elements.
            stream.limit(128).forEach(nested -> collectNestedStacks(nested, merged, seen, depth + 1));
            return;
        }
        final Class<?> cls = object.getClass();
        if (cls.isArray()) {
            // Arrays are cut to their first 128 elements.
            final int len = Math.min(128, Array.getLength(object));
            for (int i = 0; i < len; i++) {
                collectNestedStacks(Array.get(object, i), merged, seen, depth + 1);
            }
            return;
        }
        final String className = cls.getName();
        // Core java.lang and java.time types are not reflected on, so the walk stops at strings,
        // boxed numbers and similar leaves.
        if (className.startsWith("java.lang") || className.startsWith("java.time")) {
            return;
        }

        // Only public methods with no arguments are considered, inherited ones included.
        for (final Method method : cls.getMethods()) {
            if (method.getParameterCount() != 0) {
                continue;
            }
            final String name = method.getName().toLowerCase(Locale.ROOT);
            if (name.equals("getclass") || name.equals("hashcode") || name.equals("tostring")) {
                continue;
            }
            // Only methods whose lowercased name mentions component, content, item, stack or list,
            // or is exactly stream, are invoked.
            if (!(name.contains("component") || name.contains("content") || name.contains("item") || name.contains("stack") || name.equals("stream") || name.contains("list"))) {
                continue;
            }
            final Class<?> rt = method.getReturnType();
            // Primitive, String and Class results cannot hold stacks, so those methods are skipped
            // before being invoked.
            if (rt.isPrimitive() || rt == String.class || rt == Class.class) {
                continue;
            }
            // Any throwable from an invoked method is swallowed, so one failing accessor does not
            // end the rest of the walk.
            try {
                final Object value = method.invoke(object);
                collectNestedStacks(value, merged, seen, depth + 1);
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * Accumulator for one item id: the name and template stack are fixed when the id is first
     * seen, and only the count grows after that.
     */
    private static final class MutableItem {
        final String id;
        final String name;
        final ItemStack stack;
        int count;

        MutableItem(final String id, final String name, final ItemStack stack) {
            this.id = id;
            this.name = name;
            // The stack is copied so that later changes to the source stack do not alter the
            // snapshot.
            this.stack = stack.copy();
        }
    }
}
