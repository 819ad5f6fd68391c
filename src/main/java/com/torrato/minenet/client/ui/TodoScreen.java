package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class TodoScreen extends Screen {
    /**
     * Row height in pixels; rows are filled ROW_H - 1 tall, leaving a 1px gap between them.
     * HEADER_H is the band above each list that holds the zone label.
     */
    private static final int ROW_H = 21;
    private static final int HEADER_H = 18;

    private final Screen parent;
    private final MineNetServices services;
    /**
     * Null means progress is counted through services.availableItemCount; otherwise only this
     * snapshot's items count.
     */
    private final StorageModels.ContainerSnapshot chestContext;

    private EditBox titleBox;
    private EditBox addSearchBox;
    private EditBox amountBox;
    private EditBox addedSearchBox;

    /**
     * Scroll offsets are indexes of the first visible row. visibleAdded is the added list filtered
     * by addedSearchBox, and clicks index into it rather than into added.
     */
    private int availableScroll = 0;
    private int addedScroll = 0;
    private List<StorageModels.TodoCandidate> available = List.of();
    private List<StorageModels.TodoItem> added = List.of();
    private List<StorageModels.TodoItem> visibleAdded = List.of();

    public TodoScreen(Screen parent, MineNetServices services) {
        // No chest context, so counts come from services.
        this(parent, services, null);
    }

    public TodoScreen(Screen parent, MineNetServices services, StorageModels.ContainerSnapshot chestContext) {
        super(Component.literal("ChestNet Projects"));
        this.parent = parent;
        this.services = services;
        this.chestContext = chestContext;
    }

    @Override
    protected void init() {
        StorageModels.TodoList todo = services.activeTodo();

        int x = panelX();
        int y = panelY();
        int w = panelW();

        int top = y + 24;
        int backW = 42;
        int saveW = 48;
        int nextW = 42;
        int newW = 38;
        int importW = 58;
        int gap = 4;
        // Sum of the five button widths plus five gaps: 42+48+42+38+58+20 = 248. With a 620-wide
        // panel the title box gets 620 - 20 - 248 = 352, and it never drops below 96.
        int buttonsW = backW + saveW + nextW + newW + importW + gap * 5;

        this.titleBox = new EditBox(this.font, x + 10, top, Math.max(96, w - 20 - buttonsW), 18, Component.literal("Project name"));
        this.titleBox.setValue(todo == null ? "New project" : todo.title());
        this.addRenderableWidget(this.titleBox);

        // Buttons are right-aligned in the order Save, Next, New, Import, Back, each advancing bx
        // by its width plus the gap.
        int bx = x + w - 10 - buttonsW;
        this.addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(bx, top, saveW, 18).build());
        bx += saveW + gap;

        this.addRenderableWidget(Button.builder(Component.literal("Next"), b -> {
            services.selectNextTodo();
            reload();
        }).bounds(bx, top, nextW, 18).build());
        bx += nextW + gap;

        this.addRenderableWidget(Button.builder(Component.literal("New"), b -> {
            // The new project takes whatever is currently typed in the title box as its name.
            services.createTodo(titleBox.getValue());
            reload();
        }).bounds(bx, top, newW, 18).build());
        bx += newW + gap;

        // This screen is passed as the import screen's parent, so leaving that screen returns
        // here.
        this.addRenderableWidget(Button.builder(Component.literal("Import"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), new BuildPlanImportScreen(this, services)))
                .bounds(bx, top, importW, 18).build());
        bx += importW + gap;

        this.addRenderableWidget(Button.builder(Component.literal("Back"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), parent))
                .bounds(bx, top, backW, 18).build());

        int zonesTop = zonesTop();
        int leftX = leftX();
        int rightX = rightX();
        int zoneW = zoneW();

        // The search and amount boxes sit 22px above zonesTop, between the progress bar and the
        // zones. The search box is zoneW - 62 wide, leaving a 4px gap before the 58-wide amount
        // box.
        this.addSearchBox = new EditBox(this.font, leftX, zonesTop - 22, zoneW - 62, 18, Component.literal("Search to add"));
        this.addSearchBox.setHint(Component.literal("diamond / iron / cobble"));
        this.addRenderableWidget(this.addSearchBox);

        this.amountBox = new EditBox(this.font, leftX + zoneW - 58, zonesTop - 22, 58, 18, Component.literal("Amount"));
        // Same default that parseAmount falls back to.
        this.amountBox.setValue("64");
        this.addRenderableWidget(this.amountBox);

        this.addedSearchBox = new EditBox(this.font, rightX, zonesTop - 22, zoneW, 18, Component.literal("Search added"));
        this.addedSearchBox.setHint(Component.literal("filter added"));
        this.addRenderableWidget(this.addedSearchBox);

        clampScrolls();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Lists are rebuilt every frame, so text typed into the search boxes takes effect on the
        // next frame without any change listener.
        StorageModels.TodoList todo = services.activeTodo();
        this.added = todo == null ? List.of() : todo.items();
        this.available = services.todoCandidates(addSearchBox == null ? "" : addSearchBox.getValue());
        this.visibleAdded = filterAdded(addedSearchBox == null ? "" : addedSearchBox.getValue(), this.added);
        clampScrolls();

        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();

        g.fill(x, y, x + w, y + h, 0xF0101018);
        g.outline(x, y, w, h, 0xFF6EE7FF);
        g.centeredText(this.font, "ChestNet Project Planner 1.0", x + w / 2, y + 7, 0xFFFFFFFF);

        // Widgets are drawn after the panel background so the boxes and buttons stay on top of it.
        super.extractRenderState(g, mouseX, mouseY, delta);

        drawProgress(g, x + 10, y + 48, w - 20, 14);

        drawAvailableZone(g, leftX(), zonesTop(), zoneW(), zoneBottom(), mouseX, mouseY);
        drawAddedZone(g, rightX(), zonesTop(), zoneW(), zoneBottom(), mouseX, mouseY);

        String hint = chestContext == null
                ? "Left: click to add. Right: click resource to highlight sources, Shift+click to remove."
                : "Progress uses this chest. Left: add resources. Right: highlight missing sources.";
        g.text(this.font, trim(hint, w - 22), x + 10, y + h - 14, 0xFF888888, true);
    }

    private void drawProgress(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Each item's "have" is capped at its need, so a surplus of one item cannot cover another.
        // Example: 64 needed with 100 on hand, plus 32 needed with 0 on hand, gives 64/96, shown
        // as 67%. Negative requirements count as 0, and an empty list shows 0%.
        int totalNeed = 0;
        int totalHave = 0;
        for (StorageModels.TodoItem item : this.added) {
            int need = Math.max(0, item.required());
            totalNeed += need;
            totalHave += Math.min(need, availableCount(item.id()));
        }
        int percent = totalNeed <= 0 ? 0 : Math.min(100, Math.round(totalHave * 100.0F / totalNeed));
        g.fill(x, y, x + w, y + h, 0xFF202028);
        g.fill(x, y, x + (w * percent / 100), y + h, percent >= 100 ? 0xFF40D060 : 0xFFE0C040);
        g.outline(x, y, w, h, 0xFF555566);
        g.centeredText(this.font, percent + "%   " + totalHave + " / " + totalNeed, x + w / 2, y + 3, 0xFFFFFFFF);
    }

    private void drawAvailableZone(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int mouseX, int mouseY) {
        g.fill(x, y, x + w, bottom, 0xA0101018);
        g.outline(x, y, w, bottom - y, 0xFF44445A);
        g.text(this.font, "Can add", x + 6, y + 5, 0xFF9FDFFF, true);

        int listTop = y + HEADER_H;
        int rows = rowsFor(y, bottom);
        int end = Math.min(available.size(), availableScroll + rows);
        if (available.isEmpty()) {
            g.text(this.font, trim("Search item above. Suggestions will appear here.", w - 16), x + 8, listTop + 8, 0xFFAAAAAA, true);
            return;
        }

        int vis = 0;
        // idx walks the whole list from the scroll offset; vis counts drawn rows and sets rowY and
        // the alternating stripe colour.
        for (int idx = availableScroll; idx < end; idx++, vis++) {
            StorageModels.TodoCandidate c = available.get(idx);
            int rowY = listTop + vis * ROW_H;
            boolean hover = inside(mouseX, mouseY, x + 3, rowY, w - 6, ROW_H - 1);
            g.fill(x + 3, rowY, x + w - 3, rowY + ROW_H - 1, hover ? 0x6636E7FF : (vis % 2 == 0 ? 0x3A22222A : 0x2D1B1B22));
            if (!c.stack().isEmpty()) {
                g.item(c.stack(), x + 6, rowY + 2);
                g.itemDecorations(this.font, c.stack(), x + 6, rowY + 2);
            }
            g.text(this.font, trim(c.name(), w - 80), x + 28, rowY + 4, 0xFFFFFFFF, true);
            g.text(this.font, "x" + c.available(), x + w - 48, rowY + 4, 0xFFFFF0A0, true);
        }
        drawScrollbar(g, x + w - 5, listTop, bottom - listTop, availableScroll, available.size(), rows);
    }

    private void drawAddedZone(GuiGraphicsExtractor g, int x, int y, int w, int bottom, int mouseX, int mouseY) {
        g.fill(x, y, x + w, bottom, 0xA0101018);
        g.outline(x, y, w, bottom - y, 0xFF44445A);
        g.text(this.font, "Added to project", x + 6, y + 5, 0xFF9FDFFF, true);

        int listTop = y + HEADER_H;
        int rows = rowsFor(y, bottom);
        int end = Math.min(visibleAdded.size(), addedScroll + rows);
        if (visibleAdded.isEmpty()) {
            g.text(this.font, trim("Added resources will appear here.", w - 16), x + 8, listTop + 8, 0xFFAAAAAA, true);
            return;
        }

        int vis = 0;
        for (int idx = addedScroll; idx < end; idx++, vis++) {
            StorageModels.TodoItem item = visibleAdded.get(idx);
            int rowY = listTop + vis * ROW_H;
            int have = availableCount(item.id());
            // need is floored at 1 to avoid dividing by zero, so an item requiring 0 shows as
            // "have/1". Example: have 20, need 64 gives round(31.25) = 31%.
            int need = Math.max(1, item.required());
            int percent = Math.min(100, Math.round(Math.min(have, need) * 100.0F / need));
            boolean hover = inside(mouseX, mouseY, x + 3, rowY, w - 6, ROW_H - 1);
            g.fill(x + 3, rowY, x + w - 3, rowY + ROW_H - 1, hover ? 0x6636E7FF : (vis % 2 == 0 ? 0x3A22222A : 0x2D1B1B22));
            ItemStack stack = services.displayStackForItem(item.id());
            if (!stack.isEmpty()) {
                g.item(stack, x + 6, rowY + 2);
                g.itemDecorations(this.font, stack, x + 6, rowY + 2);
            }
            g.text(this.font, trim(item.name(), w - 118), x + 28, rowY + 4, 0xFFFFFFFF, true);
            g.text(this.font, have + "/" + need, x + w - 82, rowY + 4, have >= need ? 0xFF80FF80 : 0xFFFFF0A0, true);
            int barX = x + w - 38;
            g.fill(barX, rowY + 6, barX + 30, rowY + 13, 0xFF202028);
            g.fill(barX, rowY + 6, barX + (30 * percent / 100), rowY + 13, percent >= 100 ? 0xFF40D060 : 0xFFE0C040);
            g.outline(barX, rowY + 6, 30, 7, 0xFF555566);
        }
        drawScrollbar(g, x + w - 5, listTop, bottom - listTop, addedScroll, visibleAdded.size(), rows);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mx = click.x();
        double my = click.y();
        // Clicks map to rows by offset from below the header. Example: bodyY 200 and my 245 give
        // row (45 / 21) = 2, so index scroll + 2. The idx < scroll + rows test ignores the partial
        // space under the last full row.
        int bodyY = zonesTop() + HEADER_H;
        int rows = rowsFor(zonesTop(), zoneBottom());

        if (inside(mx, my, leftX(), bodyY, zoneW(), zoneBottom() - bodyY)) {
            int idx = availableScroll + (int) ((my - bodyY) / ROW_H);
            if (idx >= 0 && idx < available.size() && idx < availableScroll + rows) {
                StorageModels.TodoCandidate c = available.get(idx);
                // Adds the clicked candidate using the amount from parseAmount.
                services.addTodoItemExactToActive(c.id(), c.name(), parseAmount());
                reloadKeepSearch();
                return true;
            }
        }

        if (inside(mx, my, rightX(), bodyY, zoneW(), zoneBottom() - bodyY)) {
            int idx = addedScroll + (int) ((my - bodyY) / ROW_H);
            if (idx >= 0 && idx < visibleAdded.size() && idx < addedScroll + rows) {
                StorageModels.TodoItem item = visibleAdded.get(idx);
                // Shift is read straight from the window's key state at click time. With Shift the
                // item is removed; without it a source highlight is requested.
                if (hasShift()) {
                    services.removeTodoItemFromActive(item.id());
                    reloadKeepSearch();
                } else if (this.minecraft != null && this.minecraft.player != null) {
                    // The highlight result is a chat Component shown to the player as a system
                    // message.
                    this.minecraft.player.sendSystemMessage(services.highlightTodoItemSources(item.id()));
                }
                return true;
            }
        }

        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Two rows per wheel notch, inverted: a positive vertical amount (wheel up) lowers the
        // offset. The hit test includes the header band, unlike the click test.
        int delta = verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0;
        if (inside(mouseX, mouseY, leftX(), zonesTop(), zoneW(), zoneBottom() - zonesTop())) {
            availableScroll += delta;
            clampScrolls();
            return true;
        }
        if (inside(mouseX, mouseY, rightX(), zonesTop(), zoneW(), zoneBottom() - zonesTop())) {
            addedScroll += delta;
            clampScrolls();
            return true;
        }
        // Scrolls outside both zones are reported as unhandled and are not passed to the
        // superclass.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * A blank or null query returns the source list itself. Otherwise an item is kept if its name
     * or id contains the query, ignoring case.
     */
    private List<StorageModels.TodoItem> filterAdded(String q, List<StorageModels.TodoItem> source) {
        String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        if (query.isBlank()) {
            return source;
        }
        List<StorageModels.TodoItem> out = new ArrayList<>();
        for (StorageModels.TodoItem item : source) {
            if (item.name().toLowerCase(Locale.ROOT).contains(query) || item.id().toLowerCase(Locale.ROOT).contains(query)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * With a snapshot, every entry whose id matches adds to the total, so repeated ids add up. An
     * id not found gives 0.
     */
    private int availableCount(String itemId) {
        if (chestContext == null) {
            return services.availableItemCount(itemId);
        }
        int count = 0;
        for (StorageModels.ItemEntry e : chestContext.items()) {
            if (itemId.equals(e.id())) count += e.count();
        }
        return count;
    }

    /**
     * Renames first, binds the opened chest only when this screen has a chest context, then
     * rebuilds so the title and lists reflect the new state.
     */
    private void save() {
        services.renameActiveTodo(titleBox == null ? "" : titleBox.getValue());
        if (chestContext != null && this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.sendSystemMessage(services.bindOpenedContainerToActiveTodo());
        }
        reload();
    }

    /**
     * Non-numeric text falls back to 64, and zero or negative values become 1. For example, "abc"
     * gives 64 and "-5" gives 1.
     */
    private int parseAmount() {
        try {
            return Math.max(1, Integer.parseInt(amountBox == null ? "64" : amountBox.getValue().trim()));
        } catch (Exception ignored) {
            return 64;
        }
    }

    private boolean hasShift() {
        return GLFW.glfwGetKey(ChestNetCompat.windowHandle(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(ChestNetCompat.windowHandle(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    private void reload() {
        ChestNetCompat.setScreen(Minecraft.getInstance(), new TodoScreen(parent, services, chestContext));
    }

    /**
     * The next screen's boxes are created by its init, so the search, amount and filter text is
     * copied only after setScreen has shown it.
     */
    private void reloadKeepSearch() {
        TodoScreen next = new TodoScreen(parent, services, chestContext);
        ChestNetCompat.setScreen(Minecraft.getInstance(), next);
        next.addSearchBox.setValue(addSearchBox.getValue());
        next.amountBox.setValue(amountBox.getValue());
        next.addedSearchBox.setValue(addedSearchBox.getValue());
    }

    /**
     * The largest offset is size - rows, never below 0. Example: 30 candidates with 8 rows allow
     * offsets 0 to 22. visibleAdded is recomputed here because its size bounds addedScroll.
     */
    private void clampScrolls() {
        int rows = rowsFor(zonesTop(), zoneBottom());
        availableScroll = Math.max(0, Math.min(Math.max(0, available.size() - rows), availableScroll));
        visibleAdded = filterAdded(addedSearchBox == null ? "" : addedSearchBox.getValue(), this.added);
        addedScroll = Math.max(0, Math.min(Math.max(0, visibleAdded.size() - rows), addedScroll));
    }

    /**
     * The thumb height is proportional to rows / total, with a minimum of 14. Example: h 168, rows
     * 8, total 30 gives thumbH 44; at scroll 11, thumbY = y + 124 * 11 / 22 = y + 62.
     */
    private void drawScrollbar(GuiGraphicsExtractor g, int x, int y, int h, int scroll, int total, int rows) {
        if (total <= rows) return;
        g.fill(x, y, x + 4, y + h, 0x55333333);
        int thumbH = Math.max(14, h * rows / Math.max(1, total));
        int thumbY = y + (h - thumbH) * scroll / Math.max(1, total - rows);
        g.fill(x, thumbY, x + 4, thumbY + thumbH, 0xFF6EE7FF);
    }

    /**
     * Edges are inclusive on all four sides.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private int panelW() {
        // Screens at least 760 wide get a 620-wide panel. Narrower screens use width - 16, but
        // never less than 330. For example, width 500 gives 484.
        return Math.max(330, Math.min(this.width - 16, this.width >= 760 ? 620 : this.width - 16));
    }

    private int panelH() {
        // Same rule vertically: 380 tall from a screen height of 520, otherwise height - 16 with a
        // minimum of 250.
        return Math.max(250, Math.min(this.height - 16, this.height >= 520 ? 380 : this.height - 16));
    }

    private int panelX() {
        return Math.max(4, (this.width - panelW()) / 2);
    }

    private int panelY() {
        return Math.max(4, (this.height - panelH()) / 2);
    }

    private int zonesTop() {
        // The 84px above the zones holds the title, button row, progress bar and search row.
        return panelY() + 84;
    }

    private int zoneBottom() {
        // The bottom 24px of the panel is left for the hint line.
        return panelY() + panelH() - 24;
    }

    private int gap() {
        return 10;
    }

    private int zoneW() {
        // Two zones share the panel width minus 10px margins and the gap: (620 - 20 - 10) / 2 =
        // 295.
        return (panelW() - 20 - gap()) / 2;
    }

    private int leftX() {
        return panelX() + 10;
    }

    private int rightX() {
        return leftX() + zoneW() + gap();
    }

    /**
     * Number of full rows under the header, at least 1. With a 380-tall panel, the zones span
     * 272px: (272 - 18) / 21 = 12 rows.
     */
    private int rowsFor(int y, int bottom) {
        return Math.max(1, (bottom - y - HEADER_H) / ROW_H);
    }

    /**
     * Removes one character at a time until the text plus "..." fits. If nothing fits, only "..."
     * is returned.
     */
    private String trim(String text, int maxWidth) {
        if (text == null) return "";
        if (this.font.width(text) <= maxWidth) return text;
        String out = text;
        while (!out.isEmpty() && this.font.width(out + "...") > maxWidth) out = out.substring(0, out.length() - 1);
        return out + "...";
    }
}
