/*
 * Shows the item summaries the services object returns for the search text, sorted by total count,
 * and lets the user toggle which items appear on the display identified by frameKey. Clicking a
 * row flips that item's membership through the services object and rebuilds the list. A search
 * edit also returns the list to the top, while toggles and Clear screen keep the current scroll,
 * clamped. The set of shown items is fetched from the services object on every render, so check
 * marks and the screen-item count follow its state instead of a local copy. Geometry helpers
 * recompute from the window size, which keeps drawing, hit-testing and scrolling aligned.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.ItemValueRank;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Настенный терминал: поиск ресурсов и выбор предметов, выводимых на экран рамки.
 */
public final class FrameTerminalScreen extends Screen {
    /**
     * Row height in pixels, shared by drawing and click detection.
     */
    private static final int ROW = 22;
    /**
     * Upper size limits of the panel; w() and h() also apply lower limits of 300 and 220.
     */
    private static final int MAX_W = 420;
    private static final int MAX_H = 300;

    private final MineNetServices services;
    private final String frameKey;

    private EditBox search;
    private List<StorageModels.ItemSummary> items = List.of();
    private int scroll = 0;

    public FrameTerminalScreen(MineNetServices services, String frameKey) {
        super(Component.literal("ChestNet Wall Terminal"));
        this.services = services;
        // Screens opened without a key all use the same fallback key in their service calls.
        this.frameKey = frameKey == null ? "unknown-frame" : frameKey;
    }

