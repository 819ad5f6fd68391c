package com.torrato.minenet.client.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Not synchronized; all state lives in insertion-ordered maps and sets, so iteration and "first"
 * lookups follow the order in which keys were first added.
 */
public final class StorageIndex {
	/**
	 * Placeholder membership for a container with no real group; cleanGroup maps null, blank and
	 * the alias literals accepted by isDefaultGroup onto this exact string.
	 */
	public static final String DEFAULT_GROUP = "No group";

	/**
	 * Snapshots by their key; the other per-container maps are pruned against this map's key set.
	 */
	private final Map<String, StorageModels.ContainerSnapshot> containers = new LinkedHashMap<>();
	/**
	 * Group memberships per container key; the group-editing methods put DEFAULT_GROUP back into
	 * any set they empty.
	 */
	private final Map<String, LinkedHashSet<String>> containerGroups = new LinkedHashMap<>();
	private final Map<String, LinkedHashSet<String>> containerTags = new LinkedHashMap<>();
	private final Set<String> favoriteItemIds = new LinkedHashSet<>();
	private final Map<String, Integer> groupColors = new LinkedHashMap<>();
	/**
	 * Pinned item id per container key; an absent key reads back as an empty string through
	 * pinnedItemOf.
	 */
	private final Map<String, String> containerPinnedItems = new LinkedHashMap<>();
	private final Map<String, StorageModels.TodoList> todoLists = new LinkedHashMap<>();
	private final Map<String, StorageModels.ProjectDisplayConfig> projectDisplayConfigs = new LinkedHashMap<>();
	/**
	 * Item ids pinned per frame key; toggle and replace never store an empty set here.
	 */
	private final Map<String, LinkedHashSet<String>> frameTerminalOutputs = new LinkedHashMap<>();
	/**
	 * Last id chosen as active; it can name no list, so readers go through activeTodoId(), which
	 * falls back to the first list.
	 */
	private String activeTodoId = "";

	/**
	 * Merging runs before the put so that an overlapping older entry is gone before the new key
	 * takes its place. ensureMeta then gives a new key its default group and an empty tag set.
	 */
	public void addOrReplace(StorageModels.ContainerSnapshot snapshot) {
		mergeAliasesInto(snapshot);
		containers.put(snapshot.key(), snapshot);
		ensureMeta(snapshot.key());
	}

	// Returns true only if the snapshot is new or its content or block id changed.
	public boolean addOrReplaceIfChanged(StorageModels.ContainerSnapshot snapshot) {
		// Aliases are merged and dropped even when the method then reports no change, so this call
		// can still remove entries under other keys.
		mergeAliasesInto(snapshot);
		StorageModels.ContainerSnapshot old = containers.get(snapshot.key());
		// Metadata is ensured before the early return, so an unchanged snapshot still gets group
		// and tag entries if it lacked them.
		ensureMeta(snapshot.key());
		if (old != null
				&& old.contentSignature().equals(snapshot.contentSignature())
				&& old.blockId().equals(snapshot.blockId())) {
			return false;
		}
		containers.put(snapshot.key(), snapshot);
		return true;
	}

	// Stored snapshots under a different key that share a linked position with this one describe the
	// same physical storage: move their metadata into the canonical entry and drop them.
	private void mergeAliasesInto(StorageModels.ContainerSnapshot snapshot) {
		String canonicalKey = snapshot.key();
		// Alias keys are collected first and removed in a second loop, because removing from
		// containers while iterating its values view would throw ConcurrentModificationException.
		List<String> aliases = new ArrayList<>();
		for (StorageModels.ContainerSnapshot existing : containers.values()) {
			if (existing.key().equals(canonicalKey) || !overlaps(existing, snapshot)) continue;
			aliases.add(existing.key());
		}
		for (String alias : aliases) {
			LinkedHashSet<String> aliasGroups = containerGroups.get(alias);
			if (aliasGroups != null && !aliasGroups.isEmpty()) {
				containerGroups.computeIfAbsent(canonicalKey, k -> new LinkedHashSet<>()).addAll(aliasGroups);
			}
			LinkedHashSet<String> aliasTags = containerTags.get(alias);
			if (aliasTags != null && !aliasTags.isEmpty()) {
				containerTags.computeIfAbsent(canonicalKey, k -> new LinkedHashSet<>()).addAll(aliasTags);
			}
			if (!containerPinnedItems.containsKey(canonicalKey) && containerPinnedItems.containsKey(alias)) {
				containerPinnedItems.put(canonicalKey, containerPinnedItems.get(alias));
			}
			containers.remove(alias);
			containerGroups.remove(alias);
			containerTags.remove(alias);
			containerPinnedItems.remove(alias);
		}
	}

	/**
	 * Any single shared BlockPos counts as an overlap; the nested loop costs the product of the
	 * two position-list sizes.
	 */
	private static boolean overlaps(StorageModels.ContainerSnapshot a, StorageModels.ContainerSnapshot b) {
		for (BlockPos pa : a.linkedPositions()) {
			for (BlockPos pb : b.linkedPositions()) {
				if (pa.equals(pb)) return true;
			}
		}
		return false;
	}

	public boolean contains(String key) {
		return containers.containsKey(key);
	}

