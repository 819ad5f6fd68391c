package com.torrato.minenet.client.scan;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.item.PhoneBook;
import com.torrato.minenet.client.ui.FrameTerminalScreen;
import com.torrato.minenet.client.ui.PhoneScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Opens ChestNet screens from item frames and keeps a shared list of frames that show terminal
 * maps. The use-entity handler reads the frame's item by reflection and accepts books named as
 * phones or maps named as terminals. It records map frames and schedules either a frame-bound
 * terminal screen or the phone screen on the client thread. rememberCrosshairFrame feeds the same
 * list from the entity under the crosshair, and rememberedTerminalFrames returns the live entries
 * while pruning stale ones. Frames are identified by the position-and-facing key built in
 * frameKey.
 */
public final class ItemFramePhoneController {
    private final MineNetServices services;
    /**
     * Static and shared by every instance, and guarded by synchronizing on the list itself. The
     * oldest entries sit at the front, and the list holds at most 64.
     */
    private static final List<TrackedFrame> TRACKED_FRAMES = new ArrayList<>();

    public ItemFramePhoneController(final MineNetServices services) {
        this.services = services;
    }

    public void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!world.isClientSide() || !services.enabled()) {
                return InteractionResult.PASS;
            }

            final ItemStack displayed = displayedItem(entity);
            // Entities that are not item frames yield an empty stack here, so they fall through
            // with PASS.
            if (displayed == null || displayed.isEmpty() || !isTerminalItem(displayed)) {
                return InteractionResult.PASS;
            }

            // Computed before scheduling, so the terminal screen receives the frame's key as it
            // was at the moment of use.
            final String frameKey = frameKey(entity);

            if (isRenamedMap(displayed)) {
                rememberFrame(entity);
            }

            // Opening the screen is deferred to the client's task queue rather than done inside
            // the callback.
            Minecraft.getInstance().execute(() ->
                    ChestNetCompat.setScreen(
                            Minecraft.getInstance(),
                            isRenamedMap(displayed)
                                    ? new FrameTerminalScreen(services, frameKey)
                                    : new PhoneScreen(services)
                    )
            );

            // Any result other than PASS stops further processing of this entity use.
            return InteractionResult.FAIL;
        });
    }

    public static void rememberFrame(final Entity entity) {
        if (entity == null) {
            return;
        }

        final ItemStack displayed = displayedItem(entity);
        if (!isRenamedMap(displayed)) {
            return;
        }

        final String key = frameKey(entity);

        synchronized (TRACKED_FRAMES) {
            // Drops any earlier entry with the same key or the same entity id, so each frame
            // appears once, then appends it as the newest.
            TRACKED_FRAMES.removeIf(frame ->
                    frame.key.equals(key)
                            || frame.entityId == entity.getId()
            );

            TRACKED_FRAMES.add(new TrackedFrame(key, entity.getId(), entity));

            // One entry is added per call, so dropping index 0 past 64 keeps the size at or below
            // 64 and evicts the oldest frame.
            if (TRACKED_FRAMES.size() > 64) {
                TRACKED_FRAMES.remove(0);
            }
        }
    }

    public static void rememberCrosshairFrame(final Minecraft client) {
        if (client == null) {
            return;
        }

        try {
            // A missing hit result, or one that exposes no Entity through the names below, records
            // nothing.
            final Object hit = client.hitResult;
            if (hit == null) {
                return;
            }

            final String[] simpleMethods = new String[] {
                    "getEntity",
                    "entity"
            };

            // The public methods getEntity and entity are tried first. The first one that returns
            // an Entity hands it to rememberFrame, which itself ignores frames that do not show a
            // terminal map.
            for (final String methodName : simpleMethods) {
                try {
                    final Method method = hit.getClass().getMethod(methodName);
                    final Object value = method.invoke(hit);
                    if (value instanceof Entity entity) {
                        rememberFrame(entity);
                        return;
                    }
                } catch (final Throwable ignored) {
                }
            }

            final String[] fieldNames = new String[] {
                    "entity",
                    "target",
                    "hitEntity"
            };

            for (final String fieldName : fieldNames) {
                try {
                    // getDeclaredField looks only at the runtime class, so fields declared in
                    // superclasses are not found by this fallback.
                    final Field field = hit.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    final Object value = field.get(hit);
                    if (value instanceof Entity entity) {
                        rememberFrame(entity);
                        return;
                    }
                } catch (final Throwable ignored) {
                }
            }
        } catch (final Throwable ignored) {
        }
    }

    public static List<Entity> rememberedTerminalFrames() {
        final List<Entity> out = new ArrayList<>();

        synchronized (TRACKED_FRAMES) {
            final Iterator<TrackedFrame> iterator = TRACKED_FRAMES.iterator();
            while (iterator.hasNext()) {
                final TrackedFrame tracked = iterator.next();
                final Entity entity = tracked.entity;

                // An entry is pruned when its entity is null or removed, or no longer shows a
                // terminal map, so the result holds only live terminal frames, oldest first.
                if (entity == null || entity.isRemoved() || !isRenamedMap(displayedItem(entity))) {
                    iterator.remove();
                    continue;
                }

                out.add(entity);
            }
        }

        return out;
    }

    private record TrackedFrame(String key, int entityId, Entity entity) {
    }

    public static boolean isTerminalItem(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // Phone-named books also count as terminals; the use handler opens the phone screen for
        // them rather than a frame terminal.
        if (PhoneBook.isPhone(stack)) {
            return true;
        }

        return isRenamedMap(stack);
    }

    public static boolean isRenamedMap(final ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        try {
            final String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Both empty and filled maps qualify, and any other item is rejected before its name
            // is read.
            if (!"minecraft:filled_map".equals(id) && !"minecraft:map".equals(id)) {
                return false;
            }

            // The hover name is trimmed and lowercased, so "Terminal Main 2" matches through the
            // terminal main prefix, while plain terminal must match exactly.
            final String name = stack.getHoverName().getString().trim().toLowerCase(Locale.ROOT);
            return name.equals("phone")
                    || name.equals("chestnet")
                    || name.equals("chestnet phone")
                    || name.equals("terminal")
                    || name.startsWith("chestnet main")
                    || name.startsWith("chestnet join")
                    || name.startsWith("terminal main")
                    || name.startsWith("terminal join");
        } catch (final Throwable ignored) {
            // Any failure during the lookup counts as not a terminal map.
            return false;
        }
    }

    public static String frameKey(final Entity entity) {
        if (entity == null) {
            return "unknown-frame";
        }

        try {
            // For example, a frame at 10, 64, -3 gets a key of "10,64,-3:" followed by the text of
            // its facing.
            final String pos = entity.blockPosition().getX()
                    + ","
                    + entity.blockPosition().getY()
                    + ","
                    + entity.blockPosition().getZ();

            String facing = "";
            // The first of these public methods that can be invoked sets the facing; if none
            // exists, the key ends in an empty string after the colon.
            for (final String methodName : new String[] {
                    "getDirection",
                    "getFacing",
                    "getHorizontalFacing"
            }) {
                try {
                    final Method method = entity.getClass().getMethod(methodName);
                    facing = String.valueOf(method.invoke(entity));
                    break;
                } catch (final Throwable ignored) {
                }
            }

            return pos + ":" + facing;
        } catch (final Throwable ignored) {
            // If building the position key fails, the entity's numeric id is used instead, for
            // example "entity:42".
            return "entity:" + entity.getId();
        }
    }

    public static ItemStack displayedItem(final Entity entity) {
        if (entity == null) {
            return ItemStack.EMPTY;
        }

        final String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        // The lowercased class name must contain itemframe or item_frame; any other entity gives
        // ItemStack.EMPTY, so this method never returns null.
        if (!className.contains("itemframe") && !className.contains("item_frame")) {
            return ItemStack.EMPTY;
        }

        // The accessor names are tried in order, and the first one that returns an ItemStack wins.
        for (final String methodName : new String[] {
                "getItem",
                "getItemStack",
                "getDisplayedItem",
                "getDisplayedItemStack"
        }) {
            final ItemStack stack = invokeItemStack(entity, methodName);
            if (stack != null) {
                return stack;
            }
        }

        return ItemStack.EMPTY;
    }

    private static ItemStack invokeItemStack(final Object target, final String methodName) {
        try {
            // getMethod finds public methods only, inherited ones included; a missing method or a
            // result that is not an ItemStack gives null, so the caller tries the next name.
            final Method method = target.getClass().getMethod(methodName);
            final Object value = method.invoke(target);
            return value instanceof ItemStack stack ? stack : null;
        } catch (final Throwable ignored) {
            return null;
        }
    }
}