    @Override
    protected void init() {
        int x = x();
        int y = y();
        int w = w();
        int h = h();

        search = new EditBox(font, x + 12, y + 32, w - 24, 18, Component.literal("Search"));
        search.setHint(Component.literal("Search resources..."));
        // Fires on every text change. Passing true resets scroll, so a new result set starts at
        // its first row.
        search.setResponder(v -> refresh(true));
        addRenderableWidget(search);

        addRenderableWidget(Button.builder(Component.literal("Clear screen"), b -> {
            services.clearFrameTerminalOutputs(frameKey);
            // Keeps the scroll position, since the result list itself is unchanged by clearing
            // outputs.
            refresh(false);
        }).bounds(x + 12, y + h - 24, 90, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Projects"),
                b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new TodoScreen(this, services))).bounds(x + 108, y + h - 24, 70, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Book UI"),
                b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new PhoneScreen(services))).bounds(x + 184, y + h - 24, 70, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose()).bounds(x + w - 70, y + h - 24, 58, 18).build());
        // Arrow buttons step one row, while the wheel steps two.
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> scrollBy(-1)).bounds(x + w - 30, listTop(), 18, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> scrollBy(1)).bounds(x + w - 30, listBottom() - 20, 18, 20).build());

        // search already exists at this point, so the first refresh reads its current text.
        refresh(true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = x();
        int y = y();
        int w = w();
        int h = h();

        g.fill(x, y, x + w, y + h, 0xF0101018);
        g.outline(x, y, w, h, 0xFF6EE7FF);
        // Titles are centred on the window width. This matches the panel centre except when a
        // window under 308 pixels wide pins the panel at x = 4.
        g.centeredText(font, "ChestNet Wall Terminal", width / 2, y + 8, 0xFFFFFFFF);
        g.centeredText(font, "Click item = toggle it on this map screen", width / 2, y + 20, 0xFF9FDFFF);
        super.extractRenderState(g, mouseX, mouseY, delta);

        // Read on every frame, so changes made through the services object show up without a
        // refresh.
        Set<String> output = services.frameTerminalOutputs(frameKey);
        String meta = "Containers: " + services.storageIndex().containerCount()
                + "   Projects: " + services.todoLists().size()
                + "   Screen items: " + output.size();
        g.text(font, meta, x + 12, y + 56, 0xFFBFC7D5, true);

        int lx = listLeft();
        int ly = listTop();
        int lw = listWidth();
        g.fill(lx, ly - 2, lx + lw, listBottom(), 0x22101018);
        g.outline(lx, ly - 2, lw, listBottom() - ly + 2, 0x5533333A);
        // The empty case returns before the row loop.
        if (items.isEmpty()) {
            g.text(font, "No resources found", lx + 8, ly + 8, 0xFFFFAAAA, true);
            return;
        }

        int end = Math.min(items.size(), scroll + rows());
        int vi = 0;
        for (int di = scroll; di < end; di++) {
            StorageModels.ItemSummary s = items.get(di);
            int ry = ly + vi * ROW;
            boolean hover = mouseX >= lx && mouseX <= lx + lw && mouseY >= ry && mouseY <= ry + ROW - 1;
            boolean pinned = output.contains(s.id());
            // The pinned colour takes precedence over the hover highlight.
            int bg = pinned ? 0x6656FF9A : hover ? 0x6636E7FF : ((vi % 2 == 0) ? 0x3A22222A : 0x2D1B1B22);
            g.fill(lx + 2, ry, lx + lw - 2, ry + ROW - 1, bg);
            // No icon is drawn for an empty stack.
            if (!s.stack().isEmpty()) {
                g.item(s.stack(), lx + 5, ry + 2);
                g.itemDecorations(font, s.stack(), lx + 5, ry + 2);
            }
            // The width reserve of 130 leaves room for the icon on the left and the count and star
            // columns on the right.
            g.text(font, (pinned ? "☑ " : "☐ ") + trim(s.name(), lw - 130), lx + 28, ry + 4, pinned ? 0xFFB6FFB6 : 0xFFFFFFFF, true);
            g.text(font, "x" + s.totalCount(), lx + lw - 82, ry + 4, 0xFFFFF0A0, true);
            g.text(font, "★" + ItemValueRank.of(s.id()), lx + lw - 38, ry + 4, 0xFFB6F7FF, true);
            vi++;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mx = click.x();
        double my = click.y();
        int lx = listLeft();
        int ly = listTop();
        int lw = listWidth();
        // Tests each visible row in turn, stopping at the end of the items. Clicks outside every
        // row go to super, which lets the buttons and the search box handle them.
        for (int vi = 0; vi < rows(); vi++) {
            int di = scroll + vi;
            if (di >= items.size()) break;
            int ry = ly + vi * ROW;
            if (mx >= lx && mx <= lx + lw && my >= ry && my <= ry + ROW - 1) {
                services.toggleFrameTerminalOutput(frameKey, items.get(di).id());
                // refresh(false) keeps the current scroll, so the rows stay where they were.
                refresh(false);
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= listLeft() && mouseX <= listLeft() + listWidth() && mouseY >= listTop() && mouseY <= listBottom()) {
            // One wheel notch moves two rows; a zero amount still consumes the event.
            scrollBy(verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void refresh(boolean reset) {
        String q = search == null ? "" : search.getValue();
        // Copied into a new list so that sorting in place does not touch the list returned by the
        // services object.
        List<StorageModels.ItemSummary> list = new ArrayList<>(services.terminalSearchSummaries(q, false, null));
        // Sorts by total count descending, then by name ignoring case. For example, Iron 128,
        // stone 64 and Dirt 64 end up ordered Iron, Dirt, stone.
        list.sort(Comparator.comparingInt(StorageModels.ItemSummary::totalCount)
                .reversed()
                .thenComparing(StorageModels.ItemSummary::name, String.CASE_INSENSITIVE_ORDER));
        items = list;
        if (reset) scroll = 0;
        clamp();
    }

    private void scrollBy(int d) {
        scroll += d;
        clamp();
    }

    private void clamp() {
        // The maximum is items − rows, floored at 0, so a short list always sits at scroll 0.
        int max = Math.max(0, items.size() - rows());
        if (scroll < 0) scroll = 0;
        if (scroll > max) scroll = max;
    }

    /**
     * Expects non-null text. Characters are dropped until the text plus "..." fits.
     */
    private String trim(String text, int max) {
        if (font.width(text) <= max) return text;
        String out = text;
        while (!out.isEmpty() && font.width(out + "...") > max) out = out.substring(0, out.length() - 1);
        return out + "...";
    }

    /**
     * Window width minus 24, bounded between 300 and 420; for example, a width of 400 gives 376.
     */
    private int w() { return Math.min(MAX_W, Math.max(300, width - 24)); }
    private int h() { return Math.min(MAX_H, Math.max(220, height - 18)); }
    private int x() { return Math.max(4, (width - w()) / 2); }
    private int y() { return Math.max(4, (height - h()) / 2); }
    private int listLeft() { return x() + 12; }
    /**
     * 74 pixels are reserved above the list for the titles, search box and metadata line, and 34
     * below it for the button row.
     */
    private int listTop() { return y() + 74; }
    private int listBottom() { return y() + h() - 34; }
    private int listWidth() { return w() - 54; }
    /**
     * For example, panel height 300 gives a 192-pixel list and 8 rows; the result is never below
     * 1.
     */
    private int rows() { return Math.max(1, (listBottom() - listTop()) / ROW); }
}
