/*
 * Registers the interaction controllers once at client start, then drives every per-world helper
 * from a single end-of-tick callback. Each tick loads world storage if needed and advances the
 * auto updater. It then refreshes the markers and terminal maps and polls the keyboard. The
 * marker, updater and cleaner objects are created once here and captured by the callback, so they
 * keep their state across ticks. The terminal hotkey opens the phone screen, or the config screen
 * when shift is held or the config does not let the hotkey open the terminal.
 */
package com.torrato.minenet.client;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.highlight.LegacyFrameOverlayCleaner;
import com.torrato.minenet.client.highlight.MapFrameTerminalMapUpdater;
import com.torrato.minenet.client.highlight.WorldFrameTerminalMarkers;
import com.torrato.minenet.client.highlight.WorldPinnedItemEntityMarkers;
import com.torrato.minenet.client.scan.ContainerLinkController;
import com.torrato.minenet.client.scan.HighlightInteractionController;
import com.torrato.minenet.client.scan.HoveredItemSearchHotkeyController;
import com.torrato.minenet.client.scan.ItemFramePhoneController;
import com.torrato.minenet.client.scan.PhoneInteractionController;
import com.torrato.minenet.client.ui.MineNetConfigScreen;
import com.torrato.minenet.client.ui.ModListConfigButtonController;
import com.torrato.minenet.client.ui.PhoneScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class MineNetClient implements ClientModInitializer {
    private final HoveredItemSearchHotkeyController hoveredItemHotkey = new HoveredItemSearchHotkeyController();
    /**
     * Terminal key state from the last polled tick. A screen opens only on the up-to-down
     * transition, so holding the key for three ticks opens one screen, not three. It is static
     * because handleKeys is static.
     */
    private static boolean terminalKeyWasDown;

    @Override
    public void onInitializeClient() {
        MineNetServices services = MineNetServices.get();
        WorldPinnedItemEntityMarkers pinnedMarkers = new WorldPinnedItemEntityMarkers();
        WorldFrameTerminalMarkers frameTerminals = new WorldFrameTerminalMarkers();
        MapFrameTerminalMapUpdater mapTerminalUpdater = new MapFrameTerminalMapUpdater();
        LegacyFrameOverlayCleaner legacyOverlayCleaner = new LegacyFrameOverlayCleaner();
        ModListConfigButtonController modListConfigButton = new ModListConfigButtonController();
        new ContainerLinkController(services).register();
        new HighlightInteractionController(services).register();
        new PhoneInteractionController(services).register();
        new ItemFramePhoneController(services).register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs first so the later steps in this callback work against loaded world storage.
            services.ensureWorldStorageLoaded();
            services.autoUpdater().tick(client);
            pinnedMarkers.tick(client, services);
            ItemFramePhoneController.rememberCrosshairFrame(client);
            frameTerminals.tick(client, services);
            // Runs after frameTerminals.tick and receives that object, so it works from the
            // markers as refreshed in this same tick.
            mapTerminalUpdater.tick(client, services, frameTerminals);
            legacyOverlayCleaner.tick(client);
            handleKeys(client, services);
            hoveredItemHotkey.tick(client, services);
            modListConfigButton.tick(client, services);
        });
    }

    /**
     * Reads key state straight from GLFW rather than through key bindings. The early returns leave
     * the latch at its last polled value, so a key held while no player or window exists is
     * compared against that older state.
     */
    private static void handleKeys(Minecraft client, MineNetServices services) {
        if (client == null || client.player == null || client.getWindow() == null) {
            return;
        }
        long window = ChestNetCompat.windowHandle();
        if (window == 0L) {
            return;
        }
        // The configured hotkey is passed to GLFW as a raw key code.
        boolean terminalKeyDown = GLFW.glfwGetKey(window, services.config().terminalHotkey()) == GLFW.GLFW_PRESS;
        boolean shiftDown = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        // The config combination is the terminal key plus either shift key.
        boolean configKeyDown = terminalKeyDown && shiftDown;
        // Acts only on a fresh press and only when no screen is open, so typing the key inside an
        // open screen does nothing here.
        if (terminalKeyDown && !terminalKeyWasDown && ChestNetCompat.screen(client) == null) {
            // Without shift, and only if the config allows it, the phone screen opens. Shift, or a
            // disabled terminal hotkey, falls through to the config screen, so a fresh press with
            // no screen open always shows one of the two.
            if (!configKeyDown && services.config().hotkeyCanOpenTerminal()) {
                ChestNetCompat.setScreen(client, new PhoneScreen(services));
            } else {
                ChestNetCompat.setScreen(client, new MineNetConfigScreen(null, services));
            }
        }
        // Updated whether or not a screen opened, so a key still held when a screen closes does
        // not count as a new press.
        terminalKeyWasDown = terminalKeyDown;
    }
}