	public StorageModels.ContainerSnapshot get(String key) {
		return containers.get(key);
	}

	/**
	 * Favorites are pruned afterward because they are kept only for item ids still present in some
	 * stored container.
	 */
	public boolean remove(String key) {
		boolean removed = containers.remove(key) != null;
		containerGroups.remove(key);
		containerTags.remove(key);
		containerPinnedItems.remove(key);
		pruneFavorites();
		return removed;
	}

	public void clear() {
		containers.clear();
		favoriteItemIds.clear();
		containerGroups.clear();
		containerTags.clear();
		groupColors.clear();
		containerPinnedItems.clear();
		frameTerminalOutputs.clear();
		todoLists.clear();
		projectDisplayConfigs.clear();
		activeTodoId = "";
	}

	/**
	 * Unlike addOrReplace, this does no alias merging; a later snapshot with a repeated key
	 * overwrites the earlier one. Metadata for keys no longer present is dropped, and new keys get
	 * default metadata.
	 */
	public void replaceAll(Collection<StorageModels.ContainerSnapshot> snapshots) {
		containers.clear();
		for (StorageModels.ContainerSnapshot snapshot : snapshots) {
			containers.put(snapshot.key(), snapshot);
		}
		pruneMeta();
		pruneFavorites();
	}

	public int containerCount() {
		return containers.size();
	}

	/**
	 * Read-only live view: it reflects later changes to the index, whereas containerList returns a
	 * snapshot copy.
	 */
	public Collection<StorageModels.ContainerSnapshot> containers() {
		return Collections.unmodifiableCollection(containers.values());
	}

	public List<StorageModels.ContainerSnapshot> containerList() {
		return new ArrayList<>(containers.values());
	}

	public boolean isFavorite(String itemId) {
		return favoriteItemIds.contains(itemId);
	}

	public int favoriteCount() {
		return favoriteItemIds.size();
	}

	public Set<String> favoriteItemIds() {
		return Collections.unmodifiableSet(favoriteItemIds);
	}

	/**
	 * Blank or null ids are rejected; the result is whether the set actually changed, so re-adding
	 * an existing favorite returns false.
	 */
	public boolean setFavorite(String itemId, boolean favorite) {
		if (itemId == null || itemId.isBlank()) return false;
		return favorite ? favoriteItemIds.add(itemId) : favoriteItemIds.remove(itemId);
	}

	/**
	 * Returns the new favorite state, so true means the item was just added.
	 */
	public boolean toggleFavorite(String itemId) {
		if (isFavorite(itemId)) {
			favoriteItemIds.remove(itemId);
			return false;
		}
		favoriteItemIds.add(itemId);
		return true;
	}

	/**
	 * Pruning against current container contents drops any id not found in a stored snapshot, so
	 * favorites loaded before the containers are lost.
	 */
	public void replaceFavorites(Collection<String> ids) {
		favoriteItemIds.clear();
		if (ids != null) {
			for (String id : ids) {
				if (id != null && !id.isBlank()) favoriteItemIds.add(id);
			}
		}
		pruneFavorites();
	}

	/**
	 * First membership in insertion order, or DEFAULT_GROUP when the container has none.
	 */
	public String groupOf(String containerKey) {
		Set<String> groups = groupsOf(containerKey);
		if (groups.isEmpty()) return DEFAULT_GROUP;
		return groups.iterator().next();
	}

	/**
	 * The returned set is never empty; an unknown key or empty set reads as a one-element set
	 * holding DEFAULT_GROUP.
	 */
	public Set<String> groupsOf(String containerKey) {
		LinkedHashSet<String> groups = containerGroups.get(containerKey);
		if (groups == null || groups.isEmpty()) return Set.of(DEFAULT_GROUP);
		return Collections.unmodifiableSet(groups);
	}

	/**
	 * Adds a membership rather than replacing existing ones; it is a plain alias of addGroup with
	 * the result discarded.
	 */
	public void setGroup(String containerKey, String group) {
		addGroup(containerKey, group);
	}

	/**
	 * Adding a real group removes the DEFAULT_GROUP placeholder, while adding DEFAULT_GROUP itself
	 * leaves real groups in place. The group also gets a color entry if it lacks one.
	 */
	public boolean addGroup(String containerKey, String group) {
		if (!containers.containsKey(containerKey)) return false;
		String clean = cleanGroup(group);
		LinkedHashSet<String> groups = containerGroups.computeIfAbsent(containerKey, k -> new LinkedHashSet<>());
		if (!DEFAULT_GROUP.equals(clean)) groups.removeIf(g -> g.equalsIgnoreCase(DEFAULT_GROUP));
		boolean changed = groups.add(clean);
		ensureGroupColor(clean);
		return changed;
	}

	public boolean removeGroupFromContainer(String containerKey, String group) {
		if (!containers.containsKey(containerKey)) return false;
		String clean = cleanGroup(group);
		LinkedHashSet<String> groups = containerGroups.get(containerKey);
		if (groups == null) return false;
		// Matching is case-insensitive, so removing "ores" also removes "Ores". An emptied set
		// falls back to the placeholder so the container keeps one membership.
		boolean changed = groups.removeIf(g -> g.equalsIgnoreCase(clean));
		if (groups.isEmpty()) groups.add(DEFAULT_GROUP);
		return changed;
	}

