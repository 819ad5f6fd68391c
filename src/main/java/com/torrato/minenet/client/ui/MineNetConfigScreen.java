/*
 * Builds a scrollable settings panel in which each row button changes one config value and then
 * relabels every row through sync. Scrolling works by rebuilding: the arrow buttons and the mouse
 * wheel change scrollOffset and call rebuildWidgets, which clears all widgets and runs init again,
 * placing each row at panelY + 38 - scrollOffset. sync sets the labels from the config, hides rows
 * the current mode does not allow, then hides any row that falls outside the panel's clip band.
 * Rendering recomputes the panel geometry and draws the frame, title and footer text around the
 * widgets.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetConfig;
import com.torrato.minenet.client.core.MineNetI18n;
import com.torrato.minenet.client.core.MineNetServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class MineNetConfigScreen extends Screen {
    private final Screen parent;
    private final MineNetServices services;
    /**
     * Holds only the row buttons, so sync clips just these and never the arrows or footer buttons;
     * init empties it first because each rebuild adds fresh buttons.
     */
    private final List<Button> scrollButtons = new ArrayList<>();

    private Button enabledButton;
    private Button modeButton;
    private Button worldItemsButton;
    private Button highlightButton;
    private Button simpleHotkeyButton;
    private Button terminalKeyButton;
    private Button hoverSearchKeyButton;
    private Button cleanSlotButton;
    private Button languageButton;
    private Button renderDistanceButton;
    private Button sideOffsetButton;
    private Button yOffsetButton;
    private Button advancedButton;
    private Button resetSimpleButton;
    private Button scrollUpButton;
    private Button scrollDownButton;
    /**
     * Pixels the rows are shifted upward; init never resets it, so it survives the rebuild that
     * each scroll step triggers.
     */
    private int scrollOffset;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Total height of all rows plus footer margin, set in init; maxScroll derives the scroll limit
     * from it.
     */
    private int contentHeight;

    public MineNetConfigScreen(Screen parent, MineNetServices services) {
        super(Component.literal("ChestNet Settings"));
        this.parent = parent;
        this.services = services;
    }

    @Override
    protected void init() {
        scrollButtons.clear();
        MineNetConfig config = services.config();
        // Width is kept within 300..420 (an 800-wide screen gives 420, a 280-wide one still gives
        // 300); height is at most 318, or height - 16 on short screens, e.g. height 240 gives
        // panelH 224 and panelY 8.
        panelW = Math.min(420, Math.max(300, width - 24));
        panelH = Math.min(height - 16, 318);
        panelX = (width - panelW) / 2;
        panelY = Math.max(8, (height - panelH) / 2);
        int w = panelW - 48;
        // Rows start 38 px below the panel top, minus the scroll offset, so scrolling by 24 moves
        // every row up by one slot.
        int row = panelY + 38 - scrollOffset;

        enabledButton = addRowButton("", row, w, b -> { config.toggleEnabled(); sync(); });
        row += 24;
        modeButton = addRowButton("", row, w, b -> { config.cycleImmersionMode(); sync(); });
        row += 24;
        simpleHotkeyButton = addRowButton("", row, w, b -> { config.toggleSimpleHotkeyOpensTerminal(); sync(); });
        row += 24;
        terminalKeyButton = addRowButton("", row, w, b -> {
            config.cycleTerminalHotkey(shiftDown());
            sync();
        });
        row += 24;
        hoverSearchKeyButton = addRowButton("", row, w, b -> {
            config.cycleHoverSearchHotkey(shiftDown());
            sync();
        });
        row += 24;
        cleanSlotButton = addRowButton("", row, w, b -> { config.toggleCleanSlotHighlight(); sync(); });
        row += 24;
        languageButton = addRowButton("", row, w, b -> {
            config.cycleLanguageMode(shiftDown());
            sync();
            // Rebuilt after a language change because the emergency, done and back labels are set
            // only when their buttons are created, and sync does not relabel them.
            rebuildWidgets();
        });
        row += 24;
        worldItemsButton = addRowButton("", row, w, b -> { config.toggleWorldPinnedItems(); sync(); });
        row += 24;
        highlightButton = addRowButton("", row, w, b -> { config.toggleChestHighlight(); sync(); });
        row += 24;
        // Unlike the other rows, this label is fixed at creation; sync only toggles its
        // visibility.
        resetSimpleButton = addRowButton(MineNetI18n.t(config, "settings.emergency"), row, w, b -> {
            config.setImmersionMode(MineNetConfig.ImmersionMode.SIMPLE);
            sync();
        });
        row += 24;
        // Shift reverses the step: each click changes the distance by 16, or by -16 while Shift is
        // held.
        renderDistanceButton = addRowButton("", row, w, b -> { config.changePinnedItemRenderDistance(shiftDown() ? -16 : 16); sync(); });
        row += 24;
        sideOffsetButton = addRowButton("", row, w, b -> { config.changePinnedItemSideOffset(shiftDown() ? -1.0 : 1.0); sync(); });
        row += 24;
        yOffsetButton = addRowButton("", row, w, b -> { config.changePinnedItemYOffset(shiftDown() ? -1.0 : 1.0); sync(); });
        row += 24;
        advancedButton = addRowButton("", row, w, b -> { config.toggleAdvancedShowExtraSettings(); sync(); });
        // The last step is 28 rather than 24, leaving a 4 px gap before the footer margin.
        row += 28;
        // Independent of scroll: 13 steps of 24 plus 28 gives 340, plus 58 makes 398; rows hidden
        // by mode still count because positions are fixed.
        contentHeight = row - (panelY + 38 - scrollOffset) + 58;
        // Brings an offset left over from a larger content area or panel back into range, which
        // the arrow visibility and later scroll steps rely on.
        clampScroll();

        scrollUpButton = addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
            scrollOffset = Math.max(0, scrollOffset - 24);
            rebuildWidgets();
        }).bounds(panelX + panelW - 32, panelY + 38, 20, 20).build());
        scrollDownButton = addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
            scrollOffset = Math.min(maxScroll(), scrollOffset + 24);
            rebuildWidgets();
        }).bounds(panelX + panelW - 32, panelY + panelH - 52, 20, 20).build());

        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "settings.done")), b -> onClose())
                .bounds(panelX + panelW - 86, panelY + panelH - 28, 74, 20).build());
        // Back opens a new PhoneScreen instead of returning to the parent screen that onClose
        // uses.
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "settings.back")),
                        b -> ChestNetCompat.setScreen(minecraft, new PhoneScreen(services)))
                .bounds(panelX + 12, panelY + panelH - 28, 120, 20).build());
        // Rows were created with empty text, so this call fills in every label and applies
        // visibility.
        sync();
    }

    private Button addRowButton(String text, int row, int w, Button.OnPress action) {
        Button button = addRenderableWidget(Button.builder(Component.literal(text), action).bounds(panelX + 12, row, w, 20).build());
        scrollButtons.add(button);
        return button;
    }

    @Override
    protected void rebuildWidgets() {
        // Widgets are cleared first so that init does not stack a second set of buttons on top of
        // the old ones.
        clearWidgets();
        init();
    }

    private int maxScroll() {
        // The visible band is panelH - 84, but never below 50; with panelH 318 that is 234, so
        // maxScroll is 398 - 234 = 164.
        int visible = Math.max(50, panelH - 84);
        return Math.max(0, contentHeight - visible);
    }

    private void clampScroll() {
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
    }

    private void sync() {
        MineNetConfig c = services.config();
        if (enabledButton != null) enabledButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.mod") + ": " + (c.enabled() ? MineNetI18n.t(c, "settings.on") : MineNetI18n.t(c, "settings.off"))));
        if (modeButton != null) modeButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.immersion") + ": " + c.immersionMode().label));
        if (simpleHotkeyButton != null) simpleHotkeyButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.simpleHotkey") + ": " + (c.simpleHotkeyOpensTerminal() ? MineNetI18n.t(c, "settings.on") : MineNetI18n.t(c, "settings.off"))));
        if (terminalKeyButton != null) terminalKeyButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.hotkey") + ": " + c.terminalHotkeyLabel() + "  (click / Shift-click)"));
        if (hoverSearchKeyButton != null) hoverSearchKeyButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.hoverSearchHotkey") + ": " + c.hoverSearchHotkeyLabel() + "  (click / Shift-click)"));
        if (cleanSlotButton != null) cleanSlotButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.cleanSlot") + ": " + (c.cleanSlotHighlight() ? MineNetI18n.t(c, "settings.on") : MineNetI18n.t(c, "settings.off"))));
        if (languageButton != null) languageButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.language") + ": " + MineNetI18n.languageLabel(c)));
        if (worldItemsButton != null) worldItemsButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.worldPinned") + ": " + (c.worldPinnedItems() ? MineNetI18n.t(c, "settings.on") : MineNetI18n.t(c, "settings.off"))));
        if (highlightButton != null) highlightButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.highlights") + ": " + (c.chestHighlight() ? MineNetI18n.t(c, "settings.on") : MineNetI18n.t(c, "settings.off"))));
        if (renderDistanceButton != null) renderDistanceButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.renderDistance") + ": " + c.pinnedItemRenderDistance() + " blocks  (+ / Shift -)"));
        if (sideOffsetButton != null) sideOffsetButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.sideOffset") + ": " + String.format(Locale.ROOT, "%.2f", c.pinnedItemSideOffset()) + "  (+ / Shift -)"));
        if (yOffsetButton != null) yOffsetButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.height") + ": " + String.format(Locale.ROOT, "%.2f", c.pinnedItemYOffset()) + "  (+ / Shift -)"));
        if (advancedButton != null) advancedButton.setMessage(Component.literal(MineNetI18n.t(c, "settings.advanced") + ": " + (c.advancedShowExtraSettings() ? MineNetI18n.t(c, "settings.on") : MineNetI18n.t(c, "settings.off"))));
        // The three pinned-item rows appear in advanced mode or when the extra-settings toggle is
        // on, while the toggle itself is shown only in advanced mode.
        boolean advanced = c.advancedMode() || c.advancedShowExtraSettings();
        if (renderDistanceButton != null) renderDistanceButton.visible = advanced;
        if (sideOffsetButton != null) sideOffsetButton.visible = advanced;
        if (yOffsetButton != null) yOffsetButton.visible = advanced;
        if (advancedButton != null) advancedButton.visible = c.advancedMode();
        if (resetSimpleButton != null) resetSimpleButton.visible = !c.simpleMode();
        // The clip band runs from 34 px below the top to 34 px above the bottom, and a row stays
        // only if its full 20 px height fits; with panelY 8 and panelH 224 the band is 42..198, so
        // a row at y 190 is hidden.
        int top = panelY + 34;
        int bottom = panelY + panelH - 34;
        for (Button b : scrollButtons) {
            if (b == null) continue;
            boolean inClip = b.getY() >= top && b.getY() + 20 <= bottom;
            // ANDed with the existing flag so rows already hidden by mode stay hidden; this is why
            // the mode checks must run before the loop.
            b.visible = b.visible && inClip;
        }
        boolean canScroll = maxScroll() > 0;
        // Each arrow hides at its end of the range: up at offset 0, down at maxScroll.
        if (scrollUpButton != null) scrollUpButton.visible = canScroll && scrollOffset > 0;
        if (scrollDownButton != null) scrollDownButton.visible = canScroll && scrollOffset < maxScroll();
    }

    private boolean shiftDown() {
        long window = ChestNetCompat.windowHandle();
        // A zero window handle makes every click act as unshifted; otherwise the live state of
        // either Shift key is read.
        if (window == 0L) return false;
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only wheel movement over the panel is taken, and only when the content overflows;
        // anything else goes to the default handling.
        if (mouseX >= panelX && mouseX <= panelX + panelW && mouseY >= panelY && mouseY <= panelY + panelH && maxScroll() > 0) {
            // Wheel down (a negative amount) moves content by +24, wheel up by -24, within
            // 0..maxScroll; a zero amount still rebuilds and consumes the event.
            scrollOffset = Math.max(0, Math.min(maxScroll(), scrollOffset + (verticalAmount < 0 ? 24 : verticalAmount > 0 ? -24 : 0)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Same geometry formulas as init, recomputed each frame so that the frame still matches
        // the widgets after the window size changes.
        panelW = Math.min(420, Math.max(300, width - 24));
        panelH = Math.min(height - 16, 318);
        panelX = (width - panelW) / 2;
        panelY = Math.max(8, (height - panelH) / 2);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101018);
        g.outline(panelX, panelY, panelW, panelH, 0xFF6EE7FF);
        g.centeredText(font, MineNetI18n.t(services.config(), "settings.title"), width / 2, panelY + 8, 0xFFFFFFFF);
        g.centeredText(font, services.config().modeHelp(), width / 2, panelY + 20, 0xFFBFC7D5);
        // Widgets are drawn after the panel fill so the buttons appear on top of it.
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Drawn after the widgets at fixed offsets above the footer buttons, inside the 34 px zone
        // below the clip band.
        g.text(font, MineNetI18n.t(services.config(), "settings.hint"), panelX + 12, panelY + panelH - 42, 0xFF888888, true);
        g.text(font, MineNetI18n.t(services.config(), "settings.config") + ": " + services.config().file().toString(), panelX + 12, panelY + panelH - 54, 0xFF666666, true);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; nothing happens while there is no client
        // instance.
        if (minecraft != null) ChestNetCompat.setScreen(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
