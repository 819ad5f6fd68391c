/*
 * Keeps the client's user settings in memory and stores them in a properties file inside a config
 * folder, reading that file once when the object is built. Each setter, toggle and cycle method
 * changes a field and then calls save straight away, so the file follows every change that is
 * written without error. load reads each key back, using the current field value as the fallback,
 * and clamps numbers into fixed ranges. Two nested enums parse and cycle the immersion mode and
 * the menu style, and the immersion mode decides whether the hotkey may open the terminal.
 */
package com.torrato.minenet.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import org.lwjgl.glfw.GLFW;

public final class MineNetConfig {
    /**
     * Declaration order sets the cycling order; label is a display name that parse also accepts.
     */
    public enum ImmersionMode {
        SIMPLE("Simple"),
        CLASSIC("Classic"),
        ADVANCED("Advanced");

        public final String label;

        ImmersionMode(String label) {
            this.label = label;
        }

        /**
         * Wraps around: ADVANCED has ordinal 2, (2 + 1) % 3 = 0, so the result is SIMPLE.
         */
        public ImmersionMode next() {
            ImmersionMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        /**
         * Trims the text and compares it, ignoring case, to each constant's name or label, so "
         * classic " gives CLASSIC; null or unknown text gives SIMPLE instead of throwing.
         */
        public static ImmersionMode parse(String raw) {
            if (raw == null) return SIMPLE;
            String value = raw.trim().toUpperCase(Locale.ROOT);
            for (ImmersionMode mode : values()) {
                if (mode.name().equals(value) || mode.label.toUpperCase(Locale.ROOT).equals(value)) return mode;
            }
            return SIMPLE;
        }
    }

    /**
     * Same parse and next scheme as ImmersionMode, with CHESTNET as the fallback for null or
     * unknown text.
     */
    public enum MenuStyle {
        CHESTNET("ChestNet"),
        VANILLA("Vanilla");

        public final String label;

        MenuStyle(String label) {
            this.label = label;
        }