	/**
	 * Returns the membership state after the toggle: false if a case-insensitive match was
	 * removed, true if the group was added.
	 */
	public boolean toggleGroup(String containerKey, String group) {
		if (!containers.containsKey(containerKey)) return false;
		String clean = cleanGroup(group);
		LinkedHashSet<String> groups = containerGroups.computeIfAbsent(containerKey, k -> new LinkedHashSet<>());
		if (groups.removeIf(g -> g.equalsIgnoreCase(clean))) {
			if (groups.isEmpty()) groups.add(DEFAULT_GROUP);
			return false;
		}
		if (!DEFAULT_GROUP.equals(clean)) groups.removeIf(g -> g.equalsIgnoreCase(DEFAULT_GROUP));
		groups.add(clean);
		ensureGroupColor(clean);
		return true;
	}

	/**
	 * The placeholder and "all" names cannot be deleted. The group's color entry is dropped even
	 * if no container held it, but the result is true only when some membership was removed.
	 */
	public boolean deleteGroup(String group) {
		String clean = cleanGroup(group);
		if (DEFAULT_GROUP.equalsIgnoreCase(clean) || isAllGroup(clean)) return false;
		boolean changed = false;
		for (LinkedHashSet<String> groups : containerGroups.values()) {
			if (groups.removeIf(g -> g.equalsIgnoreCase(clean))) changed = true;
			if (groups.isEmpty()) groups.add(DEFAULT_GROUP);
		}
		groupColors.remove(clean);
		return changed;
	}

	/**
	 * Creates an empty tag entry for the key if none exists, so this read can add to containerTags
	 * even for a key with no stored container.
	 */
	public Set<String> tagsOf(String containerKey) {
		return Collections.unmodifiableSet(containerTags.computeIfAbsent(containerKey, k -> new LinkedHashSet<>()));
	}

	public boolean addTag(String containerKey, String tag) {
		if (!containers.containsKey(containerKey)) return false;
		// Tags are stored in ItemSearchTags.normalize form, and removeTag normalizes the same way
		// so the lookup keys agree.
		String clean = ItemSearchTags.normalize(tag);
		if (clean.isBlank()) return false;
		return containerTags.computeIfAbsent(containerKey, k -> new LinkedHashSet<>()).add(clean);
	}

	public boolean removeTag(String containerKey, String tag) {
		Set<String> tags = containerTags.get(containerKey);
		if (tags == null) return false;
		return tags.remove(ItemSearchTags.normalize(tag));
	}

	public boolean clearTags(String containerKey) {
		Set<String> tags = containerTags.get(containerKey);
		if (tags == null || tags.isEmpty()) return false;
		tags.clear();
		return true;
	}

	/**
	 * Returns an empty string rather than null when nothing is pinned.
	 */
	public String pinnedItemOf(String containerKey) {
		return containerPinnedItems.getOrDefault(containerKey, "");
	}

	public boolean setPinnedItem(String containerKey, String itemId) {
		if (!containers.containsKey(containerKey)) return false;
		if (itemId == null || itemId.isBlank()) return false;
		containerPinnedItems.put(containerKey, itemId);
		return true;
	}

	public boolean clearPinnedItem(String containerKey) {
		return containerPinnedItems.remove(containerKey) != null;
	}

	public Map<String, String> containerPinnedItems() {
		return Collections.unmodifiableMap(containerPinnedItems);
	}

	/**
	 * Only entries for containers already in the index with a non-blank item id are kept, so this
	 * must run after the containers and after replaceMeta, which clears pins.
	 */
	public void replacePinnedItems(Map<String, String> pinned) {
		containerPinnedItems.clear();
		if (pinned != null) {
			for (Map.Entry<String, String> e : pinned.entrySet()) {
				if (e.getKey() != null && containers.containsKey(e.getKey())
						&& e.getValue() != null && !e.getValue().isBlank()) {
					containerPinnedItems.put(e.getKey(), e.getValue());
				}
			}
		}
		pruneMeta();
	}

	// Item ids pinned as outputs of the given frame.
	public Set<String> frameTerminalOutputs(String frameKey) {
		if (frameKey == null || frameKey.isBlank()) return Set.of();
		LinkedHashSet<String> out = frameTerminalOutputs.get(frameKey);
		return out == null ? Set.of() : Collections.unmodifiableSet(out);
	}

	// Toggles an item's output pin on a frame; returns the new pinned state.
	public boolean toggleFrameTerminalOutput(String frameKey, String itemId) {
		// Blank or null arguments return false without touching state, which reads the same as
		// "now unpinned".
		if (frameKey == null || frameKey.isBlank() || itemId == null || itemId.isBlank()) return false;
		LinkedHashSet<String> set = frameTerminalOutputs.computeIfAbsent(frameKey, k -> new LinkedHashSet<>());
		if (set.remove(itemId)) {
			// The frame's entry is removed once its last item is unpinned, so frames with no pins
			// never appear in the exported map.
			if (set.isEmpty()) frameTerminalOutputs.remove(frameKey);
			return false;
		}
		set.add(itemId);
		return true;
	}

