/*
 * Refreshes the snapshot of whatever container the player has open, at a fixed interval. Each tick
 * call with a client, level and player present advances a counter, and every tenth such call runs
 * updateOpenedContainer without forcing a save. updateOpenedContainer can also be called directly
 * with forceSave set. It hands the player's open menu and inventory to the services object and
 * returns its result, or false when a check fails.
 */
package com.torrato.minenet.client.tracking;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.scan.ContainerSnapshotFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Периодически обновляет снимок контейнера, открытого игроком.
 */
public final class StorageAutoUpdateService {
    /**
     * Counted ticks between automatic refreshes: with 10, refreshes fire when the counter reaches
     * 10, 20, 30 and so on.
     */
    private static final int OPENED_CONTAINER_UPDATE_EVERY_TICKS = 10;

    private final MineNetServices services;
    private final ContainerSnapshotFactory snapshotFactory;

    /**
     * Advanced only on calls that pass the null checks, so time spent outside a world does not
     * count toward the next refresh.
     */
    private int tick;

    public StorageAutoUpdateService(MineNetServices services, ContainerSnapshotFactory snapshotFactory) {
        this.services = services;
        this.snapshotFactory = snapshotFactory;
    }

    public void tick(Minecraft client) {
        if (client == null || client.level == null || client.player == null) return;
        tick++;

        if (tick % OPENED_CONTAINER_UPDATE_EVERY_TICKS == 0) {
            updateOpenedContainer(client, false);
        }
    }

    /**
     * Обновляет снимок только того контейнера, который пользователь
     * уже открыл. Никаких обновлений соседних блоков здесь нет.
     */
    public boolean updateOpenedContainer(Minecraft client, boolean forceSave) {
        if (client == null || client.player == null) return false;
        // Only container screens qualify; with any other screen or none, the player's
        // containerMenu is not consulted.
        if (!(ChestNetCompat.screen(client) instanceof AbstractContainerScreen<?>)) return false;
        AbstractContainerMenu menu = client.player.containerMenu;
        if (menu == null || client.player.getInventory() == null) return false;
        return services.refreshOpenedContainer(menu, client.player.getInventory(), forceSave);
    }
}