        public MenuStyle next() {
            MenuStyle[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        public static MenuStyle parse(String raw) {
            if (raw == null) return CHESTNET;
            String value = raw.trim().toUpperCase(Locale.ROOT);
            for (MenuStyle style : values()) {
                if (style.name().equals(value) || style.label.toUpperCase(Locale.ROOT).equals(value)) return style;
            }
            return CHESTNET;
        }
    }

    /**
     * These initial values are the defaults: the first-run save writes them, and load passes each
     * current value as the fallback for its key.
     */
    private boolean enabled = true;
    private ImmersionMode immersionMode = ImmersionMode.SIMPLE;
    private MenuStyle menuStyle = MenuStyle.CHESTNET;
    private boolean worldPinnedItems = true;
    private boolean chestHighlight = true;

    /**
     * Kept within 4..256 by load and by changePinnedItemRenderDistance.
     */
    private int pinnedItemRenderDistance = 48;
    /**
     * The side offset is kept within 0.25..1.50 and the vertical offset within 0.70..2.00, both in
     * load and in the change methods.
     */
    private double pinnedItemSideOffset = 0.62D;
    private double pinnedItemYOffset = 1.12D;

    private boolean simpleHotkeyOpensTerminal = true;
    private boolean advancedShowExtraSettings = false;
    /**
     * Hotkeys hold GLFW key codes and are clamped to GLFW_KEY_SPACE..GLFW_KEY_LAST whenever they
     * are loaded or set.
     */
    private int terminalHotkey = GLFW.GLFW_KEY_M;
    private int hoverSearchHotkey = GLFW.GLFW_KEY_F8;
    private boolean cleanSlotHighlight = true;

    /**
     * Either "auto" or a locale code; load copies the stored string without checking it.
     */
    private String languageMode = "auto";

    private final Path file;

    /**
     * If the Fabric loader call throws anything, the folder goes under the user home instead, or
     * under the working directory when user.home is unset. load runs last because it needs file to
     * be assigned.
     */
    public MineNetConfig() {
        Path dir;
        try {
            dir = FabricLoader.getInstance().getConfigDir().resolve("chestnet-phone");
        } catch (Throwable ignored) {
            dir = Path.of(System.getProperty("user.home", "."), ".minecraft", "config", "chestnet-phone");
        }
        this.file = dir.resolve("chestnet-client.properties");
        load();
    }

    /**
     * With no file yet, load writes the defaults and returns. Otherwise a missing or unparsable
     * key keeps its current value, so a partial file changes only the keys it holds.
     */
    public void load() {
        try {
            if (!Files.exists(file)) {
                save();
                return;
            }
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            }

            enabled = bool(p, "enabled", enabled);
            // Stored as the enum name, but the label is accepted too; unknown text gives SIMPLE.
            immersionMode = ImmersionMode.parse(p.getProperty("immersionMode", immersionMode.name()));
            menuStyle = MenuStyle.CHESTNET;
            worldPinnedItems = bool(p, "worldPinnedItems", worldPinnedItems);
            chestHighlight = bool(p, "chestHighlight", chestHighlight);

            // Parse first, then clamp: "500" becomes 256, and "abc" keeps the current value.
            pinnedItemRenderDistance = clamp(intVal(p, "pinnedItemRenderDistance", pinnedItemRenderDistance), 4, 256);

            // The clamp runs before the reset check, so a stored 1.02 survives the clamp and then
            // becomes 0.62, while 1.8 clamps to 1.50 and is kept.
            pinnedItemSideOffset = clampDouble(doubleVal(p, "pinnedItemSideOffset", pinnedItemSideOffset), 0.25D, 1.50D);
            // Side offsets near 1.0 are reset to the default.
            if (pinnedItemSideOffset >= 0.95D && pinnedItemSideOffset <= 1.05D) pinnedItemSideOffset = 0.62D;
            pinnedItemYOffset = clampDouble(doubleVal(p, "pinnedItemYOffset", pinnedItemYOffset), 0.70D, 2.00D);

            simpleHotkeyOpensTerminal = bool(p, "simpleHotkeyOpensTerminal", simpleHotkeyOpensTerminal);
            advancedShowExtraSettings = bool(p, "advancedShowExtraSettings", advancedShowExtraSettings);
            // A stored code below GLFW_KEY_SPACE is raised to GLFW_KEY_SPACE and is not replaced
            // by the default.
            terminalHotkey = clamp(intVal(p, "terminalHotkey", terminalHotkey), GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LAST);
            hoverSearchHotkey = clamp(intVal(p, "hoverSearchHotkey", hoverSearchHotkey), GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LAST);
            cleanSlotHighlight = bool(p, "cleanSlotHighlight", cleanSlotHighlight);
            languageMode = p.getProperty("languageMode", languageMode);
        } catch (Throwable ignored) {
            // Any read error is ignored; current values stay.
        }
    }

