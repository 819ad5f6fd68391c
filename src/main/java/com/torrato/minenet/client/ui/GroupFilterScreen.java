/*
 * Shows a panel listing every storage group with how many containers belong to it, lets the user
 * tick any number of groups, and hands the choice back as one string before returning to the
 * parent screen. `rebuildGroups` fills `groups` and `counts` from the storage index on each `init`
 * and after a delete. `selected` starts from the parsed `currentGroup` and is changed by row
 * clicks and the bottom buttons. Every position is recomputed from the current `width` and
 * `height` on each call, so the render and click code always agree on where rows are;
 * `scrollOffset` is kept within range by `clampScroll`.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageIndex;
import com.torrato.minenet.client.core.StorageModels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class GroupFilterScreen extends Screen {
    private static final int PANEL_WIDTH = 340;
    private static final int ROW_HEIGHT = 22;
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    private final MineNetServices services;
    private final Consumer<String> onSelect;
    /**
     * Keeps insertion order, so the "Selected:" line and the joined result list groups in the
     * order they were picked; matching in `toggle` and in rendering ignores case, though the set
     * itself does not.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();

    private List<String> groups = List.of();
    private Map<String, Integer> counts = Map.of();
    private int scrollOffset = 0;

    public GroupFilterScreen(Screen parent, MineNetServices services, String currentGroup, Consumer<String> onSelect) {
        super(Component.literal("ChestNet groups"));
        this.parent = parent;
        this.services = services;
        this.onSelect = onSelect;
        selected.addAll(StorageIndex.parseGroupFilter(currentGroup));
    }

    @Override
    protected void init() {
        // Must run before `clampScroll` at the end, because the clamp bound depends on
        // `groups.size()`.
        rebuildGroups();

        int x = panelX();
        int y = panelY();
        int h = panelHeight();
        addRenderableWidget(Button.builder(Component.literal("All"), b -> {
            // An empty selection is shown as "All", and `apply` then passes an empty string, since
            // joining an empty set yields "".
            selected.clear();
            apply();
        }).bounds(x + 12, y + h - 24, 46, 18).build());

        addRenderableWidget(Button.builder(Component.literal("No group"), b -> {
            selected.clear();
            // Uses the same literal that `rebuildGroups` guarantees is in the list, so that row
            // shows as ticked.
            selected.add("No group");
            apply();
        }).bounds(x + 62, y + h - 24, 72, 18).build());

        addRenderableWidget(Button.builder(Component.literal("Apply"), b -> apply())
                .bounds(x + 138, y + h - 24, 62, 18).build());

        addRenderableWidget(Button.builder(Component.literal("Delete"), b -> deleteSelected())
                .bounds(x + 204, y + h - 24, 58, 18).build());

        addRenderableWidget(Button.builder(Component.literal("Back"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), parent))
                .bounds(x + PANEL_WIDTH - 70, y + h - 24, 58, 18).build());

        addRenderableWidget(Button.builder(Component.literal("▲"), b -> scrollBy(-1))
                .bounds(scrollButtonX(), listTop(), 18, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> scrollBy(1))
                .bounds(scrollButtonX(), listBottom() - 20, 18, 20).build());

        // `init` runs again when the window is resized, which can change `visibleRows`, so the old
        // offset is clamped again.
        clampScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = panelX();
        int y = panelY();
        int h = panelHeight();
        int listX = listLeft();
        int listY = listTop();
        int listW = listWidth();

        g.fill(x, y, x + PANEL_WIDTH, y + h, 0xF0101018);
        g.outline(x, y, PANEL_WIDTH, h, 0xFF6EE7FF);
        g.centeredText(font, "ChestNet groups", width / 2, y + 8, 0xFFFFFFFF);
        g.centeredText(font, "Choose one or more groups", width / 2, y + 20, 0xFF9FDFFF);

        // Called after the panel fill so the buttons are drawn on top of the background; the list
        // is drawn after the buttons.
        super.extractRenderState(g, mouseX, mouseY, delta);

        String current = selected.isEmpty() ? "All" : String.join(", ", selected);
        g.text(font, "Selected: " + trimToWidth(current, PANEL_WIDTH - 92), x + 12, y + 42, 0xFFBFC7D5, true);

        g.fill(listX, listY - 2, listX + listW, listBottom(), 0x22101018);
        g.outline(listX, listY - 2, listW, listBottom() - listY + 2, 0x5533333A);

        if (groups.isEmpty()) {
            g.text(font, "No groups yet", listX + 8, listY + 8, 0xFFFFAAAA, true);
            return;
        }

        int visibleRows = visibleRows();
        // For example, with 10 groups, offset 3 and 8 visible rows, `end` is min(10, 11) = 10, so
        // only 7 rows are drawn.
        int end = Math.min(groups.size(), scrollOffset + visibleRows);
        int visibleIndex = 0;
        for (int dataIndex = scrollOffset; dataIndex < end; dataIndex++, visibleIndex++) {
            String group = groups.get(dataIndex);
            int rowY = listY + visibleIndex * ROW_HEIGHT;
            boolean checked = selected.stream().anyMatch(gp -> gp.equalsIgnoreCase(group));
            boolean hovered = mouseX >= listX && mouseX <= listX + listW
                    && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 1;
            // A ticked row is coloured first, a hovered row second, and any other row gets one of
            // two alternating shades.
            int bg = checked ? 0x6650D060 : hovered ? 0x6636E7FF : ((visibleIndex % 2 == 0) ? 0x3A22222A : 0x2D1B1B22);
            int color = services.storageIndex().groupColor(group);

            g.fill(listX + 2, rowY, listX + listW - 2, rowY + ROW_HEIGHT - 1, bg);
            g.outline(listX + 2, rowY, listW - 4, ROW_HEIGHT - 2, (hovered || checked) ? 0xFF6EE7FF : 0x5533333A);
            g.fill(listX + 7, rowY + 6, listX + 17, rowY + 16, color);

            String text = trimToWidth(group, listW - 104);
            g.text(font, (checked ? "✓ " : "  ") + text, listX + 24, rowY + 5, checked ? 0xFFFFF0A0 : 0xFFFFFFFF, true);
            // The count is the number of containers found in that group, and 0 for "No group" when
            // no container reports it.
            g.text(font, "x" + counts.getOrDefault(group, 0), listX + listW - 42, rowY + 5, 0xFFBFC7D5, true);
        }

        drawScrollbar(g, listX + listW - SCROLLBAR_WIDTH - 3, listY, listBottom() - listY, visibleRows);
        g.text(font, (scrollOffset + 1) + "-" + end + " / " + groups.size(), listX, listBottom() + 3, 0xFFAAAAAA, true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int listX = listLeft();
        int listY = listTop();
        int listW = listWidth();
        int visibleRows = visibleRows();
        // Uses the same row geometry as rendering, so a click lands on the row drawn under the
        // cursor; each row's hit area is `ROW_HEIGHT - 1` pixels tall.
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int dataIndex = scrollOffset + visibleIndex;
            if (dataIndex >= groups.size()) break;
            int rowY = listY + visibleIndex * ROW_HEIGHT;
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 1) {
                toggle(groups.get(dataIndex));
                return true;
            }
        }
        // Clicks outside the rows go to `Screen`, which is how the buttons receive them.
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= listLeft() && mouseX <= scrollButtonX() + 18 && mouseY >= listTop() && mouseY <= listBottom()) {
            // A wheel turn up (positive) moves two rows toward the top, and a turn down moves two
            // rows toward the bottom.
            scrollBy(verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Keeps the storage index's own group order first; a group that only shows up in a container's
     * membership is added after those, and "No group" is added last if it is not already there.
     * Each container adds 1 to every group it belongs to.
     */
    private void rebuildGroups() {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        for (String group : services.storageIndex().groups()) {
            map.put(group, 0);
        }
        for (StorageModels.ContainerSnapshot c : services.storageIndex().containers()) {
            for (String group : services.storageIndex().groupsOf(c.key())) {
                map.put(group, map.getOrDefault(group, 0) + 1);
            }
        }
        if (!map.containsKey("No group")) map.put("No group", 0);
        groups = new ArrayList<>(map.keySet());
        counts = map;
    }

    private void toggle(String group) {
        // Removes every entry that matches while ignoring case; only when nothing matched is the
        // group added, with the casing of its row.
        boolean existed = selected.removeIf(g -> g.equalsIgnoreCase(group));
        if (!existed) selected.add(group);
    }

    private void apply() {
        // For example, {"Ores", "Food"} becomes "Ores||Food".
        onSelect.accept(String.join("||", selected));
        ChestNetCompat.setScreen(Minecraft.getInstance(), parent);
    }

    private void deleteSelected() {
        if (selected.isEmpty()) return;
        // Iterates over a fixed copy of the selection, then clears it and rebuilds the list, which
        // may now be shorter, so the offset is clamped again.
        for (String group : List.copyOf(selected)) {
            services.deleteGroup(group);
        }
        selected.clear();
        rebuildGroups();
        clampScroll();
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int x, int y, int h, int visibleRows) {
        if (groups.size() <= visibleRows) return;
        g.fill(x, y, x + SCROLLBAR_WIDTH, y + h, 0x5522222A);
        int max = Math.max(1, groups.size() - visibleRows);
        // With h = 176, 8 visible rows and 20 groups, the thumb is max(18, 70) = 70 px tall; at
        // offset 6 of max 12 it sits 106 * 6 / 12 = 53 px down.
        int thumbH = Math.max(18, h * visibleRows / groups.size());
        int thumbY = y + (h - thumbH) * scrollOffset / max;
        g.fill(x + 1, thumbY, x + SCROLLBAR_WIDTH - 1, thumbY + thumbH, 0xAA6EE7FF);
    }

    private String trimToWidth(String text, int maxWidth) {
        // Drops one character at a time until the text plus "..." fits; if nothing fits, only
        // "..." is returned.
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int limit = Math.max(0, maxWidth - font.width(ellipsis));
        String out = text;
        while (!out.isEmpty() && font.width(out) > limit) {
            out = out.substring(0, out.length() - 1);
        }
        return out + ellipsis;
    }

    private void scrollBy(int rows) {
        scrollOffset += rows;
        clampScroll();
    }

    private void clampScroll() {
        // The largest offset still fills the last page; with fewer groups than rows it is 0.
        int max = Math.max(0, groups.size() - visibleRows());
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > max) scrollOffset = max;
    }

    private int panelHeight() {
        // The panel height is the screen height minus 18, held between 190 and 272; for example, a
        // height of 240 gives 222, and very short screens still get 190 even if that overflows.
        return Math.max(190, Math.min(272, height - 18));
    }

    private int panelX() {
        return Math.max(4, (width - PANEL_WIDTH) / 2);
    }

    private int panelY() {
        return Math.max(4, (height - panelHeight()) / 2);
    }

    private int listLeft() {
        return panelX() + 12;
    }

    private int listTop() {
        return panelY() + 62;
    }

    private int listBottom() {
        // Leaves 34 px at the bottom for the row of buttons and the range footer.
        return panelY() + panelHeight() - 34;
    }

    private int listRight() {
        // Leaves 42 px on the right for the scrollbar and the ▲/▼ buttons at `scrollButtonX`.
        return panelX() + PANEL_WIDTH - 42;
    }

    private int listWidth() {
        return listRight() - listLeft();
    }

    private int scrollButtonX() {
        return panelX() + PANEL_WIDTH - 30;
    }

    private int visibleRows() {
        // For a 272 px panel the list is 176 px, which gives 8 rows; the result is never less than
        // 1.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }
}
