/*
 * Shows indexed storage contents as a searchable, sortable, scrollable list inside a centred
 * panel, with buttons that open related screens. Every widget callback that changes what is listed
 * ends in refreshList, which asks services for summaries filtered by search text, favourites and
 * group, sorts them by sortMode and resets and clamps scrollOffset. extractRenderState draws the
 * panel, a status line, group colour swatches and the window of rows starting at scrollOffset.
 * mouseClicked tests clicks against the same row geometry to open a details screen. Layout is
 * derived from width and height through small helper methods, so drawing and hit-testing use
 * matching coordinates.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.ItemValueRank;
import com.torrato.minenet.client.core.MineNetI18n;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageIndex;
import com.torrato.minenet.client.core.StorageModels;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class PhoneScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 382;
    private static final int MAX_PANEL_HEIGHT = 300;
    private static final int MIN_PANEL_WIDTH = 276;
    private static final int MIN_PANEL_HEIGHT = 214;
    private static final int ROW_HEIGHT = 22;
    private static final int SCROLLBAR_WIDTH = 8;

    private final MineNetServices services;
    /**
     * Strength is set to PRIMARY in the constructor, so the A-Z sort ignores case and accent
     * differences in the default locale.
     */
    private final Collator nameCollator = Collator.getInstance(Locale.getDefault());
    private EditBox searchBox;
    /**
     * Current filtered and sorted rows, replaced as a whole by refreshList; it stays empty until
     * init first fills it.
     */
    private List<StorageModels.ItemSummary> summaries = List.of();
    /**
     * Index of the first visible row, kept between 0 and summaries.size() - visibleRows() by
     * clampScroll.
     */
    private int scrollOffset = 0;
    private SortMode sortMode = SortMode.VALUE;
    /**
     * Either "All" or a filter string that StorageIndex.parseGroupFilter splits into group names;
     * setGroupFilter stores any all-groups value as "All".
     */
    private String groupFilter = "All";
    /**
     * Kept so its label can be rewritten after the group filter changes; it is null before init
     * runs.
     */
    private Button groupButton;

    public PhoneScreen(MineNetServices services) {
        super(Component.literal("ChestNet Phone"));
        this.services = services;
        this.nameCollator.setStrength(Collator.PRIMARY);
    }

    @Override
    protected void init() {
        // Widget bounds are fixed here from the current panel geometry, while extractRenderState
        // recomputes that geometry on each call.
        int x = panelX();
        int y = panelY();
        int panelW = panelWidth();
        int panelH = panelHeight();
        searchBox = new EditBox(font, x + 12, y + 34, panelW - 24, 18, Component.literal("Search"));
        searchBox.setHint(Component.literal(MineNetI18n.t(services.config(), "phone.search")));
        // Each edit of the search text re-queries and jumps back to the first row.
        searchBox.setResponder(value -> refreshList(true));
        addRenderableWidget(searchBox);

        int by = y + 58;
        addRenderableWidget(Button.builder(Component.literal("A-Z"), b -> setSortMode(SortMode.NAME)).bounds(x + 12, by, 56, 18).build());
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.count")), b -> setSortMode(SortMode.COUNT)).bounds(x + 74, by, 66, 18).build());
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.value")), b -> setSortMode(SortMode.VALUE)).bounds(x + 146, by, 66, 18).build());
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.fav")), b -> setSortMode(SortMode.FAVORITES)).bounds(x + 218, by, 70, 18).build());
        // The chooser receives this screen as parent and setGroupFilter as callback, so a
        // selection comes back through setGroupFilter, which relabels this button and refreshes
        // the list.
        groupButton = Button.builder(Component.literal(groupButtonText()), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new GroupFilterScreen(this, services, groupFilter, this::setGroupFilter)))
                .bounds(x + panelW - 100, by, 88, 18)
                .build();
        addRenderableWidget(groupButton);
        // Arrow buttons move one row per press; the wheel moves two, and clampScroll bounds both.
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> scrollBy(-1)).bounds(scrollButtonX(), listTop(), 18, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> scrollBy(1)).bounds(scrollButtonX(), listBottom() - 20, 18, 20).build());

        // Footer buttons sit 24 px above the panel bottom, inside the 34 px that listBottom leaves
        // free.
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.clear")), b -> services.highlighter().clear()).bounds(x + 12, y + panelH - 24, 48, 18).build());
        addRenderableWidget(Button.builder(Component.literal("To-do"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new TodoScreen(this, services))).bounds(x + 66, y + panelH - 24, 54, 18).build());
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.showGroup")), b -> highlightCurrentGroup()).bounds(x + 126, y + panelH - 24, 78, 18).build());
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "settings.config")), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new MineNetConfigScreen(this, services))).bounds(x + 210, y + panelH - 24, 58, 18).build());
        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.close")), b -> onClose()).bounds(x + panelW - 74, y + panelH - 24, 62, 18).build());
        // Fills the list on first open; searchBox already exists here, so its current value is
        // used as the query.
        refreshList(true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = panelX();
        int y = panelY();
        int panelW = panelWidth();
        int panelH = panelHeight();
        int listX = listLeft();
        int listY = listTop();
        int listW = listWidth();
        // Picks between a light grey palette and a dark cyan palette for every element drawn
        // below.
        boolean vanillaStyle = services.config().vanillaMenuStyle();
        if (vanillaStyle) {
            g.fill(x, y, x + panelW, y + panelH, 0xF0C6C6C6);
            g.outline(x, y, panelW, panelH, 0xFF2F2F2F);
            g.outline(x + 1, y + 1, panelW - 2, panelH - 2, 0xFFFFFFFF);
            g.fill(x + 4, y + 4, x + panelW - 4, y + 28, 0xFFD8D8D8);
            g.centeredText(font, MineNetI18n.t(services.config(), "phone.title"), width / 2, y + 8, 0xFF3F3F3F);
            g.centeredText(font, MineNetI18n.t(services.config(), "phone.subtitle"), width / 2, y + 19, 0xFF555555);
        } else {
            g.fill(x, y, x + panelW, y + panelH, 0xF0101018);
            g.outline(x, y, panelW, panelH, 0xFF6EE7FF);
            g.centeredText(font, MineNetI18n.t(services.config(), "phone.title"), width / 2, y + 8, 0xFFFFFFFF);
            g.centeredText(font, MineNetI18n.t(services.config(), "phone.subtitle"), width / 2, y + 19, 0xFF9FDFFF);
        }

        // Widgets are drawn after the panel background so the buttons and search box appear on top
        // of it.
        super.extractRenderState(g, mouseX, mouseY, delta);

        // The items figure counts the filtered summaries, not every indexed item.
        String meta = MineNetI18n.t(services.config(), "phone.mode") + ": " + services.config().immersionMode().label
                + "   " + MineNetI18n.t(services.config(), "phone.items") + ": " + summaries.size()
                + "   " + MineNetI18n.t(services.config(), "phone.containers") + ": " + services.storageIndex().containerCount()
                + "   " + MineNetI18n.t(services.config(), "phone.shulkers") + ": " + services.playerShulkerCount()
                + "   " + MineNetI18n.t(services.config(), "phone.favorites") + ": " + services.storageIndex().favoriteCount()
                + "   " + MineNetI18n.t(services.config(), "phone.group") + ": " + displayGroup(groupFilter)
                + "   " + MineNetI18n.t(services.config(), "phone.sort") + ": " + sortMode.label;
        g.text(font, trimToWidth(meta, panelW - 42), x + 12, y + 80, vanillaStyle ? 0xFF404040 : 0xFFBFC7D5, !vanillaStyle);
        if (!StorageIndex.isAllGroup(groupFilter)) {
            // Colour swatches of the selected groups, drawn right to left
            int cx = x + panelW - 26;
            // Swatches step 12 px left from panelW - 26; they are drawn at -26, -38, -50, -62 and
            // -74, then cx reaches -86 and the loop stops, so at most five appear.
            for (String group : StorageIndex.parseGroupFilter(groupFilter)) {
                int groupColor = services.storageIndex().groupColor(group);
                g.fill(cx, y + 80, cx + 10, y + 90, groupColor);
                cx -= 12;
                if (cx < x + panelW - 74) {
                    break;
                }
            }
        }

        g.fill(listX, listY - 2, listX + listW, listBottom(), vanillaStyle ? 0xFFE0E0E0 : 0x22101018);
        g.outline(listX, listY - 2, listW, listBottom() - listY + 2, vanillaStyle ? 0xFF707070 : 0x5533333A);
        // An index with no containers shows setup help rather than the no-results message; this
        // check must come first to make that choice.
        if (services.storageIndex().containers().isEmpty()) {
            drawEmptyHelp(g, listX, listY);
            return;
        }
        if (summaries.isEmpty()) {
            g.text(font, MineNetI18n.t(services.config(), "phone.noResults"), listX + 8, listY + 8, 0xFFFFAAAA, true);
            return;
        }
        int visibleRows = visibleRows();
        // end is exclusive: with 30 summaries, scrollOffset 25 and 7 visible rows, end is 30 and
        // five rows are drawn.
        int end = Math.min(summaries.size(), scrollOffset + visibleRows);
        for (int visibleIndex = 0, dataIndex = scrollOffset; dataIndex < end; dataIndex++, visibleIndex++) {
            StorageModels.ItemSummary summary = summaries.get(dataIndex);
            int rowY = listY + visibleIndex * ROW_HEIGHT;
            // The bottom edge is rowY + ROW_HEIGHT - 1, so a pixel on the boundary between two
            // rows matches only one of them.
            boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 1;
            int bg = vanillaStyle
                    ? (hovered ? 0xFFFFFFFF : (visibleIndex % 2 == 0 ? 0xFFD7D7D7 : 0xFFE6E6E6))
                    : (hovered ? 0x6636E7FF : (visibleIndex % 2 == 0 ? 0x3A22222A : 0x2D1B1B22));
            g.fill(listX + 2, rowY, listX + listW - 2, rowY + ROW_HEIGHT - 1, bg);
            g.outline(listX + 2, rowY, listW - 4, ROW_HEIGHT - 2, vanillaStyle ? (hovered ? 0xFF404040 : 0xFF909090) : (hovered ? 0xFF6EE7FF : 0x5533333A));
            // An empty stack gets a 16 px grey placeholder box where the item icon would go.
            if (!summary.stack().isEmpty()) {
                g.item(summary.stack(), listX + 5, rowY + 2);
                g.itemDecorations(font, summary.stack(), listX + 5, rowY + 2);
            } else {
                g.fill(listX + 5, rowY + 2, listX + 21, rowY + 18, 0x55222222);
                g.outline(listX + 5, rowY + 2, 16, 16, 0xFF555555);
            }
            // The name keeps at least 80 px and leaves 122 px on the right for the count and rank
            // columns.
            int textMax = Math.max(80, listW - 122);
            boolean fav = services.storageIndex().isFavorite(summary.id());
            String name = trimToWidth((fav ? "★ " : "") + summary.name(), textMax);
            g.text(font, name, listX + 28, rowY + 3, vanillaStyle ? (fav ? 0xFF7A5C00 : 0xFF202020) : (fav ? 0xFFFFF0A0 : 0xFFFFFFFF), !vanillaStyle);
            g.text(font, "x" + summary.totalCount(), listX + listW - 80, rowY + 4, vanillaStyle ? 0xFF404040 : 0xFFFFF0A0, !vanillaStyle);
            // The rank column appears only in VALUE sort and only when the list is at least 300 px
            // wide.
            if (sortMode == SortMode.VALUE && listW >= 300) {
                g.text(font, "★" + ItemValueRank.of(summary.id()), listX + listW - 42, rowY + 4, vanillaStyle ? 0xFF606060 : 0xFFB6F7FF, !vanillaStyle);
            }
        }
        drawScrollbar(g, listX + listW - SCROLLBAR_WIDTH - 3, listY, listBottom() - listY, visibleRows);
        g.text(font, pageText(end), listX, listBottom() + 3, 0xFFAAAAAA, true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int listX = listLeft();
        int listY = listTop();
        int listW = listWidth();
        int visibleRows = visibleRows();
        // Uses the same row layout as extractRenderState; only rows that hold data are tested, and
        // a hit is consumed before the widgets see the click.
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int dataIndex = scrollOffset + visibleIndex;
            if (dataIndex >= summaries.size()) {
                break;
            }
            int rowY = listY + visibleIndex * ROW_HEIGHT;
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 1) {
                // The details screen gets this screen as its parent and the summary under the
                // cursor.
                ChestNetCompat.setScreen(Minecraft.getInstance(), new ItemDetailsScreen(this, services, summaries.get(dataIndex)));
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The horizontal range reaches scrollButtonX() + 18, so the wheel also scrolls over the
        // arrow buttons; each notch moves two rows.
        if (mouseX >= listLeft() && mouseX <= scrollButtonX() + 18 && mouseY >= listTop() && mouseY <= listBottom()) {
            scrollBy(verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the phone is open.
        return false;
    }

    /**
     * Four translated help lines drawn at fixed vertical offsets of 8, 26, 40 and 54 px.
     */
    private void drawEmptyHelp(GuiGraphicsExtractor g, int listX, int listY) {
        g.text(font, MineNetI18n.t(services.config(), "phone.empty"), listX + 8, listY + 8, 0xFFE8E8E8, true);
        g.text(font, MineNetI18n.t(services.config(), "phone.empty1"), listX + 8, listY + 26, 0xFFBFC7D5, true);
        g.text(font, MineNetI18n.t(services.config(), "phone.empty2"), listX + 8, listY + 40, 0xFFBFC7D5, true);
        g.text(font, MineNetI18n.t(services.config(), "phone.empty3"), listX + 8, listY + 54, 0xFFBFC7D5, true);
    }

    /**
     * The thumb height is proportional to the visible share, with an 18 px minimum; with h 172, 7
     * visible rows and 28 summaries, thumbH is 43 and max is 21, so offset 21 puts the thumb at y
     * + 129, ending at y + 172.
     */
    private void drawScrollbar(GuiGraphicsExtractor g, int x, int y, int h, int visibleRows) {
        if (summaries.size() <= visibleRows) {
            return;
        }
        g.fill(x, y, x + SCROLLBAR_WIDTH, y + h, 0x5522222A);
        int max = Math.max(1, summaries.size() - visibleRows);
        int thumbH = Math.max(18, h * visibleRows / summaries.size());
        int thumbY = y + (h - thumbH) * scrollOffset / max;
        g.fill(x + 1, thumbY, x + SCROLLBAR_WIDTH - 1, thumbY + thumbH, 0xAA6EE7FF);
    }

    /**
     * An empty parsed set falls back to the all-groups label; the "No group" entry is replaced by
     * its translation, and other names are joined with " + ".
     */
    private String displayGroup(String group) {
        if (StorageIndex.isAllGroup(group)) {
            return MineNetI18n.t(services.config(), "group.all");
        }
        Set<String> groups = StorageIndex.parseGroupFilter(group);
        if (groups.isEmpty()) {
            return MineNetI18n.t(services.config(), "group.all");
        }
        List<String> out = new ArrayList<>();
        for (String g : groups) {
            if ("No group".equalsIgnoreCase(g)) {
                out.add(MineNetI18n.t(services.config(), "group.none"));
            } else {
                out.add(g);
            }
        }
        return String.join(" + ", out);
    }

    /**
     * Shows a 1-based first row and an inclusive last row, so offset 0, end 7 and 28 summaries
     * give "1-7 / 28".
     */
    private String pageText(int end) {
        if (summaries.isEmpty()) {
            return "0 / 0";
        }
        return (scrollOffset + 1) + "-" + end + " / " + summaries.size();
    }

    /**
     * Removes one character at a time from the end until the text fits maxWidth minus the ellipsis
     * width, measuring on every step; if maxWidth is narrower than the ellipsis, the limit is 0
     * and the result is just "...".
     */
    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int limit = Math.max(0, maxWidth - font.width(ellipsis));
        String out = text;
        while (!out.isEmpty() && font.width(out) > limit) {
            out = out.substring(0, out.length() - 1);
        }
        return out + ellipsis;
    }

    /**
     * The group name is capped at 42 px so the label fits the 88 px button.
     */
    private String groupButtonText() {
        return MineNetI18n.t(services.config(), "phone.group") + ": " + trimToWidth(displayGroup(groupFilter), 42);
    }

    private void cycleGroupFilter() {
        List<String> groups = new ArrayList<>();
        groups.add("All");
        groups.addAll(services.storageIndex().groups());
        int index = groups.indexOf(groupFilter);
        groupFilter = groups.get((index + 1) % groups.size());
        if (groupButton != null) {
            groupButton.setMessage(Component.literal(groupButtonText()));
        }
        refreshList(true);
    }

    /**
     * Public callback from the group chooser; the null check covers a call made before init has
     * created the button.
     */
    public void setGroupFilter(String group) {
        groupFilter = StorageIndex.isAllGroup(group) ? "All" : group;
        if (groupButton != null) {
            groupButton.setMessage(Component.literal(groupButtonText()));
        }
        refreshList(true);
    }

    /**
     * Does nothing while all groups are selected, because there is no single filter to highlight.
     */
    private void highlightCurrentGroup() {
        if (!StorageIndex.isAllGroup(groupFilter)) {
            services.highlightGroup(groupFilter);
        }
    }

    /**
     * Re-queries rather than only re-sorting, because switching to or from FAVORITES changes the
     * favourites-only flag sent to the search.
     */
    private void setSortMode(SortMode mode) {
        sortMode = mode;
        refreshList(true);
    }

    /**
     * Before init, searchBox is null and the query is empty; the result is copied into a new
     * ArrayList because sort works in place; a null group means no group restriction. clampScroll
     * runs even when the scroll position is not reset.
     */
    private void refreshList(boolean resetScroll) {
        String query = searchBox == null ? "" : searchBox.getValue();
        List<StorageModels.ItemSummary> list = new ArrayList<>(services.terminalSearchSummaries(query, sortMode == SortMode.FAVORITES, StorageIndex.isAllGroup(groupFilter) ? null : groupFilter));
        sort(list);
        summaries = list;
        if (resetScroll) {
            scrollOffset = 0;
        }
        clampScroll();
    }

    /**
     * NAME uses the collator. COUNT sorts by descending count, then by case-insensitive name.
     * FAVORITES and VALUE share one order: descending value rank, then descending count, then
     * name. For example, rank 5 comes before rank 3, and at equal rank 64 comes before 12.
     */
    private void sort(List<StorageModels.ItemSummary> list) {
        if (sortMode == SortMode.NAME) {
            list.sort((a, b) -> nameCollator.compare(a.name(), b.name()));
        } else if (sortMode == SortMode.COUNT) {
            list.sort(Comparator.comparingInt(StorageModels.ItemSummary::totalCount).reversed()
                    .thenComparing(StorageModels.ItemSummary::name, String.CASE_INSENSITIVE_ORDER));
        } else if (sortMode == SortMode.FAVORITES) {
            list.sort(Comparator.comparingInt((StorageModels.ItemSummary s) -> ItemValueRank.of(s.id())).reversed()
                    .thenComparing(Comparator.comparingInt(StorageModels.ItemSummary::totalCount).reversed())
                    .thenComparing(StorageModels.ItemSummary::name, String.CASE_INSENSITIVE_ORDER));
        } else {
            list.sort(Comparator.comparingInt((StorageModels.ItemSummary s) -> ItemValueRank.of(s.id())).reversed()
                    .thenComparing(Comparator.comparingInt(StorageModels.ItemSummary::totalCount).reversed())
                    .thenComparing(StorageModels.ItemSummary::name, String.CASE_INSENSITIVE_ORDER));
        }
    }

    private void scrollBy(int rows) {
        scrollOffset += rows;
        clampScroll();
    }

    /**
     * With 28 rows and 7 visible, max is 21; when fewer rows than visible exist, max is 0 and the
     * list is pinned to the top.
     */
    private void clampScroll() {
        int max = Math.max(0, summaries.size() - visibleRows());
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > max) {
            scrollOffset = max;
        }
    }

    /**
     * Width 800 gives safe 776 and target 382, so the result is 382; width 400 (below 520) gives
     * 376, the full safe width; width 200 gives 220, wider than the screen, and panelX then falls
     * back to 4.
     */
    private int panelWidth() {
        int safe = Math.max(220, width - 24);
        int target = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, safe));
        if (width < 520) {
            target = safe;
        }
        return Math.max(220, Math.min(target, safe));
    }

    /**
     * Clamps height - 18 into 214..300; for example, height 260 gives 242.
     */
    private int panelHeight() {
        return Math.max(MIN_PANEL_HEIGHT, Math.min(MAX_PANEL_HEIGHT, height - 18));
    }

    private int panelX() {
        return Math.max(4, (width - panelWidth()) / 2);
    }

    private int panelY() {
        return Math.max(4, (height - panelHeight()) / 2);
    }

    private int listLeft() {
        return panelX() + 12;
    }

    /**
     * The list starts 94 px below the panel top, below the status line drawn at y + 80.
     */
    private int listTop() {
        return panelY() + 94;
    }

    private int listBottom() {
        return panelY() + panelHeight() - 34;
    }

    /**
     * Leaves a 42 px right margin, where the scroll arrows sit at panelW - 30.
     */
    private int listRight() {
        return panelX() + panelWidth() - 42;
    }

    private int listWidth() {
        return listRight() - listLeft();
    }

    private int scrollButtonX() {
        return panelX() + panelWidth() - 30;
    }

    /**
     * At least one row; the minimum panel height of 214 gives (214 - 128) / 22 = 3 rows.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    /**
     * Labels are shown untranslated in the status line.
     */
    private enum SortMode {
        NAME("A-Z"),
        COUNT("Count"),
        VALUE("Value"),
        FAVORITES("Favorites");

        final String label;

        SortMode(String label) {
            this.label = label;
        }
    }
}