    /**
     * Writes every field and replaces the whole file. It creates the folder first so the first-run
     * save from load can succeed. Only IOException is caught here.
     */
    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Properties p = new Properties();
            p.setProperty("enabled", Boolean.toString(enabled));
            p.setProperty("immersionMode", immersionMode.name());
            p.setProperty("worldPinnedItems", Boolean.toString(worldPinnedItems));
            p.setProperty("chestHighlight", Boolean.toString(chestHighlight));
            p.setProperty("pinnedItemRenderDistance", Integer.toString(pinnedItemRenderDistance));
            p.setProperty("pinnedItemSideOffset", Double.toString(pinnedItemSideOffset));
            p.setProperty("pinnedItemYOffset", Double.toString(pinnedItemYOffset));
            p.setProperty("simpleHotkeyOpensTerminal", Boolean.toString(simpleHotkeyOpensTerminal));
            p.setProperty("advancedShowExtraSettings", Boolean.toString(advancedShowExtraSettings));
            p.setProperty("terminalHotkey", Integer.toString(terminalHotkey));
            p.setProperty("hoverSearchHotkey", Integer.toString(hoverSearchHotkey));
            p.setProperty("cleanSlotHighlight", Boolean.toString(cleanSlotHighlight));
            // Writes "auto" when languageMode is null, so a later load never sees a missing key.
            p.setProperty("languageMode", languageMode == null ? "auto" : languageMode);
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "ChestNet Phone client config");
            }
        } catch (IOException ignored) {
            // Write failures are ignored.
        }
    }

    public Path file() { return file; }

    public boolean enabled() { return enabled; }
    /**
     * toggleEnabled goes through setEnabled, so it saves as well.
     */
    public void setEnabled(boolean value) { this.enabled = value; save(); }
    public void toggleEnabled() { setEnabled(!enabled); }

    public ImmersionMode immersionMode() { return immersionMode; }
    /**
     * A null mode is stored as SIMPLE.
     */
    public void setImmersionMode(ImmersionMode mode) { this.immersionMode = mode == null ? ImmersionMode.SIMPLE : mode; save(); }
    public void cycleImmersionMode() { setImmersionMode(immersionMode.next()); }

    public MenuStyle menuStyle() { return menuStyle; }
    public void setMenuStyle(MenuStyle style) { this.menuStyle = MenuStyle.CHESTNET; save(); }
    public void cycleMenuStyle() { setMenuStyle(MenuStyle.CHESTNET); }
    public boolean vanillaMenuStyle() { return false; }

    public boolean simpleMode() { return immersionMode == ImmersionMode.SIMPLE; }
    public boolean classicMode() { return immersionMode == ImmersionMode.CLASSIC; }
    public boolean advancedMode() { return immersionMode == ImmersionMode.ADVANCED; }

    public boolean worldPinnedItems() { return worldPinnedItems; }
    public void toggleWorldPinnedItems() { worldPinnedItems = !worldPinnedItems; save(); }

    public boolean chestHighlight() { return chestHighlight; }
    public void toggleChestHighlight() { chestHighlight = !chestHighlight; save(); }

    public int pinnedItemRenderDistance() { return pinnedItemRenderDistance; }
    /**
     * Example: 240 + 32 = 272, which is clamped to 256. A negative delta moves the value down
     * toward 4.
     */
    public void changePinnedItemRenderDistance(int delta) { pinnedItemRenderDistance = clamp(pinnedItemRenderDistance + delta, 4, 256); save(); }

    public double pinnedItemSideOffset() { return pinnedItemSideOffset; }
    public void changePinnedItemSideOffset(double delta) { pinnedItemSideOffset = clampDouble(pinnedItemSideOffset + delta, 0.25D, 1.50D); save(); }

    public double pinnedItemYOffset() { return pinnedItemYOffset; }
    public void changePinnedItemYOffset(double delta) { pinnedItemYOffset = clampDouble(pinnedItemYOffset + delta, 0.70D, 2.00D); save(); }

    public boolean simpleHotkeyOpensTerminal() { return simpleHotkeyOpensTerminal; }
    public void toggleSimpleHotkeyOpensTerminal() { simpleHotkeyOpensTerminal = !simpleHotkeyOpensTerminal; save(); }

    public boolean advancedShowExtraSettings() { return advancedShowExtraSettings; }
    public void toggleAdvancedShowExtraSettings() { advancedShowExtraSettings = !advancedShowExtraSettings; save(); }

    public int terminalHotkey() { return terminalHotkey; }
    public void setTerminalHotkey(int key) { terminalHotkey = clamp(key, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LAST); save(); }
    /**
     * Steps through a fixed list of letter keys. If the current key is not in the list, for
     * example after setTerminalHotkey with another code, idx stays 0, so forward gives B and
     * backward gives P.
     */
    public void cycleTerminalHotkey(boolean backward) {
        int[] keys = {GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_T, GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_U, GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P};
        int idx = 0;
        for (int i = 0; i < keys.length; i++) if (keys[i] == terminalHotkey) { idx = i; break; }
        idx = backward ? (idx - 1 + keys.length) % keys.length : (idx + 1) % keys.length;
        setTerminalHotkey(keys[idx]);
    }
    public String terminalHotkeyLabel() { return keyLabel(terminalHotkey); }

    public int hoverSearchHotkey() { return hoverSearchHotkey; }
    public void setHoverSearchHotkey(int key) { hoverSearchHotkey = clamp(key, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LAST); save(); }
    /**
     * Same stepping as cycleTerminalHotkey over a list that starts with F8. An unlisted current
     * key gives G going forward and P going backward.
     */
    public void cycleHoverSearchHotkey(boolean backward) {
        int[] keys = {GLFW.GLFW_KEY_F8, GLFW.GLFW_KEY_G, GLFW.GLFW_KEY_H, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_L, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_R, GLFW.GLFW_KEY_T, GLFW.GLFW_KEY_Y, GLFW.GLFW_KEY_U, GLFW.GLFW_KEY_I, GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_P};
        int idx = 0;
        for (int i = 0; i < keys.length; i++) if (keys[i] == hoverSearchHotkey) { idx = i; break; }
        idx = backward ? (idx - 1 + keys.length) % keys.length : (idx + 1) % keys.length;
        setHoverSearchHotkey(keys[idx]);
    }
    public String hoverSearchHotkeyLabel() { return keyLabel(hoverSearchHotkey); }

    public boolean cleanSlotHighlight() { return cleanSlotHighlight; }
    public void toggleCleanSlotHighlight() { cleanSlotHighlight = !cleanSlotHighlight; save(); }

    /**
     * An F key maps to its number, so F8 gives 8 - 1 + 1 = 8. Letter and digit codes in GLFW equal
     * their ASCII characters, so the cast yields the character. Any other key gives "KEY " plus
     * its code, such as "KEY 32" for space.
     */
    private static String keyLabel(int key) {
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z) return String.valueOf((char) key);
        if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9) return String.valueOf((char) key);
        return "KEY " + key;
    }

    public String languageMode() { return languageMode == null ? "auto" : languageMode; }
    /**
     * Matches the current value ignoring case. An unlisted value such as "fr_fr" counts as index
     * 0, so forward gives en_us and backward gives ru_ru.
     */
    public void cycleLanguageMode(boolean backward) {
        String[] langs = {"auto", "en_us", "zh_cn", "de_de", "pt_br", "en_ca", "pl_pl", "ru_ru"};
        int idx = 0;
        String current = languageMode();
        for (int i = 0; i < langs.length; i++) if (langs[i].equalsIgnoreCase(current)) { idx = i; break; }
        idx = backward ? (idx - 1 + langs.length) % langs.length : (idx + 1) % langs.length;
        languageMode = langs[idx];
        save();
    }

    /**
     * A disabled mod never allows the hotkey to open the terminal. ADVANCED always allows it,
     * SIMPLE allows it only when its flag is set, and CLASSIC falls through to false.
     */
    public boolean hotkeyCanOpenTerminal() {
        if (!enabled) return false;
        if (advancedMode()) return true;
        if (simpleMode()) return simpleHotkeyOpensTerminal;
        return false;
    }

    /**
     * The switch covers all three constants, so no default branch is needed. It passes this config
     * to MineNetI18n.t together with a key for the mode.
     */
    public String modeHelp() {
        return switch (immersionMode) {
            case SIMPLE -> MineNetI18n.t(this, "mode.simple.help");
            case CLASSIC -> MineNetI18n.t(this, "mode.classic.help");
            case ADVANCED -> MineNetI18n.t(this, "mode.advanced.help");
        };
    }

    /**
     * Boolean.parseBoolean returns false for any text other than "true" in any case. So "yes"
     * reads as false, not as the default.
     */
    private static boolean bool(Properties p, String key, boolean def) {
        String value = p.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }
    /**
     * A missing key parses the default's own text. Surrounding spaces are trimmed, and blank or
     * non-numeric text is caught and returns def.
     */
    private static int intVal(Properties p, String key, int def) {
        try { return Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim()); }
        catch (Exception ignored) { return def; }
    }
    private static double doubleVal(Properties p, String key, double def) {
        try { return Double.parseDouble(p.getProperty(key, String.valueOf(def)).trim()); }
        catch (Exception ignored) { return def; }
    }
    /**
     * Takes the smaller of value and max, then the larger of that and min; this assumes min is no
     * greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
