/*
 * Opens the settings through Shift+M, the ModMenu entry point and the Phone, clicks each button,
 * and checks the labels, the properties file and a freshly loaded MineNetConfig; one test writes
 * the file by hand to check clamping.
 */
package com.torrato.minenet.client;

import static com.torrato.minenet.client.Game.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;
import com.torrato.minenet.client.core.MineNetConfig;
import com.torrato.minenet.client.ui.MineNetConfigScreen;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** J2: the settings open from Shift+M, ModMenu, the Phone and a mods list; each button changes its value. */
class SettingsTest {
    /**
     * The properties file the settings write to, under the game directory; the clamping test
     * overwrites it.
     */
    private static final Path FILE = Game.gameDir().resolve("config/chestnet-phone/chestnet-client.properties");

    /** Opens the settings as ModMenu's config entry does, over the given screen. */
    private static void openFromModMenu(Screen parent) {
        // Takes the first registered modmenu entry point and shows its config screen over the
        // given parent.
        ModMenuApi entry = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        MC.gui.setScreen(entry.getModConfigScreenFactory().create(parent));
    }

    @Test
    void buttonsChangeSavedValues() throws Exception {
        Game.newWorld();
        Game.keyDown(KeyEvent.VK_SHIFT);
        Game.press(KeyEvent.VK_M);
        Game.keyUp(KeyEvent.VK_SHIFT);
        assertInstanceOf(MineNetConfigScreen.class, Game.screen());

        Game.click("Immersion: Simple");
        Game.click("Simple hotkey terminal: ON");
        Game.click("Terminal hotkey: M");
        Game.click("Hover item search hotkey: F8");
        Game.click("Clean slot outline: ON");
        Game.click("World pinned item icons: ON");
        Game.click("Chest highlights: ON");
        // Each click moves its value one step: Simple to Classic, ON to OFF, hotkey M to B and F8
        // to G.
        assertTrue(Game.texts().containsAll(java.util.List.of("Immersion: Classic", "Simple hotkey terminal: OFF",
                "Terminal hotkey: B  (click / Shift-click)", "Hover item search hotkey: G  (click / Shift-click)",
                "Clean slot outline: OFF", "World pinned item icons: OFF", "Chest highlights: OFF")), Game.texts().toString());

        Game.keyDown(KeyEvent.VK_SHIFT);
        // A Shift-click steps the hotkey back, from B to M.
        Game.click("Terminal hotkey: B");
        Game.keyUp(KeyEvent.VK_SHIFT);
        Game.find("Terminal hotkey: M");

        Properties saved = new Properties();
        try (var in = Files.newInputStream(FILE)) {
            saved.load(in);
        }
        assertEquals("CLASSIC", saved.getProperty("immersionMode"));
        assertEquals("false", saved.getProperty("chestHighlight"));
        // A new MineNetConfig reads the file again, which shows the clicks were saved and not only
        // displayed.
        MineNetConfig reloaded = new MineNetConfig();
        assertEquals(MineNetConfig.ImmersionMode.CLASSIC, reloaded.immersionMode());
        assertEquals(71, reloaded.hoverSearchHotkey());
        assertTrue(!reloaded.cleanSlotHighlight() && !reloaded.worldPinnedItems() && !reloaded.simpleHotkeyOpensTerminal());
    }

    @Test
    void outOfRangeValuesInTheFileAreClamped() throws Exception {
        Files.writeString(FILE, "terminalHotkey=5000\nhoverSearchHotkey=3\npinnedItemRenderDistance=900\n"
                + "pinnedItemSideOffset=1.0\npinnedItemYOffset=0.1\nimmersionMode=nonsense\n");
        MineNetConfig config = new MineNetConfig();
        // 5000 is lowered to 348, 3 is raised to 32 and 900 becomes 256.
        assertEquals(348, config.terminalHotkey());
        assertEquals(32, config.hoverSearchHotkey());
        assertEquals(256, config.pinnedItemRenderDistance());
        // Offsets are held to their bounds, so 1.0 drops to 0.62 and 0.1 rises to 0.70, and an
        // unknown mode gives SIMPLE.
        assertEquals(0.62, config.pinnedItemSideOffset());
        assertEquals(0.70, config.pinnedItemYOffset());
        assertEquals(MineNetConfig.ImmersionMode.SIMPLE, config.immersionMode());
    }

    @Test
    void modMenuPhoneAndModsListOpenTheSettings() {
        Game.newWorld();
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        openFromModMenu(mods);
        assertInstanceOf(MineNetConfigScreen.class, Game.screen());
        Game.click("Done");
        // Done returns to the screen the settings were opened over.
        assertSame(mods, Game.screen());

        // After one tick the plain Mods screen offers a Config button that opens the settings.
        Game.tick(1);
        Game.click("Config");
        assertInstanceOf(MineNetConfigScreen.class, Game.screen());
        // Back to terminal leads to a screen where Config opens the settings again.
        Game.click("Back to terminal");
        Game.click("Config");
        assertInstanceOf(MineNetConfigScreen.class, Game.screen());
    }

    @Test
    void rowsLeaveTheArrowsAndDoneTheirClicks() {
        Game.newWorld();
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        openFromModMenu(mods);
        // Immersion moves one step on each click until it reaches Advanced.
        while (!Game.texts().contains("Immersion: Advanced")) {
            Game.click("Immersion:");
        }
        Drawn done = Game.find("Done");
        // A click 4 pixels above the Done label still lands on Done, so the rows above it must not
        // take that click.
        Game.clickAt(done.x(), done.y() - 4);
        assertSame(mods, Game.screen(), "the top edge of Done closes the settings");

        openFromModMenu(mods);
        // Scrolling down and then clicking the up arrow brings the top row, Mod: ON, back into
        // view.
        Game.screen().mouseScrolled(320, 180, 0, -1);
        Game.click("▲");
        Game.find("Mod: ON");
        // From Advanced, Immersion wraps round to Simple.
        Game.click("Immersion: Advanced");
        Game.find("Immersion: Simple");
    }
}
