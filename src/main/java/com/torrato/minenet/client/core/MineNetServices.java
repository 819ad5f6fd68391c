/*
 * Runs the client side of a chest-indexing system from one shared instance that owns the storage
 * index, highlighter, snapshot factory, world persistence and config. It routes chat or GUI
 * commands through these parts and answers with a chat Component. Most methods first call
 * ensureWorldStorageLoaded so the index belongs to the current world, and methods that change the
 * index then call saveWorldStorage. Many commands act on the container target stored by
 * rememberOpenedContainer, and most of them also need that target's key to be linked in the index.
 * Other parts count items across stored snapshots and shulker boxes in the player's inventory,
 * keep to-do projects tied to containers through tags and groups, move items with simulated slot
 * clicks, and turn build plan files into to-do lists.
 */
package com.torrato.minenet.client.core;

import com.torrato.minenet.client.highlight.StorageHighlighter;
import com.torrato.minenet.client.persistence.WorldStoragePersistence;
import com.torrato.minenet.client.scan.ContainerSnapshotFactory;
import com.torrato.minenet.client.tracking.StorageAutoUpdateService;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class MineNetServices {
    /**
     * The single instance is created eagerly when the class loads and is handed out by get(); the
     * private constructor keeps it the only one.
     */
    private static final MineNetServices INSTANCE = new MineNetServices();

    private final StorageIndex storageIndex = new StorageIndex();
    private final StorageHighlighter highlighter = new StorageHighlighter();
    private final ContainerSnapshotFactory snapshotFactory = new ContainerSnapshotFactory();
    private final WorldStoragePersistence persistence = new WorldStoragePersistence();
    /**
     * The auto-updater receives this instance and the same snapshot factory object that the
     * register and refresh paths below use.
     */
    private final StorageAutoUpdateService autoUpdater = new StorageAutoUpdateService(this, snapshotFactory);
    private final MineNetConfig config = new MineNetConfig();
    /**
     * The one piece of mutable session state most commands read: the container the player last
     * opened, or null when none is remembered or it was cleared.
     */
    private PendingTarget openedContainerTarget;

    private MineNetServices() {
    }

    public static MineNetServices get() {
        return INSTANCE;
    }

    /**
     * Loads the current world's data before handing out the index, so callers never read an index
     * left over from another world.
     */
    public StorageIndex storageIndex() {
        ensureWorldStorageLoaded();
        return storageIndex;
    }

    public boolean enabled() {
        return config.enabled();
    }

    public StorageHighlighter highlighter() {
        return highlighter;
    }

    public StorageAutoUpdateService autoUpdater() {
        return autoUpdater;
    }

    public MineNetConfig config() {
        return config;
    }

    public PendingTarget openedContainerTarget() {
        return openedContainerTarget;
    }

    /**
     * Storage is loaded before the target is stored, so later key lookups for this target run
     * against the index of the world the container is in.
     */
    public void rememberOpenedContainer(PendingTarget target) {
        ensureWorldStorageLoaded();
        this.openedContainerTarget = target;
    }

    public boolean hasOpenedContainerTarget() {
        return openedContainerTarget != null;
    }

    /**
     * Clears only when the keys match, so a call that carries a different container's target
     * leaves a newer target in place; a null argument does nothing.
     */
    public void clearOpenedContainerTarget(PendingTarget target) {
        if (target == null) {
            return;
        }

        if (openedContainerTarget != null
                && openedContainerTarget.key().equals(target.key())) {
            openedContainerTarget = null;
        }
    }

    public void clearOpenedContainerTarget() {
        openedContainerTarget = null;
    }

    /**
     * True only when a target is remembered and its key is already in the index; an opened but
     * unlinked container returns false.
     */
    public boolean isOpenedContainerRegistered() {
        ensureWorldStorageLoaded();
        return openedContainerTarget != null
                && storageIndex.contains(openedContainerTarget.key());
    }

    /**
     * Links the opened container by building a snapshot of its non-player slots and storing it.
     * Checks run in order: no target, then missing menu or inventory, then the shulker box rule;
     * each returns a message without touching the index.
     */
    public Component registerOpenedContainer(AbstractContainerMenu menu, net.minecraft.world.Container playerInventory) {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noBlock"));
        }

        if (menu == null || playerInventory == null) {
            return Component.literal(MineNetI18n.t(config, "msg.unavailable"));
        }

        // The block id is lowercased with the root locale and checked for the substring, so any
        // block id containing it in any case is refused and the target is dropped without saving.
        if (openedContainerTarget.blockId() != null && openedContainerTarget.blockId().toLowerCase(java.util.Locale.ROOT).contains("shulker_box")) {
            clearOpenedContainerTarget();
            return Component.literal("ChestNet: shulker boxes are not linked to the system. Use a chest/barrel as stable storage.");
        }

        StorageModels.ContainerSnapshot snapshot = snapshotFactory.create(
                openedContainerTarget,
                menu.slots,
                playerInventory
        );

        // forceSave is true, so the world file is written even when the snapshot equals the stored
        // one.
        addOrReplaceSnapshot(snapshot, true);
        return Component.literal(MineNetI18n.t(config, "msg.saved", snapshot.totalItems()));
    }

    /**
     * Unlinks the target container but keeps the target remembered; the world is saved only when a
     * stored entry was actually removed.
     */
    public Component removeOpenedContainer() {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        boolean removed = storageIndex.remove(openedContainerTarget.key());
        if (removed) {
            saveWorldStorage();
        }

        return Component.literal(removed
                ? MineNetI18n.t(config, "msg.unlinked")
                : MineNetI18n.t(config, "msg.notLinked"));
    }

    /**
     * The index toggles the group on this container, so calling twice with the same name adds it
     * and then takes it away; the reply lists the groups after the toggle.
     */
    public Component setOpenedContainerGroup(String group) {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal(MineNetI18n.t(config, "msg.linkFirst"));
        }

        storageIndex.toggleGroup(openedContainerTarget.key(), group);
        saveWorldStorage();

        return Component.literal("ChestNet: chest groups — " + openedContainerGroupsText());
    }

    /**
     * Tags can only be added to linked containers, and saving happens only when the index reports
     * the tag as new.
     */
    public Component addOpenedContainerTag(String tag) {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal(MineNetI18n.t(config, "msg.linkFirst"));
        }

        boolean added = storageIndex.addTag(openedContainerTarget.key(), tag);
        if (added) {
            saveWorldStorage();
        }

        return Component.literal(added
                ? MineNetI18n.t(config, "msg.tagAdded", tag)
                : MineNetI18n.t(config, "msg.tagNotAdded"));
    }

    public Component clearOpenedContainerTags() {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal(MineNetI18n.t(config, "msg.linkFirst"));
        }

        boolean changed = storageIndex.clearTags(openedContainerTarget.key());
        if (changed) {
            saveWorldStorage();
        }

        return Component.literal(changed
                ? MineNetI18n.t(config, "msg.tagsCleared")
                : MineNetI18n.t(config, "msg.noTags"));
    }

    /**
     * Cycles the colour of the container's primary group as returned by groupOf, which is shared
     * by every container in that group.
     */
    public Component setOpenedContainerGroupColorNext() {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal(MineNetI18n.t(config, "msg.linkFirst"));
        }

        String group = storageIndex.groupOf(openedContainerTarget.key());
        int color = storageIndex.cycleGroupColor(group);
        saveWorldStorage();

        // %08X prints all 32 bits of the int as eight uppercase hex digits, so a negative value
        // such as 0xFF00AA00 shows as FF00AA00 with no minus sign.
        return Component.literal("ChestNet: group color " + group + " updated #"
                + String.format("%08X", color));
    }

    /**
     * Replaces the current highlight with every group of the opened container, each group drawn in
     * its own stored colour.
     */
    public Component highlightOpenedContainerGroup() {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal(MineNetI18n.t(config, "msg.linkFirst"));
        }

        java.util.Set<String> groups = storageIndex.groupsOf(openedContainerTarget.key());
        highlighter.clear();
        for (String group : groups) {
            highlighter.addContainers(storageIndex.containersInGroup(group), storageIndex.groupColor(group));
        }

        return Component.literal("ChestNet: highlighted groups — " + String.join(", ", groups));
    }

    /**
     * Clears the highlight and then adds each group parsed from the filter text. When parsing
     * yields nothing and the text is a non-blank name that is not the all-groups value, the raw
     * text is used as a single group name. The reply echoes the input whether or not any container
     * matched.
     */
    public Component highlightGroup(String group) {
        ensureWorldStorageLoaded();

        highlighter.clear();

        for (String g : StorageIndex.parseGroupFilter(group)) {
            highlighter.addContainers(storageIndex.containersInGroup(g), storageIndex.groupColor(g));
        }

        if (StorageIndex.parseGroupFilter(group).isEmpty() && group != null && !group.isBlank() && !StorageIndex.isAllGroup(group)) {
            highlighter.addContainers(storageIndex.containersInGroup(group), storageIndex.groupColor(group));
        }

        return Component.literal("ChestNet: highlighted groups — " + group);
    }

    /**
     * Whether a group may be deleted is up to the index; the world is saved only when it reports a
     * change.
     */
    public Component deleteGroup(String group) {
        ensureWorldStorageLoaded();

        boolean changed = storageIndex.deleteGroup(group);
        if (changed) {
            saveWorldStorage();
        }

        return Component.literal(changed
                ? "ChestNet: group deleted — " + group
                : "ChestNet: group cannot be deleted or does not exist.");
    }

    public int openedContainerGroupColor() {
        ensureWorldStorageLoaded();
        return storageIndex.groupColor(openedContainerGroup());
    }

    /**
     * Returns the placeholder "No group" when no target is remembered, so display code always gets
     * a string.
     */
    public String openedContainerGroup() {
        ensureWorldStorageLoaded();
        return openedContainerTarget == null
                ? "No group"
                : storageIndex.groupOf(openedContainerTarget.key());
    }

    /**
     * With no target this returns a one-element set holding the placeholder rather than an empty
     * set.
     */
    public java.util.Set<String> openedContainerGroups() {
        ensureWorldStorageLoaded();
        return openedContainerTarget == null
                ? java.util.Set.of("No group")
                : storageIndex.groupsOf(openedContainerTarget.key());
    }

    public String openedContainerGroupsText() {
        return String.join(", ", openedContainerGroups());
    }

    public java.util.List<String> allGroups() {
        ensureWorldStorageLoaded();
        return storageIndex.groups();
    }

    /**
     * Compares case-insensitively against the trimmed input. With no target the placeholder set is
     * checked, so asking for "no group" returns true in that case.
     */
    public boolean openedContainerInGroup(String group) {
        if (group == null || group.isBlank()) {
            return false;
        }

        for (String g : openedContainerGroups()) {
            if (g.equalsIgnoreCase(group.trim())) {
                return true;
            }
        }

        return false;
    }

    public java.util.Set<String> openedContainerTags() {
        ensureWorldStorageLoaded();
        return openedContainerTarget == null
                ? java.util.Set.of()
                : storageIndex.tagsOf(openedContainerTarget.key());
    }

    /**
     * An empty string stands for "no target"; for a remembered target the value comes straight
     * from the index.
     */
    public String openedContainerPinnedItem() {
        ensureWorldStorageLoaded();
        return openedContainerTarget == null
                ? ""
                : storageIndex.pinnedItemOf(openedContainerTarget.key());
    }

    /**
     * Pinning needs a linked container and a non-blank item id, and each successful call saves.
     */
    public Component setOpenedContainerPinnedItem(String itemId) {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return Component.literal(MineNetI18n.t(config, "msg.noTarget"));
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal(MineNetI18n.t(config, "msg.linkFirst"));
        }

        if (itemId == null || itemId.isBlank()) {
            return Component.literal("ChestNet: no item selected.");
        }

        storageIndex.setPinnedItem(openedContainerTarget.key(), itemId);
        saveWorldStorage();

        return Component.literal("ChestNet: item pinned to Box.");
    }

    /**
     * Moves up to amount items with the given registry id from the open container into the
     * player's inventory by simulated clicks. A zero or negative amount means "all". Only
     * container-side slots are scanned, in slot order, until the requested amount is reached.
     */
    public Component requestOpenedItem(AbstractContainerMenu menu, net.minecraft.world.Container playerInventory, String itemId, int amount) {
        ensureWorldStorageLoaded();

        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gameMode == null) {
            return Component.literal("ChestNet: player is unavailable.");
        }

        if (openedContainerTarget == null) {
            return Component.literal("ChestNet: no open container.");
        }

        if (menu == null || playerInventory == null) {
            return Component.literal("ChestNet: container is unavailable.");
        }

        if (itemId == null || itemId.isBlank()) {
            return Component.literal("ChestNet: no item selected.");
        }

        // Integer.MAX_VALUE marks "no limit", so the remaining-count arithmetic below is skipped
        // for "all" requests and cannot go negative.
        int requested = amount <= 0 ? Integer.MAX_VALUE : amount;
        int movedEstimate = 0;

        // The loop stops once movedEstimate reaches the request; when the request is "all", it
        // runs through every slot.
        for (int slotId = 0; slotId < menu.slots.size() && movedEstimate < requested; slotId++) {
            Slot slot = menu.slots.get(slotId);

            // Slots backed by the player's own inventory are skipped by reference comparison, so
            // only the opened container's slots are sources.
            if (slot.container == playerInventory) {
                continue;
            }

            if (!slot.hasItem()) {
                continue;
            }

            // Ids are compared as full registry key strings of the form namespace:path, so a
            // request must use the same form to match.
            String id = BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()).toString();
            if (!itemId.equals(id)) {
                continue;
            }

            int before = slot.getItem().getCount();
            int remaining = requested == Integer.MAX_VALUE ? Integer.MAX_VALUE : requested - movedEstimate;

            // A stack larger than what is still needed is split with a hand-placed partial move.
            // Example: 10 wanted from a slot of 64 goes through moveExactFromSlot. If that move
            // fails, the slot is skipped and the scan continues.
            if (remaining != Integer.MAX_VALUE && before > remaining) {
                if (moveExactFromSlot(client, menu, playerInventory, slotId, itemId, remaining)) {
                    movedEstimate += remaining;
                    break;
                }
                continue;
            }

            // A whole stack that fits the request is shift-clicked, and the full pre-click count
            // is added to the estimate. What the player's inventory actually accepted is not read
            // back, so the total can count items that stayed in the container.
            if (clickSlot(client, menu.containerId, slotId, 0, "QUICK_MOVE")) {
                movedEstimate += before;
            }
        }

        // The container is re-snapshotted with forceSave after the clicks so the stored counts
        // follow the moves; this does nothing when the container is not linked.
        refreshOpenedContainer(menu, playerInventory, true);

        if (movedEstimate <= 0) {
            return Component.literal("ChestNet: item was not moved. Check inventory space and the selected item.");
        }

        String label = amount <= 0 ? "all" : String.valueOf(amount);
        return Component.literal("ChestNet: request " + label + ". Moved: " + movedEstimate + ".");
    }

    /**
     * Moves exactly amount items by hand. It picks up the whole source stack with a left click,
     * right-clicks the destination once per item to drop a single item each time, then left-clicks
     * the source to put the rest back. Example: amount 10 from 64 gives 1 pickup, 10 right clicks
     * and 1 return click. It returns true only when all right clicks were sent.
     */
    private boolean moveExactFromSlot(Minecraft client, AbstractContainerMenu menu, net.minecraft.world.Container playerInventory, int sourceSlotId, String itemId, int amount) {
        if (amount <= 0) {
            return false;
        }

        // The destination is chosen before any click, so the method returns false without picking
        // anything up when the player's inventory has no room.
        int targetSlotId = findPlayerDestinationSlot(menu, playerInventory, itemId, amount);
        if (targetSlotId < 0) {
            return false;
        }

        if (!clickSlot(client, menu.containerId, sourceSlotId, 0, "PICKUP")) {
            return false;
        }

        int placed = 0;
        for (int i = 0; i < amount; i++) {
            if (!clickSlot(client, menu.containerId, targetSlotId, 1, "PICKUP")) {
                break;
            }
            placed++;
        }

        clickSlot(client, menu.containerId, sourceSlotId, 0, "PICKUP");
        return placed == amount;
    }

    /**
     * Two passes over the player's slots. First it looks for a stack of the same item with room
     * for the whole amount; room is the smaller of the item's and the slot's stack limit, minus
     * the current count, never below zero. Example: a 64-limit item with 60 in the slot gives room
     * 4, which is too little for 10. Otherwise it takes the first empty player slot, and returns
     * -1 when neither exists.
     */
    private int findPlayerDestinationSlot(AbstractContainerMenu menu, net.minecraft.world.Container playerInventory, String itemId, int amount) {
        for (int slotId = 0; slotId < menu.slots.size(); slotId++) {
            Slot slot = menu.slots.get(slotId);
            if (slot.container != playerInventory || !slot.hasItem()) {
                continue;
            }

            String id = BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()).toString();
            if (!itemId.equals(id)) {
                continue;
            }

            int room = Math.max(0, Math.min(slot.getItem().getMaxStackSize(), slot.getMaxStackSize()) - slot.getItem().getCount());
            if (room >= amount) {
                return slotId;
            }
        }

        for (int slotId = 0; slotId < menu.slots.size(); slotId++) {
            Slot slot = menu.slots.get(slotId);
            if (slot.container == playerInventory && !slot.hasItem()) {
                return slotId;
            }
        }

        return -1;
    }

    private boolean quickMoveSlot(Minecraft client, int containerId, int slotId) {
        return clickSlot(client, containerId, slotId, 0, "QUICK_MOVE");
    }

    // Finds the inventory click method reflectively so it works regardless of mappings.
    private boolean clickSlot(Minecraft client, int containerId, int slotId, int button, String clickTypeName) {
        // Without a game mode handler or player there is nothing to click through, so the call
        // reports failure.
        if (client == null || client.gameMode == null || client.player == null) {
            return false;
        }

        try {
            // Walks from the runtime class of the game mode handler up through its superclasses,
            // checking declared methods of any visibility with the expected name.
            for (Class<?> clazz = client.gameMode.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!method.getName().equals("handleInventoryMouseClick")) {
                        continue;
                    }

                    Class<?>[] types = method.getParameterTypes();
                    if (types.length != 5) {
                        continue;
                    }

                    // Only the first four parameter types are checked (three ints, then an enum
                    // for the click type); the fifth gets the player and is not type-checked here.
                    if (types[0] != int.class || types[1] != int.class || types[2] != int.class || !types[3].isEnum()) {
                        continue;
                    }

                    Object clickType = findClickConstant(types[3], clickTypeName);
                    if (clickType == null) {
                        // When the enum has no constant for the requested click, this candidate is
                        // skipped instead of being called with a wrong click type.
                        continue;
                    }

                    method.setAccessible(true);
                    method.invoke(client.gameMode, containerId, slotId, button, clickType, client.player);
                    // Success means the invoke returned without throwing; any error from
                    // reflection or from the click itself is swallowed, and the next pass is
                    // tried.
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // Second pass: any public method, whatever its name, with the same parameter shape.
            // getMethods returns methods in no set order, so the first match here is not tied to a
            // particular name.
            for (Method method : client.gameMode.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length != 5) {
                    continue;
                }

                if (types[0] != int.class || types[1] != int.class || types[2] != int.class || !types[3].isEnum()) {
                    continue;
                }

                Object clickType = findClickConstant(types[3], clickTypeName);
                if (clickType == null) {
                    continue;
                }

                method.setAccessible(true);
                method.invoke(client.gameMode, containerId, slotId, button, clickType, client.player);
                return true;
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Finds the enum constant for a click type by exact name() or toString(). Failing that,
     * "PICKUP" falls back to the first constant and "QUICK_MOVE" to the second (when there are at
     * least two); anything else gives null.
     */
    private Object findClickConstant(Class<?> clickEnum, String wanted) {
        Object[] constants = clickEnum.getEnumConstants();
        if (constants == null || constants.length == 0) {
            return null;
        }

        for (Object constant : constants) {
            if (constant instanceof Enum<?> e && wanted.equals(e.name())) {
                return constant;
            }
            if (wanted.equals(String.valueOf(constant))) {
                return constant;
            }
        }

        if ("PICKUP".equals(wanted)) {
            return constants[0];
        }

        if ("QUICK_MOVE".equals(wanted) && constants.length > 1) {
            return constants[1];
        }

        return null;
    }

    /**
     * Builds the terminal's item list. Stored index results are merged by item id, and when the
     * group filter counts as "all groups", the contents of shulker boxes in the player's inventory
     * are added too. A LinkedHashMap keeps first-seen order: index results first, then ids found
     * only in shulkers.
     */
    public java.util.List<StorageModels.ItemSummary> terminalSearchSummaries(String query, boolean favoritesOnly, String groupFilter) {
        ensureWorldStorageLoaded();

        Map<String, MutableSummary> merged = new LinkedHashMap<>();

        for (StorageModels.ItemSummary s : storageIndex.searchSummaries(query, favoritesOnly, groupFilter)) {
            // Counts for the same id add up. Example: 40 stone in the index plus 12 in a carried
            // shulker gives one summary of 52.
            MutableSummary m = merged.computeIfAbsent(s.id(), id -> new MutableSummary(s.id(), s.name(), s.stack()));
            m.count += s.totalCount();
            // The first non-empty stack seen for an id is kept as the display stack; later ones
            // are ignored.
            if (m.stack.isEmpty() && !s.stack().isEmpty()) {
                m.stack = s.stack().copy();
            }
        }

        if (StorageIndex.isAllGroup(groupFilter)) {
            // The query is normalized once here so every shulker entry is matched the same way the
            // index matches its own entries.
            String q = ItemSearchTags.normalize(query);
            for (StorageModels.ContainerSnapshot shulker : playerShulkerSnapshots()) {
                for (StorageModels.ItemEntry e : shulker.items()) {
                    // Shulker entries follow the same favorites and query filters as the index
                    // results, so both sources stay consistent in the merged list.
                    if (favoritesOnly && !storageIndex.isFavorite(e.id())) {
                        continue;
                    }
                    if (!q.isEmpty() && !ItemSearchTags.matchesItem(q, e.id(), e.name())) {
                        continue;
                    }
                    MutableSummary m = merged.computeIfAbsent(e.id(), id -> new MutableSummary(e.id(), e.name(), e.stack()));
                    m.count += e.count();
                    if (m.stack.isEmpty() && !e.stack().isEmpty()) {
                        m.stack = e.stack().copy();
                    }
                }
            }
        }

        java.util.List<StorageModels.ItemSummary> out = new java.util.ArrayList<>();
        for (MutableSummary m : merged.values()) {
            out.add(new StorageModels.ItemSummary(m.id, m.name, m.count, m.stack));
        }
        return out;
    }

    /**
     * Lists stored locations of an item and, under the all-groups filter, adds one location for
     * each matching entry in each carried shulker box snapshot.
     */
    public java.util.List<StorageModels.ItemLocation> terminalLocationsOf(String itemId, String groupFilter) {
        ensureWorldStorageLoaded();

        java.util.List<StorageModels.ItemLocation> out = new java.util.ArrayList<>(storageIndex.locationsOf(itemId, groupFilter));
        if (StorageIndex.isAllGroup(groupFilter)) {
            for (StorageModels.ContainerSnapshot shulker : playerShulkerSnapshots()) {
                for (StorageModels.ItemEntry e : shulker.items()) {
                    if (e.id().equals(itemId)) {
                        out.add(new StorageModels.ItemLocation(shulker, e));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Rebuilds the shulker snapshots on every call just to count them.
     */
    public int playerShulkerCount() {
        return playerShulkerSnapshots().size();
    }

    /**
     * Shulker snapshots are made fresh from the live player inventory each time and are never
     * stored in the index; with no player the list is empty.
     */
    private java.util.List<StorageModels.ContainerSnapshot> playerShulkerSnapshots() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return java.util.List.of();
        }
        return snapshotFactory.createPlayerShulkerSnapshots(client.player.getInventory());
    }

    /**
     * Accumulator used only while merging summaries: the count grows and the display stack may be
     * replaced, then it is turned into an immutable summary.
     */
    private static final class MutableSummary {
        final String id;
        final String name;
        int count;
        net.minecraft.world.item.ItemStack stack;

        MutableSummary(String id, String name, net.minecraft.world.item.ItemStack stack) {
            this.id = id;
            this.name = name;
            // A null stack becomes the empty stack and others are copied, so later changes to the
            // source stack do not reach the summary.
            this.stack = stack == null ? net.minecraft.world.item.ItemStack.EMPTY : stack.copy();
        }
    }

    public java.util.List<StorageModels.TodoList> todoLists() {
        ensureWorldStorageLoaded();
        return storageIndex.todoLists();
    }

    /**
     * Never returns null: when the index has no active list, a "New project" list is created and
     * saved.
     */
    public StorageModels.TodoList activeTodo() {
        ensureWorldStorageLoaded();
        StorageModels.TodoList todo = storageIndex.activeTodo();
        if (todo == null) {
            todo = storageIndex.createTodo("New project");
            saveWorldStorage();
        }
        return todo;
    }

    /**
     * Moves the active list to the next one in index order, wrapping around. Example: three lists
     * with the active one at index 2 selects index 0. When no id matches, idx stays 0 and index 1
     * (mod size) is chosen. With no lists at all, one is created and nothing else changes.
     */
    public void selectNextTodo() {
        ensureWorldStorageLoaded();
        java.util.List<StorageModels.TodoList> todos = storageIndex.todoLists();
        if (todos.isEmpty()) {
            storageIndex.createTodo("New project");
            saveWorldStorage();
            return;
        }

        String active = storageIndex.activeTodoId();
        int idx = 0;
        for (int i = 0; i < todos.size(); i++) {
            if (todos.get(i).id().equals(active)) {
                idx = i;
            }
        }
        storageIndex.setActiveTodo(todos.get((idx + 1) % todos.size()).id());
        saveWorldStorage();
    }

    public boolean selectTodo(String todoId) {
        ensureWorldStorageLoaded();
        boolean ok = storageIndex.setActiveTodo(todoId);
        if (ok) {
            saveWorldStorage();
        }
        return ok;
    }

    public StorageModels.ProjectDisplayConfig projectDisplayConfig(String todoId) {
        ensureWorldStorageLoaded();
        return storageIndex.projectDisplayConfig(todoId);
    }

    /**
     * The nudge, rotate, cycle and reset methods below each pass the change to the index and save
     * on every call, whether or not the config changed.
     */
    public StorageModels.ProjectDisplayConfig nudgeProjectDisplay(String todoId, double dx, double dy, double dz) {
        ensureWorldStorageLoaded();
        StorageModels.ProjectDisplayConfig cfg = storageIndex.nudgeProjectDisplay(todoId, dx, dy, dz);
        saveWorldStorage();
        return cfg;
    }

    public StorageModels.ProjectDisplayConfig rotateProjectDisplay(String todoId) {
        ensureWorldStorageLoaded();
        StorageModels.ProjectDisplayConfig cfg = storageIndex.rotateProjectDisplay(todoId);
        saveWorldStorage();
        return cfg;
    }

    public StorageModels.ProjectDisplayConfig cycleProjectDisplayLayout(String todoId) {
        ensureWorldStorageLoaded();
        StorageModels.ProjectDisplayConfig cfg = storageIndex.cycleProjectDisplayLayout(todoId);
        saveWorldStorage();
        return cfg;
    }

    public StorageModels.ProjectDisplayConfig resetProjectDisplay(String todoId) {
        ensureWorldStorageLoaded();
        StorageModels.ProjectDisplayConfig cfg = storageIndex.resetProjectDisplay(todoId);
        saveWorldStorage();
        return cfg;
    }

    /**
     * A null or blank title falls back to "New project".
     */
    public Component createTodo(String title) {
        ensureWorldStorageLoaded();
        StorageModels.TodoList todo = storageIndex.createTodo(title == null || title.isBlank() ? "New project" : title);
        saveWorldStorage();
        return Component.literal("ChestNet: created to-do — " + todo.title());
    }

    /**
     * Goes through activeTodo, so a list may be created first; a blank title keeps the current
     * one, so the rename succeeds without changing anything.
     */
    public Component renameActiveTodo(String title) {
        ensureWorldStorageLoaded();
        StorageModels.TodoList todo = activeTodo();
        boolean ok = storageIndex.renameTodo(todo.id(), title == null || title.isBlank() ? todo.title() : title);
        if (ok) {
            saveWorldStorage();
        }
        return Component.literal(ok ? "ChestNet: renamed to-do." : "ChestNet: to-do not found.");
    }

    /**
     * After deleting, a "New project" list is created if none remain, so later callers always find
     * at least one list.
     */
    public Component deleteActiveTodo() {
        ensureWorldStorageLoaded();
        StorageModels.TodoList todo = storageIndex.activeTodo();
        if (todo == null) {
            return Component.literal("ChestNet: no to-do list.");
        }
        boolean ok = storageIndex.deleteTodo(todo.id());
        if (storageIndex.todoLists().isEmpty()) {
            storageIndex.createTodo("New project");
        }
        if (ok) {
            saveWorldStorage();
        }
        return Component.literal(ok ? "ChestNet: to-do deleted." : "ChestNet: to-do not found.");
    }

    public Component deleteTodoById(String todoId) {
        ensureWorldStorageLoaded();
        StorageModels.TodoList todo = storageIndex.getTodo(todoId);
        if (todo == null) {
            return Component.literal("ChestNet: project not found.");
        }
        String projectGroup = "Project: " + todo.title();
        String projectTag = "project:" + todo.title();
        String todoTag = "todo:" + todo.title();
        String projectIdTag = "projectid:" + todo.id();

        for (StorageModels.ContainerSnapshot container : storageIndex.containerList()) {
            storageIndex.removeGroupFromContainer(container.key(), projectGroup);
            storageIndex.removeTag(container.key(), projectTag);
            storageIndex.removeTag(container.key(), todoTag);
            storageIndex.removeTag(container.key(), projectIdTag);

            if (todoForContainer(container) == null) {
                storageIndex.removeTag(container.key(), "project");
                storageIndex.removeTag(container.key(), "todo");
            }
        }

        boolean ok = storageIndex.deleteTodo(todo.id());
        if (storageIndex.todoLists().isEmpty()) {
            storageIndex.createTodo("New project");
        }
        if (ok) {
            saveWorldStorage();
        }
        return Component.literal(ok
                ? "ChestNet: project deleted — " + todo.title()
                : "ChestNet: project not found.");
    }

    /**
     * activeTodo already creates a list when none is active, so the id passed on is always that of
     * an existing list.
     */
    public Component bindOpenedContainerToActiveTodo() {
        StorageModels.TodoList todo = activeTodo();
        if (todo == null) {
            todo = storageIndex.createTodo("New project");
        }
        return bindOpenedContainerToTodo(todo.id());
    }

    /**
     * Binds the opened, linked container to one project. It first strips the group and tags of
     * every existing project from the container, then adds the generic tags, this project's title
     * and id tags and its project group. That leaves the container tied by these markers to this
     * project only, and the project becomes active.
     */
    public Component bindOpenedContainerToTodo(String todoId) {
        ensureWorldStorageLoaded();
        if (openedContainerTarget == null) {
            return Component.literal("ChestNet: no open container.");
        }
        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal("ChestNet: link this chest to ChestNet first.");
        }
        StorageModels.TodoList todo = storageIndex.getTodo(todoId);
        if (todo == null) {
            return Component.literal("ChestNet: project not found.");
        }

        String key = openedContainerTarget.key();
        for (StorageModels.TodoList old : storageIndex.todoLists()) {
            storageIndex.removeGroupFromContainer(key, "Project: " + old.title());
            storageIndex.removeTag(key, "project:" + old.title());
            storageIndex.removeTag(key, "todo:" + old.title());
            storageIndex.removeTag(key, "projectid:" + old.id());
        }
        storageIndex.addTag(key, "project");
        storageIndex.addTag(key, "todo");
        storageIndex.addTag(key, "project:" + todo.title());
        storageIndex.addTag(key, "projectid:" + todo.id());
        storageIndex.addGroup(key, "Project: " + todo.title());
        storageIndex.setActiveTodo(todo.id());
        saveWorldStorage();
        return Component.literal("ChestNet: chest bound to project — " + todo.title());
    }

    /**
     * Strips every project marker from the opened container. The |= operator does not
     * short-circuit, so every removal runs even after an earlier one reports a change; the world
     * is saved only if something was removed.
     */
    public Component unbindOpenedContainerFromProjects() {
        ensureWorldStorageLoaded();
        if (openedContainerTarget == null) {
            return Component.literal("ChestNet: no open container.");
        }
        if (!storageIndex.contains(openedContainerTarget.key())) {
            return Component.literal("ChestNet: link this chest to ChestNet first.");
        }

        String key = openedContainerTarget.key();
        boolean changed = false;
        for (StorageModels.TodoList todo : storageIndex.todoLists()) {
            changed |= storageIndex.removeGroupFromContainer(key, "Project: " + todo.title());
            changed |= storageIndex.removeTag(key, "project:" + todo.title());
            changed |= storageIndex.removeTag(key, "todo:" + todo.title());
            changed |= storageIndex.removeTag(key, "projectid:" + todo.id());
        }
        changed |= storageIndex.removeTag(key, "project");
        changed |= storageIndex.removeTag(key, "todo");

        if (changed) {
            saveWorldStorage();
        }
        return Component.literal(changed ? "ChestNet: chest unbound from project." : "ChestNet: this chest was not bound to a project.");
    }

    /**
     * Compares by id the project the stored snapshot resolves to; false when there is no target,
     * the target is not stored, or the id is unknown.
     */
    public boolean openedContainerBoundToTodo(String todoId) {
        StorageModels.ContainerSnapshot opened = openedContainerSnapshot();
        if (opened == null) {
            return false;
        }
        StorageModels.TodoList todo = storageIndex.getTodo(todoId);
        if (todo == null) {
            return false;
        }
        StorageModels.TodoList current = todoForContainer(opened);
        return current != null && current.id().equals(todo.id());
    }

    /**
     * Adds an item to the active list from free text. Text with a colon that resolves to a real
     * stack is taken as an exact id with its display name. Otherwise the first search match is
     * used, and when nothing matches, the raw text becomes both id and name.
     */
    public Component addTodoItemToActive(String query, int required) {
        ensureWorldStorageLoaded();
        if (required <= 0) {
            return Component.literal("ChestNet: amount must be more than 0.");
        }

        String q = query == null ? "" : query.trim();
        if (q.isBlank()) {
            return Component.literal("ChestNet: item is empty.");
        }

        net.minecraft.world.item.ItemStack exact = displayStackForItem(q);
        if (q.contains(":") && !exact.isEmpty()) {
            return addTodoItemExactToActive(q, exact.getHoverName().getString(), required);
        }

        StorageModels.ItemSummary found = null;
        // A null group filter is passed here; carried shulker contents are merged into these
        // results only when isAllGroup treats that value as the all-groups filter.
        java.util.List<StorageModels.ItemSummary> matches = terminalSearchSummaries(q, false, null);
        if (!matches.isEmpty()) {
            found = matches.get(0);
        }

        String id = found == null ? q : found.id();
        String name = found == null ? q : found.name();
        return addTodoItemExactToActive(id, name, required);
    }

    /**
     * A blank display name falls back to the id; the id is trimmed but not checked against the
     * registry.
     */
    public Component addTodoItemExactToActive(String itemId, String itemName, int required) {
        ensureWorldStorageLoaded();
        if (required <= 0) {
            return Component.literal("ChestNet: amount must be more than 0.");
        }

        String id = itemId == null ? "" : itemId.trim();
        if (id.isBlank()) {
            return Component.literal("ChestNet: item is empty.");
        }

        String name = itemName == null || itemName.isBlank() ? id : itemName;
        StorageModels.TodoList todo = activeTodo();
        if (todo == null) {
            todo = storageIndex.createTodo("New project");
        }

        boolean ok = storageIndex.addTodoItem(todo.id(), id, name, required);
        if (ok) {
            saveWorldStorage();
        }
        return Component.literal(ok
                ? "ChestNet: added to to-do — " + name + " x" + required
                : "ChestNet: could not add item.");
    }

    /**
     * Uses the active list without creating one, so with no active list it reports that instead of
     * making an empty list.
     */
    public Component removeTodoItemFromActive(String itemId) {
        ensureWorldStorageLoaded();
        StorageModels.TodoList todo = storageIndex.activeTodo();
        if (todo == null) {
            return Component.literal("ChestNet: no to-do list.");
        }
        boolean ok = storageIndex.removeTodoItem(todo.id(), itemId);
        if (ok) {
            saveWorldStorage();
        }
        return Component.literal(ok ? "ChestNet: item removed from to-do." : "ChestNet: item not found.");
    }

    /**
     * Builds up to 32 picker candidates. Items already in storage (and in carried shulkers, when
     * included) come first with their stock counts. Then registry items matching the normalized
     * query fill the rest, each with its available count. A blank query stops after the stored
     * items, so the whole registry is never listed.
     */
    public java.util.List<StorageModels.TodoCandidate> todoCandidates(String query) {
        ensureWorldStorageLoaded();
        String q = query == null ? "" : query.trim();
        java.util.List<StorageModels.TodoCandidate> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();

        for (StorageModels.ItemSummary summary : terminalSearchSummaries(q, false, null)) {
            // seen keeps ids unique across both sources, so an item in storage is not listed again
            // from the registry.
            if (!seen.add(summary.id())) {
                continue;
            }
            out.add(new StorageModels.TodoCandidate(summary.id(), summary.name(), summary.stack(), summary.totalCount()));
            if (out.size() >= 32) {
                return out;
            }
        }

        String normalized = ItemSearchTags.normalize(q);
        if (normalized.isBlank()) {
            return out;
        }

        for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            // A one-item stack is built for every registry entry checked, so its hover name can be
            // matched before the seen check runs.
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item, 1);
            String name = stack.getHoverName().getString();
            if (seen.contains(id)) {
                continue;
            }
            if (!ItemSearchTags.matchesItem(normalized, id, name)) {
                continue;
            }
            seen.add(id);
            out.add(new StorageModels.TodoCandidate(id, name, stack, availableItemCount(id)));
            if (out.size() >= 32) {
                break;
            }
        }

        return out;
    }

    /**
     * Prefers a copy of a stored stack for the id, which keeps any data on that stack; otherwise
     * it builds a plain one-item stack from the registry, and returns the empty stack when the id
     * is unknown. Each call rebuilds the full merged summary list.
     */
    public net.minecraft.world.item.ItemStack displayStackForItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }

        for (StorageModels.ItemSummary summary : terminalSearchSummaries("", false, null)) {
            if (itemId.equals(summary.id()) && !summary.stack().isEmpty()) {
                return summary.stack().copy();
            }
        }

        for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            if (itemId.equals(id)) {
                return new net.minecraft.world.item.ItemStack(item, 1);
            }
        }

        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public Component highlightExactItemSources(String itemId) {
        ensureWorldStorageLoaded();
        if (itemId == null || itemId.isBlank()) {
            return Component.literal("ChestNet: item is empty.");
        }

        // Uses terminal locations, so containers are included along with carried shulkers when the
        // null filter counts as all groups.
        java.util.List<StorageModels.ItemLocation> locations = new java.util.ArrayList<>(terminalLocationsOf(itemId, null));
        highlighter.highlight(locations);
        return Component.literal(locations.isEmpty()
                ? "ChestNet: no chests found with " + itemId
                : "ChestNet: highlighted chests with " + itemId + " — " + locations.size());
    }

    /**
     * Highlights only stored containers holding the item that are not project containers, so a
     * project's own chests are not shown as sources for its materials; carried shulkers are not
     * included.
     */
    public Component highlightTodoItemSources(String itemId) {
        ensureWorldStorageLoaded();
        if (itemId == null || itemId.isBlank()) {
            return Component.literal("ChestNet: item is empty.");
        }

        java.util.List<StorageModels.ItemLocation> locations = new java.util.ArrayList<>();
        for (StorageModels.ItemLocation location : storageIndex.locationsOf(itemId, null)) {
            String key = location.container().key();
            java.util.Set<String> groups = storageIndex.groupsOf(key);
            java.util.Set<String> tags = storageIndex.tagsOf(key);
            if (isProjectContainer(groups, tags)) {
                continue;
            }
            locations.add(location);
        }

        highlighter.highlight(locations);
        return Component.literal(locations.isEmpty()
                ? "ChestNet: resource not found outside project containers."
                : "ChestNet: highlighted resource sources — " + locations.size());
    }

    /**
     * Treats a container as a project container when any normalized group or tag contains one of
     * the listed substrings.
     */
    private boolean isProjectContainer(java.util.Set<String> groups, java.util.Set<String> tags) {
        for (String group : groups) {
            String g = ItemSearchTags.normalize(group);
            if (g.contains("project") || g.contains("проек") || g.contains("todo") || g.contains("to do")) {
                return true;
            }
        }
        for (String tag : tags) {
            String t = ItemSearchTags.normalize(tag);
            if (t.contains("project") || t.contains("проек") || t.contains("todo") || t.contains("to do")) {
                return true;
            }
        }
        return false;
    }

    public StorageModels.TodoList todoForContainer(StorageModels.ContainerSnapshot container) {
        ensureWorldStorageLoaded();
        if (container == null) {
            return null;
        }
        java.util.Set<String> groups = storageIndex.groupsOf(container.key());
        java.util.Set<String> tags = storageIndex.tagsOf(container.key());

        for (String tag : tags) {
            String normalized = ItemSearchTags.normalize(tag);
            if (!normalized.startsWith("projectid:")) {
                continue;
            }
            // The id is cut from the normalized tag text, after the fixed prefix length.
            String id = normalized.substring("projectid:".length());
            StorageModels.TodoList byId = storageIndex.getTodo(id);
            if (byId != null) {
                return byId;
            }
        }

        for (StorageModels.TodoList todo : storageIndex.todoLists()) {
            String title = todo.title();
            for (String group : groups) {
                if (group.equalsIgnoreCase("Project: " + title) || group.equalsIgnoreCase(title)) {
                    return todo;
                }
            }
            for (String tag : tags) {
                if (tag.equalsIgnoreCase("project:" + title) || tag.equalsIgnoreCase("todo:" + title)) {
                    return todo;
                }
            }
        }
        return null;
    }

    public String openedContainerProjectTitle() {
        StorageModels.ContainerSnapshot opened = openedContainerSnapshot();
        if (opened == null) {
            return "";
        }
        StorageModels.TodoList todo = todoForContainer(opened);
        return todo == null ? "" : todo.title();
    }

    /**
     * Formats as percent, then have/required, e.g. "75% 72/96"; "-" when there is no stored
     * snapshot or no project.
     */
    public String openedContainerProjectProgressText() {
        StorageModels.ContainerSnapshot opened = openedContainerSnapshot();
        if (opened == null) {
            return "-";
        }
        StorageModels.TodoList todo = todoForContainer(opened);
        if (todo == null) {
            return "-";
        }
        int[] progress = todoProgressInContainer(opened, todo);
        return progress[0] + "% " + progress[1] + "/" + progress[2];
    }

    public int openedContainerProjectPercent() {
        StorageModels.ContainerSnapshot opened = openedContainerSnapshot();
        if (opened == null) {
            return 0;
        }
        StorageModels.TodoList todo = todoForContainer(opened);
        if (todo == null) {
            return 0;
        }
        return todoProgressInContainer(opened, todo)[0];
    }

    /**
     * Returns the stored snapshot for the target rather than live slot contents, so values follow
     * the last save or refresh.
     */
    private StorageModels.ContainerSnapshot openedContainerSnapshot() {
        ensureWorldStorageLoaded();
        if (openedContainerTarget == null) {
            return null;
        }
        return storageIndex.get(openedContainerTarget.key());
    }

    // Returns {percent, have, required}.
    public int[] todoProgressInContainer(StorageModels.ContainerSnapshot container, StorageModels.TodoList todo) {
        int required = 0;
        int have = 0;
        if (container == null || todo == null) {
            return new int[]{0, 0, 0};
        }
        for (StorageModels.TodoItem item : todo.items()) {
            int need = Math.max(0, item.required());
            required += need;
            have += Math.min(need, itemCountInContainer(container, item.id()));
        }
        int percent = required <= 0 ? 0 : Math.min(100, Math.round(have * 100.0f / required));
        return new int[]{percent, have, required};
    }

    /**
     * Collects the containers tied to a project, checking in order the id tag, then the project
     * group, then the title tags, all case-insensitively. The continue after each match means a
     * container is added at most once.
     */
    public java.util.List<StorageModels.ContainerSnapshot> containersForTodo(StorageModels.TodoList todo) {
        ensureWorldStorageLoaded();
        java.util.List<StorageModels.ContainerSnapshot> out = new java.util.ArrayList<>();
        if (todo == null) {
            return out;
        }
        String idTag = "projectid:" + todo.id();
        String legacyGroup = "Project: " + todo.title();
        String legacyProjectTag = "project:" + todo.title();
        String legacyTodoTag = "todo:" + todo.title();

        for (StorageModels.ContainerSnapshot container : storageIndex.containerList()) {
            java.util.Set<String> tags = storageIndex.tagsOf(container.key());
            boolean byId = false;
            for (String tag : tags) {
                if (tag.equalsIgnoreCase(idTag)) {
                    byId = true;
                    break;
                }
            }
            if (byId) {
                out.add(container);
                continue;
            }

            java.util.Set<String> groups = storageIndex.groupsOf(container.key());
            for (String group : groups) {
                if (group.equalsIgnoreCase(legacyGroup)) {
                    out.add(container);
                    byId = true;
                    break;
                }
            }
            if (byId) {
                continue;
            }

            for (String tag : tags) {
                if (tag.equalsIgnoreCase(legacyProjectTag) || tag.equalsIgnoreCase(legacyTodoTag)) {
                    out.add(container);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Sums the item over all containers tied to the project; carried shulkers are not counted.
     */
    public int itemCountInTodoNetwork(StorageModels.TodoList todo, String itemId) {
        if (todo == null || itemId == null || itemId.isBlank()) {
            return 0;
        }
        int count = 0;
        for (StorageModels.ContainerSnapshot container : containersForTodo(todo)) {
            count += itemCountInContainer(container, itemId);
        }
        return count;
    }

    /**
     * Shortfall across the project's containers, floored at zero, so an overstocked item reports
     * 0.
     */
    public int todoMissingInNetwork(StorageModels.TodoList todo, StorageModels.TodoItem item) {
        if (todo == null || item == null) {
            return 0;
        }
        return Math.max(0, item.required() - itemCountInTodoNetwork(todo, item.id()));
    }

    /**
     * Same capping and rounding as the per-container version, but counts come from all containers
     * tied to the project.
     */
    public int[] todoProgressInNetwork(StorageModels.TodoList todo) {
        int required = 0;
        int have = 0;
        if (todo == null) {
            return new int[]{0, 0, 0};
        }
        for (StorageModels.TodoItem item : todo.items()) {
            int need = Math.max(0, item.required());
            required += need;
            have += Math.min(need, itemCountInTodoNetwork(todo, item.id()));
        }
        int percent = required <= 0 ? 0 : Math.min(100, Math.round(have * 100.0f / required));
        return new int[]{percent, have, required};
    }

    /**
     * Adds every entry with the exact id, so an item split over several slots is counted in full.
     */
    public int itemCountInContainer(StorageModels.ContainerSnapshot container, String itemId) {
        if (container == null || itemId == null || itemId.isBlank()) {
            return 0;
        }
        int count = 0;
        for (StorageModels.ItemEntry item : container.items()) {
            if (itemId.equals(item.id())) {
                count += item.count();
            }
        }
        return count;
    }

    public int todoMissingInContainer(StorageModels.ContainerSnapshot container, StorageModels.TodoItem item) {
        if (container == null || item == null) {
            return 0;
        }
        return Math.max(0, item.required() - itemCountInContainer(container, item.id()));
    }

    /**
     * Total stock of an item across all stored containers, whatever their group, plus any carried
     * shulker boxes.
     */
    public int availableItemCount(String itemId) {
        ensureWorldStorageLoaded();
        if (itemId == null || itemId.isBlank()) {
            return 0;
        }

        int count = 0;
        for (StorageModels.ItemSummary summary : storageIndex.searchSummaries("", false, null)) {
            if (itemId.equals(summary.id())) {
                count += summary.totalCount();
            }
        }

        for (StorageModels.ContainerSnapshot shulker : playerShulkerSnapshots()) {
            for (StorageModels.ItemEntry item : shulker.items()) {
                if (itemId.equals(item.id())) {
                    count += item.count();
                }
            }
        }

        return count;
    }

    /**
     * Position of the next build plan to import; kept only in memory for this session.
     */
    private int litematicImportCursor = 0;

    /**
     * Any error while looking for plan files under the game directory gives an empty list, so
     * callers only need to handle "none found".
     */
    public java.util.List<java.nio.file.Path> buildPlanFiles() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameDirectory == null) {
            return java.util.List.of();
        }
        try {
            return LitematicMaterialReader.findBuildPlans(mc.gameDirectory.toPath());
        } catch (Throwable ignored) {
            return java.util.List.of();
        }
    }

    /**
     * Turns a build plan into a new to-do list and makes it active. Each material gets a count of
     * at least 1 and a name taken from a display stack, or built from the id when none resolves.
     * Any error is reported by its simple class name and nothing is saved.
     */
    public Component importBuildPlanAsTodo(java.nio.file.Path file) {
        ensureWorldStorageLoaded();
        if (file == null) {
            return Component.literal("ChestNet: build file is not selected.");
        }

        try {
            LitematicMaterialReader.Result result = LitematicMaterialReader.read(file);
            if (result.materials().isEmpty()) {
                String debug = LitematicMaterialReader.describeStructure(file);
                // The structure description is cut to 220 characters plus "..." to keep the chat
                // message short.
                if (debug.length() > 220) {
                    debug = debug.substring(0, 220) + "...";
                }
                return Component.literal("ChestNet: no readable blocks — " + file.getFileName() + " | " + debug);
            }

            StorageModels.TodoList todo = storageIndex.createTodo(result.name());
            int added = 0;
            for (Map.Entry<String, Integer> e : result.materials().entrySet()) {
                String id = e.getKey();
                int count = Math.max(1, e.getValue());
                net.minecraft.world.item.ItemStack stack = displayStackForItem(id);
                String name = stack.isEmpty() ? readableId(id) : stack.getHoverName().getString();
                if (storageIndex.addTodoItem(todo.id(), id, name, count)) {
                    added++;
                }
            }
            storageIndex.setActiveTodo(todo.id());
            saveWorldStorage();
            return Component.literal("ChestNet: imported " + added + " resources from " + file.getFileName());
        } catch (Throwable error) {
            return Component.literal("ChestNet: build import failed — " + error.getClass().getSimpleName());
        }
    }

    /**
     * Imports files one per call in list order, wrapping around. Example: with 3 files and the
     * cursor at 2, the third file is imported and the cursor returns to 0. The cursor is reset
     * when the list has shrunk below it.
     */
    public Component importNextLitematicAsTodo() {
        ensureWorldStorageLoaded();
        java.util.List<java.nio.file.Path> files = buildPlanFiles();
        if (files.isEmpty()) {
            return Component.literal("ChestNet: no .litematic/.schem/.schematic files found.");
        }
        if (litematicImportCursor < 0 || litematicImportCursor >= files.size()) {
            litematicImportCursor = 0;
        }
        java.nio.file.Path file = files.get(litematicImportCursor);
        litematicImportCursor = (litematicImportCursor + 1) % files.size();
        return importBuildPlanAsTodo(file);
    }

    /**
     * Builds a display name from an id: the namespace is dropped, underscores become spaces and
     * each word is capitalized, so "minecraft:oak_planks" becomes "Oak Planks". Empty pieces are
     * skipped, and when nothing is left the id is returned unchanged.
     */
    private String readableId(String id) {
        if (id == null || id.isBlank()) {
            return "Unknown";
        }
        String local = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] parts = local.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.isEmpty() ? id : out.toString();
    }


    /**
     * Saves on every toggle and returns the new favorite state from the index.
     */
    public boolean toggleFavorite(String itemId) {
        ensureWorldStorageLoaded();
        boolean favorite = storageIndex.toggleFavorite(itemId);
        saveWorldStorage();
        return favorite;
    }

    /**
     * Builds a snapshot of the opened container for display only; nothing is stored, saved or
     * loaded.
     */
    public StorageModels.ContainerSnapshot createOpenedContainerPreview(AbstractContainerMenu menu, net.minecraft.world.Container playerInventory) {
        if (openedContainerTarget == null || menu == null || playerInventory == null) {
            return null;
        }

        return snapshotFactory.create(openedContainerTarget, menu.slots, playerInventory);
    }

    /**
     * Re-snapshots the open container only when it is already linked, so merely opening a
     * container never adds it to the index. Returns whether the stored contents changed.
     */
    public boolean refreshOpenedContainer(AbstractContainerMenu menu, net.minecraft.world.Container playerInventory, boolean forceSave) {
        ensureWorldStorageLoaded();

        if (openedContainerTarget == null) {
            return false;
        }

        if (!storageIndex.contains(openedContainerTarget.key())) {
            return false;
        }

        if (menu == null || playerInventory == null) {
            return false;
        }

        StorageModels.ContainerSnapshot snapshot = snapshotFactory.create(
                openedContainerTarget,
                menu.slots,
                playerInventory
        );

        return addOrReplaceSnapshot(snapshot, forceSave);
    }

    /**
     * The index replaces the snapshot only when it differs; forceSave writes the world even when
     * nothing changed.
     */
    public boolean addOrReplaceSnapshot(StorageModels.ContainerSnapshot snapshot, boolean forceSave) {
        ensureWorldStorageLoaded();

        boolean changed = storageIndex.addOrReplaceIfChanged(snapshot);

        if (changed || forceSave) {
            saveWorldStorage();
        }

        return changed;
    }


    public java.util.Set<String> frameTerminalOutputs(String frameKey) {
        ensureWorldStorageLoaded();
        return storageIndex.frameTerminalOutputs(frameKey);
    }

    public boolean toggleFrameTerminalOutput(String frameKey, String itemId) {
        ensureWorldStorageLoaded();
        boolean enabled = storageIndex.toggleFrameTerminalOutput(frameKey, itemId);
        saveWorldStorage();
        return enabled;
    }

    public void clearFrameTerminalOutputs(String frameKey) {
        ensureWorldStorageLoaded();
        storageIndex.clearFrameTerminalOutputs(frameKey);
        saveWorldStorage();
    }

    /**
     * Returns summaries in the order of the frame's id set; ids with no stock in the merged
     * terminal list are left out.
     */
    public java.util.List<StorageModels.ItemSummary> frameTerminalOutputSummaries(String frameKey) {
        ensureWorldStorageLoaded();
        java.util.Set<String> ids = frameTerminalOutputs(frameKey);
        if (ids.isEmpty()) {
            return java.util.List.of();
        }
        java.util.List<StorageModels.ItemSummary> all = terminalSearchSummaries("", false, null);
        java.util.List<StorageModels.ItemSummary> out = new java.util.ArrayList<>();
        for (String id : ids) {
            for (StorageModels.ItemSummary summary : all) {
                if (id.equals(summary.id())) {
                    out.add(summary);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The persistence layer decides from the current client whether the world's data still has to
     * be read into the index.
     */
    public void ensureWorldStorageLoaded() {
        persistence.ensureLoaded(Minecraft.getInstance(), storageIndex);
    }

    /**
     * Writes the index for the world the current client is in.
     */
    public void saveWorldStorage() {
        persistence.saveCurrent(Minecraft.getInstance(), storageIndex);
    }
}
