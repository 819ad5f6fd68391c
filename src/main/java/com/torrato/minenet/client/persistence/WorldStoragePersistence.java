/*
 * Mirrors a StorageIndex to and from one indented JSON file per world. On the way out, positions
 * become three-int arrays and items become id, name and count; on the way in, icon stacks are
 * rebuilt. ensureLoaded must run for the current world before saveCurrent does anything, because
 * loadedWorld, set only by ensureLoaded, is the state the two share. A world switch is noticed by
 * comparing the derived world name, which clears the index and refills it from that world's file.
 */
package com.torrato.minenet.client.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.torrato.minenet.client.core.StorageIndex;
import com.torrato.minenet.client.core.StorageModels;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Keeps the storage index of each world in its own JSON file under the mod's config folder, named after the
 * singleplayer save folder or the multiplayer server address.
 */
public final class WorldStoragePersistence {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Name of the world whose data the index holds; null until ensureLoaded first derives a name.
     */
    private String loadedWorld;

    private record SavedItem(String id, String name, int count) {
    }

    /**
     * pos and each element of linkedPositions are x, y, z arrays, written by xyz and read back by
     * pos.
     */
    private record SavedContainer(String dimension, int[] pos, String blockId, List<int[]> linkedPositions, List<SavedItem> items) {
    }

    /**
     * Gson maps each component to a JSON field of the same name, so a renamed component reads as
     * null from files written under the old name.
     */
    private record SavedWorld(List<SavedContainer> containers, Map<String, String> groups, Map<String, Set<String>> tags,
                              Map<String, Integer> groupColors, Map<String, String> pinnedItems, Set<String> favorites,
                              Map<String, LinkedHashSet<String>> frameOutputs, List<StorageModels.TodoList> projects,
                              String activeProject, Map<String, StorageModels.ProjectDisplayConfig> projectDisplays) {
    }

    /**
     * Returns at once when no name can be derived or this world is already loaded, so repeated
     * calls are cheap. loadedWorld is set before reading, so a missing or failed file is not
     * retried for this world.
     */
    public void ensureLoaded(Minecraft client, StorageIndex index) {
        String world = worldName(client);
        if (world == null || world.equals(loadedWorld)) {
            return;
        }
        loadedWorld = world;
        // Cleared first so a world with no file, or an unreadable one, starts empty instead of
        // keeping the previous world's entries.
        index.clear();
        Path file = file(world);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            // A JSON syntax error, a bad item id or a short position array surfaces here as a
            // RuntimeException and reaches the catch below.
            load(GSON.fromJson(reader, SavedWorld.class), index);
        } catch (IOException | RuntimeException e) {
            // An unreadable file leaves this world empty; it is moved aside so that no save overwrites it.
            try {
                // The new name appends the current time in milliseconds and ".unreadable" to the
                // original file name.
                Files.move(file, file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".unreadable"));
            } catch (IOException ignored) {
                // The next save then overwrites it.
            }
        }
    }

    /**
     * Writes only while the client is in the world ensureLoaded last loaded. Otherwise the index
     * could still hold another world's data and would overwrite this world's file.
     */
    public void saveCurrent(Minecraft client, StorageIndex index) {
        String world = worldName(client);
        if (world == null || !world.equals(loadedWorld)) {
            return;
        }
        List<SavedContainer> containers = new ArrayList<>();
        for (StorageModels.ContainerSnapshot c : index.containers()) {
            List<SavedItem> items = new ArrayList<>();
            for (StorageModels.ItemEntry item : c.items()) {
                items.add(new SavedItem(item.id(), item.name(), item.count()));
            }
            // Linked positions go through the same xyz conversion as the main position.
            containers.add(new SavedContainer(c.dimension(), xyz(c.pos()), c.blockId(), c.linkedPositions().stream().map(WorldStoragePersistence::xyz).toList(), items));
        }
        // The index's collections are serialized as the index returns them at this moment.
        SavedWorld saved = new SavedWorld(containers, index.containerGroups(), index.containerTags(), index.groupColors(),
                index.containerPinnedItems(), index.favoriteItemIds(), index.frameTerminalOutputs(), index.todoLists(),
                index.activeTodoId(), index.projectDisplayConfigs());
        try {
            // Creates chestnet-phone/worlds on first save; the whole file is rewritten each time.
            Files.createDirectories(file(world).getParent());
            Files.writeString(file(world), GSON.toJson(saved));
        } catch (IOException ignored) {
            // Write failures are ignored, as for the config file.
        }
    }

    private static void load(SavedWorld saved, StorageIndex index) {
        List<StorageModels.ContainerSnapshot> containers = new ArrayList<>();
        for (SavedContainer c : saved.containers()) {
            List<StorageModels.ItemEntry> items = new ArrayList<>();
            for (SavedItem item : c.items()) {
                Item type = BuiltInRegistries.ITEM.getValue(Identifier.parse(item.id()));
                // Only the icon count is clamped, to between 1 and the item's default max stack
                // size; the entry keeps the saved count. So 200 diamonds give an icon of 64 and an
                // entry of 200, and a saved 0 gives an icon of 1.
                ItemStack icon = new ItemStack(type, Math.max(1, Math.min(item.count(), type.getDefaultMaxStackSize())));
                items.add(new StorageModels.ItemEntry(item.id(), item.name(), item.count(), icon));
            }
            containers.add(new StorageModels.ContainerSnapshot(c.dimension(), pos(c.pos()), c.blockId(), items,
                    c.linkedPositions().stream().map(WorldStoragePersistence::pos).toList()));
        }
        // Order matters: metadata needs the containers, replaceMeta clears the pins, displays need the projects.
        index.replaceAll(containers);
        index.replaceMeta(saved.groups(), saved.tags(), saved.groupColors());
        index.replacePinnedItems(saved.pinnedItems());
        index.replaceFavorites(saved.favorites());
        index.replaceFrameTerminalOutputs(saved.frameOutputs());
        index.replaceTodos(saved.projects(), saved.activeProject());
        index.replaceProjectDisplayConfigs(saved.projectDisplays());
    }

    private static int[] xyz(BlockPos pos) {
        return new int[]{pos.getX(), pos.getY(), pos.getZ()};
    }

    /**
     * Expects at least three elements; a shorter array throws, which ensureLoaded treats as an
     * unreadable file.
     */
    private static BlockPos pos(int[] xyz) {
        return new BlockPos(xyz[0], xyz[1], xyz[2]);
    }

    /**
     * A null result, with no level or with neither a singleplayer server nor a current server,
     * makes both public methods do nothing.
     */
    private static String worldName(Minecraft client) {
        if (client == null || client.level == null) {
            return null;
        }
        IntegratedServer server = client.getSingleplayerServer();
        if (server != null) {
            // normalize drops "." and ".." segments, so getFileName returns the save folder's own
            // name.
            return "world-" + server.getWorldPath(LevelResource.ROOT).normalize().getFileName();
        }
        return client.getCurrentServer() == null ? null : "server-" + client.getCurrentServer().ip;
    }

    private static Path file(String world) {
        // Every character other than letters, digits, '.', '_' and '-' becomes '_', so
        // "server-localhost:25565" is stored as "server-localhost_25565.json".
        return FabricLoader.getInstance().getConfigDir().resolve("chestnet-phone").resolve("worlds")
                .resolve(world.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }
}