	public void clearFrameTerminalOutputs(String frameKey) {
		if (frameKey == null || frameKey.isBlank()) return;
		frameTerminalOutputs.remove(frameKey);
	}

	/**
	 * Deep copy: both the outer map and each inner set are new, so callers can keep the result
	 * while the index changes.
	 */
	public Map<String, LinkedHashSet<String>> frameTerminalOutputs() {
		Map<String, LinkedHashSet<String>> copy = new LinkedHashMap<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : frameTerminalOutputs.entrySet()) {
			copy.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
		}
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Entries with a blank key, or whose ids are all blank or null, are skipped entirely rather
	 * than stored as empty sets.
	 */
	public void replaceFrameTerminalOutputs(Map<String, ? extends Set<String>> outputs) {
		frameTerminalOutputs.clear();
		if (outputs == null) return;
		for (Map.Entry<String, ? extends Set<String>> e : outputs.entrySet()) {
			if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null || e.getValue().isEmpty()) continue;
			LinkedHashSet<String> ids = new LinkedHashSet<>();
			for (String id : e.getValue()) {
				if (id != null && !id.isBlank()) ids.add(id);
			}
			if (!ids.isEmpty()) frameTerminalOutputs.put(e.getKey(), ids);
		}
	}

	public List<StorageModels.TodoList> todoLists() {
		return new ArrayList<>(todoLists.values());
	}

	/**
	 * Does not write the field; when the stored id is blank or gone, the first list in insertion
	 * order is reported, and an empty string if there are none.
	 */
	public String activeTodoId() {
		if (!activeTodoId.isBlank() && todoLists.containsKey(activeTodoId)) return activeTodoId;
		if (!todoLists.isEmpty()) return todoLists.values().iterator().next().id();
		return "";
	}

	public StorageModels.TodoList activeTodo() {
		String id = activeTodoId();
		return id.isBlank() ? null : todoLists.get(id);
	}

	public StorageModels.TodoList getTodo(String id) {
		return todoLists.get(id);
	}

	/**
	 * Ids come from a random UUID, so titles may repeat. A new list becomes active at once.
	 */
	public StorageModels.TodoList createTodo(String title) {
		StorageModels.TodoList todo = new StorageModels.TodoList(UUID.randomUUID().toString(), title, List.of());
		todoLists.put(todo.id(), todo);
		activeTodoId = todo.id();
		return todo;
	}

	public boolean setActiveTodo(String id) {
		if (id == null || !todoLists.containsKey(id)) return false;
		activeTodoId = id;
		return true;
	}

	public boolean renameTodo(String id, String title) {
		StorageModels.TodoList old = todoLists.get(id);
		if (old == null) return false;
		// Lists are rebuilt rather than mutated, so any list reference a caller held keeps the old
		// title.
		todoLists.put(id, new StorageModels.TodoList(old.id(), title, old.items()));
		return true;
	}

	/**
	 * Deleting a list also drops its display config. If it was active, the field is reset to
	 * whatever activeTodoId() now picks: the first remaining list or an empty string.
	 */
	public boolean deleteTodo(String id) {
		if (id == null) return false;
		boolean removed = todoLists.remove(id) != null;
		if (removed) projectDisplayConfigs.remove(id);
		if (removed && id.equals(activeTodoId)) activeTodoId = activeTodoId();
		return removed;
	}

	/**
	 * A repeat of an item already in the list adds to its required count and keeps its original
	 * name. For example, 3 required plus 5 gives 8. If the sum overflows to a negative value,
	 * Math.max clamps it to 1. A new item with a blank or null name uses the item id as its name.
	 */
	public boolean addTodoItem(String todoId, String itemId, String name, int required) {
		StorageModels.TodoList old = todoLists.get(todoId);
		if (old == null || itemId == null || itemId.isBlank() || required <= 0) return false;
		List<StorageModels.TodoItem> items = new ArrayList<>(old.items());
		boolean merged = false;
		for (int i = 0; i < items.size(); i++) {
			StorageModels.TodoItem item = items.get(i);
			if (item.id().equals(itemId)) {
				items.set(i, new StorageModels.TodoItem(item.id(), item.name(), Math.max(1, item.required() + required)));
				merged = true;
				break;
			}
		}
		if (!merged) items.add(new StorageModels.TodoItem(itemId, name == null || name.isBlank() ? itemId : name, required));
		todoLists.put(todoId, new StorageModels.TodoList(old.id(), old.title(), items));
		return true;
	}

	public boolean removeTodoItem(String todoId, String itemId) {
		StorageModels.TodoList old = todoLists.get(todoId);
		if (old == null || itemId == null) return false;
		List<StorageModels.TodoItem> items = new ArrayList<>(old.items());
		boolean removed = items.removeIf(i -> i.id().equals(itemId));
		if (removed) todoLists.put(todoId, new StorageModels.TodoList(old.id(), old.title(), items));
		return removed;
	}

	public void replaceProjectDisplayConfigs(Map<String, StorageModels.ProjectDisplayConfig> configs) {
		projectDisplayConfigs.clear();
		if (configs != null) {
			for (Map.Entry<String, StorageModels.ProjectDisplayConfig> e : configs.entrySet()) {
				if (e.getKey() != null && todoLists.containsKey(e.getKey()) && e.getValue() != null) {
					projectDisplayConfigs.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	public Map<String, StorageModels.ProjectDisplayConfig> projectDisplayConfigs() {
		return Collections.unmodifiableMap(projectDisplayConfigs);
	}

	/**
	 * The first access for a non-blank id stores a default config under that id. A blank or null
	 * id gets a fresh default that is not stored.
	 */
	public StorageModels.ProjectDisplayConfig projectDisplayConfig(String todoId) {
		if (todoId == null || todoId.isBlank()) return StorageModels.ProjectDisplayConfig.defaults("");
		return projectDisplayConfigs.computeIfAbsent(todoId, StorageModels.ProjectDisplayConfig::defaults);
	}

	/**
	 * Offsets are added to the current values without limits. For example, an offset of 0.5 nudged
	 * by dx of -1.0 becomes -0.5. The result replaces the stored config.
	 */
	public StorageModels.ProjectDisplayConfig nudgeProjectDisplay(String todoId, double dx, double dy, double dz) {
		StorageModels.ProjectDisplayConfig old = projectDisplayConfig(todoId);
		StorageModels.ProjectDisplayConfig next = new StorageModels.ProjectDisplayConfig(
				todoId,
				old.offsetX() + dx,
				old.offsetY() + dy,
				old.offsetZ() + dz,
				old.rotationSteps(),
				old.layout()
		);
		projectDisplayConfigs.put(todoId, next);
		return next;
	}

	/**
	 * rotationSteps grows by one on each call and is not reduced here; any wrap to a number of
	 * facings is left to the code that reads it.
	 */
	public StorageModels.ProjectDisplayConfig rotateProjectDisplay(String todoId) {
		StorageModels.ProjectDisplayConfig old = projectDisplayConfig(todoId);
		StorageModels.ProjectDisplayConfig next = new StorageModels.ProjectDisplayConfig(todoId, old.offsetX(), old.offsetY(), old.offsetZ(), old.rotationSteps() + 1, old.layout());
		projectDisplayConfigs.put(todoId, next);
		return next;
	}

	public StorageModels.ProjectDisplayConfig cycleProjectDisplayLayout(String todoId) {
		StorageModels.ProjectDisplayConfig old = projectDisplayConfig(todoId);
		// Cycles CENTER to LEFT to RIGHT and back to CENTER; any other stored layout string goes
		// to CENTER.
		String nextLayout = old.layout().equals("CENTER") ? "LEFT" : old.layout().equals("LEFT") ? "RIGHT" : "CENTER";
		StorageModels.ProjectDisplayConfig next = new StorageModels.ProjectDisplayConfig(todoId, old.offsetX(), old.offsetY(), old.offsetZ(), old.rotationSteps(), nextLayout);
		projectDisplayConfigs.put(todoId, next);
		return next;
	}

	public StorageModels.ProjectDisplayConfig resetProjectDisplay(String todoId) {
		StorageModels.ProjectDisplayConfig next = StorageModels.ProjectDisplayConfig.defaults(todoId);
		if (todoId != null && !todoId.isBlank()) projectDisplayConfigs.put(todoId, next);
		return next;
	}

	/**
	 * An active id that names no loaded list is cleared to an empty string, and display configs
	 * for ids no longer present are dropped.
	 */
	public void replaceTodos(Collection<StorageModels.TodoList> todos, String activeId) {
		todoLists.clear();
		if (todos != null) {
			for (StorageModels.TodoList todo : todos) {
				if (todo != null) todoLists.put(todo.id(), todo);
			}
		}
		activeTodoId = activeId == null ? "" : activeId;
		if (!activeTodoId.isBlank() && !todoLists.containsKey(activeTodoId)) activeTodoId = "";
		projectDisplayConfigs.keySet().removeIf(id -> !todoLists.containsKey(id));
	}

	// ===================== Group palette / colors =====================
	public int groupColor(String group) {
		// Reading a color stores a default for a group that has none, so this getter can grow
		// groupColors.
		return groupColors.computeIfAbsent(cleanGroup(group), StorageIndex::defaultColorForGroup);
	}

	public void setGroupColor(String group, int argb) {
		groupColors.put(cleanGroup(group), argb);
	}

	/**
	 * Advances to the next palette entry. From the last of the eight entries it wraps to index 0,
	 * since (7 + 1) % 8 = 0. A current color outside the palette, such as one set through
	 * setGroupColor or a keyword default not in the palette, restarts at entry 0.
	 */
	public int cycleGroupColor(String group) {
		String g = cleanGroup(group);
		int current = groupColor(g);
		int next = GROUP_COLOR_PALETTE[0];
		for (int i = 0; i < GROUP_COLOR_PALETTE.length; i++) {
			if (GROUP_COLOR_PALETTE[i] == current) {
				next = GROUP_COLOR_PALETTE[(i + 1) % GROUP_COLOR_PALETTE.length];
				break;
			}
		}
		setGroupColor(g, next);
		return next;
	}

	/**
	 * First fills in colors for every group that groups() reports, so the returned view covers all
	 * known groups.
	 */
	public Map<String, Integer> groupColors() {
		ensureAllGroupColors();
		return Collections.unmodifiableMap(groupColors);
	}

	// Containers that have `group` among their memberships.
	public List<StorageModels.ContainerSnapshot> containersInGroup(String group) {
		List<StorageModels.ContainerSnapshot> out = new ArrayList<>();
		String clean = cleanGroup(group);
		for (StorageModels.ContainerSnapshot c : containers.values()) {
			if (groupsOf(c.key()).stream().anyMatch(g -> g.equalsIgnoreCase(clean))) out.add(c);
		}
		return out;
	}

	// Memberships joined per container: key -> "G1||G2".
	public Map<String, String> containerGroups() {
		Map<String, String> out = new LinkedHashMap<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : containerGroups.entrySet()) {
			out.put(e.getKey(), String.join("||", e.getValue()));
		}
		return Collections.unmodifiableMap(out);
	}

	/**
	 * The outer map is a new mutable copy, but each value is a read-only view of the live set, so
	 * later membership edits show through.
	 */
	public Map<String, Set<String>> containerGroupSets() {
		Map<String, Set<String>> out = new LinkedHashMap<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : containerGroups.entrySet()) out.put(e.getKey(), Collections.unmodifiableSet(e.getValue()));
		return out;
	}

	public Map<String, Set<String>> containerTags() {
		Map<String, Set<String>> out = new LinkedHashMap<>();
		for (Map.Entry<String, LinkedHashSet<String>> e : containerTags.entrySet()) out.put(e.getKey(), Collections.unmodifiableSet(e.getValue()));
		return out;
	}

	public void replaceMeta(Map<String, String> groups, Map<String, ? extends Collection<String>> tags) {
		replaceMeta(groups, tags, Map.of());
	}

	/**
	 * Clears pinned items along with groups, tags and colors, so pins must be restored after this
	 * call. Stored colors load first; parsed groups without a color then get a default, and
	 * containers absent from the groups map get the placeholder through pruneMeta.
	 */
	public void replaceMeta(Map<String, String> groups, Map<String, ? extends Collection<String>> tags, Map<String, Integer> colors) {
		containerGroups.clear();
		containerTags.clear();
		groupColors.clear();
		containerPinnedItems.clear();
		if (colors != null) {
			for (Map.Entry<String, Integer> e : colors.entrySet()) {
				if (e.getKey() != null && !e.getKey().isBlank() && e.getValue() != null) {
					groupColors.put(cleanGroup(e.getKey()), e.getValue());
				}
			}
		}
		if (groups != null) {
			for (Map.Entry<String, String> e : groups.entrySet()) {
				// Group and tag entries for keys with no stored container are ignored, so
				// containers must be loaded before this call.
				if (containers.containsKey(e.getKey())) {
					LinkedHashSet<String> set = parseGroups(e.getValue());
					containerGroups.put(e.getKey(), set);
					for (String group : set) ensureGroupColor(group);
				}
			}
		}
		if (tags != null) {
			for (Map.Entry<String, ? extends Collection<String>> e : tags.entrySet()) {
				if (containers.containsKey(e.getKey())) containerTags.put(e.getKey(), new LinkedHashSet<>(ItemSearchTags.normalizeTags(e.getValue())));
			}
		}
		pruneMeta();
		ensureAllGroupColors();
	}

	/**
	 * The case-insensitive TreeSet collapses names that differ only in case, keeps the first
	 * spelling inserted (color keys go in first), and sorts the result.
	 */
	public List<String> groups() {
		TreeSet<String> groups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		groups.addAll(groupColors.keySet());
		for (String key : containers.keySet()) groups.addAll(groupsOf(key));
		if (groups.isEmpty()) groups.add(DEFAULT_GROUP);
		return new ArrayList<>(groups);
	}

	/**
	 * A filter may list several groups joined by "||"; the container matches if any of its groups
	 * equals any filter name, ignoring case. A null, blank or "all" filter, or one that parses to
	 * nothing, matches every container.
	 */
	public boolean containerMatchesGroup(StorageModels.ContainerSnapshot container, String groupFilter) {
		if (groupFilter == null || groupFilter.isBlank() || isAllGroup(groupFilter)) return true;
		Set<String> filters = parseGroupFilter(groupFilter);
		if (filters.isEmpty()) return true;
		Set<String> groups = groupsOf(container.key());
		for (String filter : filters) {
			for (String group : groups) {
				if (group.equalsIgnoreCase(filter)) return true;
			}
		}
		return false;
	}

	public List<StorageModels.ItemSummary> searchSummaries(String query) {
		return searchSummaries(query, false, null);
	}

	public List<StorageModels.ItemSummary> searchSummaries(String query, boolean favoritesOnly) {
		return searchSummaries(query, favoritesOnly, null);
	}

	/**
	 * An empty normalized query matches every item. Otherwise, when a container's group or tags
	 * match the query, all of its items are included even if their names do not match. Entries are
	 * merged by item id across containers, with counts summed and the name taken from the first
	 * entry seen.
	 */
	public List<StorageModels.ItemSummary> searchSummaries(String query, boolean favoritesOnly, String groupFilter) {
		String q = ItemSearchTags.normalize(query);
		Map<String, MutableItem> merged = new LinkedHashMap<>();
		for (StorageModels.ContainerSnapshot c : containers.values()) {
			if (!containerMatchesGroup(c, groupFilter)) continue;
			// The group and tag test runs once per container, before the loop over its items,
			// because it does not depend on the item.
			boolean metaMatch = !q.isEmpty() && matchesGroupMeta(q, groupsOf(c.key()), tagsOf(c.key()));
			for (StorageModels.ItemEntry e : c.items()) {
				if (favoritesOnly && !isFavorite(e.id())) continue;
				boolean itemMatch = q.isEmpty() || ItemSearchTags.matchesItem(q, e.id(), e.name());
				if (!itemMatch && !metaMatch) continue;
				MutableItem item = merged.computeIfAbsent(e.id(), k -> new MutableItem(e.id(), e.name(), e.stack()));
				item.count += e.count();
				// The display stack comes from the first non-empty stack seen, so an empty stack
				// in an earlier container does not leave the summary blank.
				if (item.stack.isEmpty() && !e.stack().isEmpty()) item.stack = e.stack().copy();
			}
		}
		return toSummaries(merged);
	}

	public List<StorageModels.ItemSummary> allItems() {
		Map<String, MutableItem> merged = new LinkedHashMap<>();
		for (StorageModels.ContainerSnapshot c : containers.values()) {
			for (StorageModels.ItemEntry e : c.items()) {
				MutableItem item = merged.computeIfAbsent(e.id(), k -> new MutableItem(e.id(), e.name(), e.stack()));
				item.count += e.count();
				if (item.stack.isEmpty() && !e.stack().isEmpty()) item.stack = e.stack().copy();
			}
		}
		return toSummaries(merged);
	}

	/**
	 * One location per container holding the item, with that container's count summed over all its
	 * entries for the id.
	 */
	public List<StorageModels.ItemLocation> locationsOf(String itemId) {
		return locationsOf(itemId, null);
	}

	public List<StorageModels.ItemLocation> locationsOf(String itemId, String groupFilter) {
		List<StorageModels.ItemLocation> locations = new ArrayList<>();
		for (StorageModels.ContainerSnapshot c : containers.values()) {
			if (!containerMatchesGroup(c, groupFilter)) continue;
			int count = 0;
			String name = itemId;
			ItemStack stack = ItemStack.EMPTY;
			for (StorageModels.ItemEntry e : c.items()) {
				if (e.id().equals(itemId)) {
					count += e.count();
					// The name is taken from the last matching entry in the container, while the
					// stack comes from the first non-empty one.
					name = e.name();
					if (stack.isEmpty()) stack = e.stack().copy();
				}
			}
			if (count > 0) {
				locations.add(new StorageModels.ItemLocation(c, new StorageModels.ItemEntry(itemId, name, count, displayStack(stack, count))));
			}
		}
		// Sorted by the container's group names joined with ", " (ignoring case), then by
		// container key, so containers in the same groups end up next to each other.
		locations.sort(Comparator.comparing((StorageModels.ItemLocation l) -> String.join(", ", groupsOf(l.container().key())), String.CASE_INSENSITIVE_ORDER)
				.thenComparing(l -> l.container().key()));
		return locations;
	}

	/**
	 * The final list is sorted by display name, ignoring case. Insertion order from the merge map
	 * only decides ties, because List.sort is stable.
	 */
	private List<StorageModels.ItemSummary> toSummaries(Map<String, MutableItem> merged) {
		List<StorageModels.ItemSummary> list = new ArrayList<>();
		for (MutableItem m : merged.values()) {
			ItemStack stack = displayStack(m.stack, m.count);
			list.add(new StorageModels.ItemSummary(m.id, m.name, m.count, stack));
		}
		list.sort(Comparator.comparing(StorageModels.ItemSummary::name, String.CASE_INSENSITIVE_ORDER));
		return list;
	}

	private void pruneFavorites() {
		Set<String> known = new HashSet<>();
		for (StorageModels.ContainerSnapshot c : containers.values()) {
			for (StorageModels.ItemEntry e : c.items()) known.add(e.id());
		}
		favoriteItemIds.removeIf(id -> !known.contains(id));
	}

	/**
	 * Removes metadata for keys with no container, then gives each remaining container the
	 * placeholder group and an empty tag set if it lacks them.
	 */
	private void pruneMeta() {
		containerGroups.keySet().removeIf(key -> !containers.containsKey(key));
		containerTags.keySet().removeIf(key -> !containers.containsKey(key));
		containerPinnedItems.keySet().removeIf(key -> !containers.containsKey(key));
		for (String key : containers.keySet()) ensureMeta(key);
	}

	private void ensureMeta(String key) {
		// The placeholder is used only when no group set exists; an existing empty set is left as
		// is here.
		containerGroups.computeIfAbsent(key, k -> new LinkedHashSet<>(List.of(DEFAULT_GROUP)));
		for (String group : groupsOf(key)) ensureGroupColor(group);
		containerTags.computeIfAbsent(key, k -> new LinkedHashSet<>());
	}

	// ===================== Colors =====================
	// Group palette (ARGB).
	private static final int[] GROUP_COLOR_PALETTE = {
			0xAAFFE000, // gold
			0xAA6EE7FF, // cyan
			0xAA80FF80, // green
			0xAAFF8080, // salmon
			0xAAFFAA40, // orange
			0xAACC80FF, // violet
			0xAAFFFFFF, // white
			0xAAFF66CC  // pink
	};

	private void ensureAllGroupColors() {
		for (String group : groups()) ensureGroupColor(group);
	}

	private void ensureGroupColor(String group) {
		groupColors.computeIfAbsent(cleanGroup(group), StorageIndex::defaultColorForGroup);
	}

	/**
	 * Keyword matches on the lower-cased name come first, checked in this order, so a name
	 * containing both "ore" and "food" gets the first branch. Other names hash into the palette.
	 * floorMod keeps the index non-negative for a negative hashCode: -3 gives 5 with eight
	 * entries.
	 */
	private static int defaultColorForGroup(String group) {
		String g = cleanGroup(group).toLowerCase(Locale.ROOT);
		if (g.contains("руд") || g.contains("ore") || g.contains("iron") || g.contains("жел")) return 0xAAFFE000;
		if (g.contains("еда") || g.contains("food")) return 0xAA80FF80;
		if (g.contains("redstone") || g.contains("редстоун")) return 0xAAFF4040;
		if (g.contains("строй") || g.contains("build")) return 0xAAFFAA40;
		if (g.contains("инстру") || g.contains("tool")) return 0xAA6EE7FF;
		if (g.contains("ферм") || g.contains("farm")) return 0xAA80FF80;
		int idx = Math.floorMod(g.hashCode(), GROUP_COLOR_PALETTE.length);
		return GROUP_COLOR_PALETTE[idx];
	}

	private static boolean matchesGroupMeta(String query, Set<String> groups, Set<String> tags) {
		for (String group : groups) {
			if (ItemSearchTags.matchesMeta(query, group, tags)) return true;
		}
		return false;
	}

	/**
	 * A value such as "Ores||All|| " yields {"Ores"}. An "all" or blank value yields an empty set,
	 * which containerMatchesGroup treats as no filtering.
	 */
	public static Set<String> parseGroupFilter(String value) {
		LinkedHashSet<String> out = new LinkedHashSet<>();
		if (value == null || value.isBlank() || isAllGroup(value)) return out;
		for (String part : value.split("\\|\\|")) {
			String clean = cleanGroup(part);
			if (!clean.isBlank() && !isAllGroup(clean)) out.add(clean);
		}
		return out;
	}

	/**
	 * Never returns an empty set; null, blank or all-blank input gives a one-element set holding
	 * DEFAULT_GROUP.
	 */
	private static LinkedHashSet<String> parseGroups(String value) {
		LinkedHashSet<String> out = new LinkedHashSet<>();
		if (value != null) {
			for (String part : value.split("\\|\\|")) {
				String clean = cleanGroup(part);
				if (!clean.isBlank()) out.add(clean);
			}
		}
		if (out.isEmpty()) out.add(DEFAULT_GROUP);
		return out;
	}

	/**
	 * Null and blank count as the default group, alongside DEFAULT_GROUP and the other literal
	 * listed, all compared ignoring case after trimming.
	 */
	public static boolean isDefaultGroup(String group) {
		if (group == null) return true;
		String g = group.trim();
		return g.isBlank()
				|| DEFAULT_GROUP.equalsIgnoreCase(g)
				|| "Без группы".equalsIgnoreCase(g)
				|| DEFAULT_GROUP.equalsIgnoreCase(g);
	}

	public static boolean isAllGroup(String group) {
		if (group == null) return true;
		String g = group.trim();
		return g.isBlank() || "Все".equalsIgnoreCase(g) || "All".equalsIgnoreCase(g);
	}

	/**
	 * Trims and folds every default-group spelling into DEFAULT_GROUP, so maps keyed by cleaned
	 * names hold one entry for the placeholder.
	 */
	private static String cleanGroup(String group) {
		String g = group == null ? "" : group.trim();
		if (isDefaultGroup(g)) return DEFAULT_GROUP;
		return g;
	}

	/**
	 * The count shown on the stack is clamped to between 1 and the item's max stack size. For
	 * example, 100 of an item that stacks to 64 shows 64, and 0 shows 1. Empty stacks are returned
	 * unchanged.
	 */
	private static ItemStack displayStack(ItemStack source, int count) {
		ItemStack s = source.copy();
		if (!s.isEmpty()) s.setCount(Math.max(1, Math.min(count, s.getMaxStackSize())));
		return s;
	}

	/**
	 * Accumulator for merging one item id across containers; count starts at 0 and stack can be
	 * swapped for a later non-empty one.
	 */
	private static final class MutableItem {
		final String id;
		final String name;
		ItemStack stack;
		int count;

		MutableItem(String id, String name, ItemStack stack) {
			this.id = id;
			this.name = name;
			// Copying keeps the summary stack separate from the snapshot's own ItemStack, so later
			// changes to one do not affect the other.
			this.stack = stack.copy();
		}
	}
}
