/*
 * Shows the details of one stored item: its icon, its name with a favourite star, its total count,
 * and a scrollable list of every place it is stored. `init` loads those locations from the
 * services each time it runs, so a resize also refreshes them. Clicking a row highlights that
 * single location, and the bottom buttons highlight all locations, clear highlights, or go back;
 * the top button toggles the favourite flag. All labels come from `MineNetI18n` using the
 * services' config. Panel size and list geometry are worked out from the screen size on every
 * call, and rendering and click handling share those helpers so that rows line up.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetI18n;
import com.torrato.minenet.client.core.MineNetServices;
import com.torrato.minenet.client.core.StorageModels;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ItemDetailsScreen extends Screen {
    private static final int MAX_PANEL_WIDTH = 382;
    private static final int MAX_PANEL_HEIGHT = 270;
    private static final int MIN_PANEL_WIDTH = 276;
    private static final int MIN_PANEL_HEIGHT = 210;
    private static final int ROW_HEIGHT = 22;
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    private final MineNetServices services;
    private final StorageModels.ItemSummary item;
    /**
     * Replaced on every `init`; the rendering, clicks, scrollbar and the highlight-all button all
     * read this list.
     */
    private List<StorageModels.ItemLocation> locations = List.of();
    private int scrollOffset = 0;
    /**
     * Kept as a field so the button's own handler can change its label after it is toggled.
     */
    private Button favoriteButton;

    public ItemDetailsScreen(Screen parent, MineNetServices services, StorageModels.ItemSummary item) {
        super(Component.literal(item.name()));
        this.parent = parent;
        this.services = services;
        this.item = item;
    }

    @Override
    protected void init() {
        // Loaded before `clampScroll` at the end of `init`, which needs the new size.
        locations = services.terminalLocationsOf(item.id(), null);

        int x = panelX();
        int y = panelY();
        int panelW = panelWidth();
        int panelH = panelHeight();
        favoriteButton = Button.builder(Component.literal(favoriteText()), b -> {
            // The new state is used for the chat message, while the label is re-read from the
            // storage index through `favoriteText`.
            boolean nowFavorite = services.toggleFavorite(item.id());
            favoriteButton.setMessage(Component.literal(favoriteText()));
            // The chat messages are skipped when there is no local player.
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(nowFavorite
                        ? MineNetI18n.t(services.config(), "msg.favoriteAdd")
                        : MineNetI18n.t(services.config(), "msg.favoriteRemove")));
            }
        }).bounds(x + panelW - 118, y + 12, 104, 18).build();
        addRenderableWidget(favoriteButton);

        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "details.highlightAll")), b -> {
            // Highlights every location currently loaded, and the message reports the same count.
            services.highlighter().highlight(locations);
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendSystemMessage(Component.literal(MineNetI18n.t(services.config(), "msg.highlighted", locations.size())));
            }
        }).bounds(x + 12, y + panelH - 24, 104, 18).build());

        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "phone.clear")), b -> services.highlighter().clear())
                .bounds(x + 122, y + panelH - 24, 68, 18).build());

        addRenderableWidget(Button.builder(Component.literal(MineNetI18n.t(services.config(), "details.back")), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), parent))
                .bounds(x + panelW - 86, y + panelH - 24, 74, 18).build());

        addRenderableWidget(Button.builder(Component.literal("▲"), b -> scrollBy(-1))
                .bounds(scrollButtonX(), listTop(), 18, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> scrollBy(1))
                .bounds(scrollButtonX(), listBottom() - 20, 18, 20).build());

        clampScroll();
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

        g.fill(x, y, x + panelW, y + panelH, 0xF0101018);
        g.outline(x, y, panelW, panelH, 0xFF6EE7FF);

        // Empty stacks draw no icon and no count overlay.
        if (!item.stack().isEmpty()) {
            g.item(item.stack(), x + 14, y + 14);
            g.itemDecorations(font, item.stack(), x + 14, y + 14);
        }

        // Trimmed to `panelW - 160` so that the name, which starts at x + 38, ends before the
        // favourite button at `panelW - 118`.
        g.text(font, trimToWidth((services.storageIndex().isFavorite(item.id()) ? "★ " : "") + item.name(), panelW - 160), x + 38, y + 13, services.storageIndex().isFavorite(item.id()) ? 0xFFFFF0A0 : 0xFFFFFFFF, true);
        g.text(font, MineNetI18n.t(services.config(), "details.total") + ": x" + item.totalCount() + "   "
                        + MineNetI18n.t(services.config(), "details.locations") + ": " + locations.size(),
                x + 38, y + 26, 0xFFBFC7D5, true);

        // Buttons are drawn after the panel and header text, but before the list.
        super.extractRenderState(g, mouseX, mouseY, delta);

        g.text(font, MineNetI18n.t(services.config(), "details.where"), x + 14, y + 52, 0xFFCCCCCC, true);
        g.fill(listX, listY - 2, listX + listW, listBottom(), 0x22101018);
        g.outline(listX, listY - 2, listW, listBottom() - listY + 2, 0x5533333A);

        if (locations.isEmpty()) {
            g.text(font, MineNetI18n.t(services.config(), "details.notFound"), listX + 8, listY + 8, 0xFFFFAAAA, true);
            return;
        }

        int visibleRows = visibleRows();
        int end = Math.min(locations.size(), scrollOffset + visibleRows);
        int visibleIndex = 0;
        for (int dataIndex = scrollOffset; dataIndex < end; dataIndex++, visibleIndex++) {
            StorageModels.ItemLocation l = locations.get(dataIndex);
            int rowY = listY + visibleIndex * ROW_HEIGHT;
            boolean hovered = mouseX >= listX && mouseX <= listX + listW
                    && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 1;
            int bg = hovered ? 0x6636E7FF : ((visibleIndex % 2 == 0) ? 0x3A22222A : 0x2D1B1B22);

            g.fill(listX + 2, rowY, listX + listW - 2, rowY + ROW_HEIGHT - 1, bg);
            g.outline(listX + 2, rowY, listW - 4, ROW_HEIGHT - 2, hovered ? 0xFF6EE7FF : 0x5533333A);

            if (!l.item().stack().isEmpty()) {
                g.item(l.item().stack(), listX + 5, rowY + 2);
                g.itemDecorations(font, l.item().stack(), listX + 5, rowY + 2);
            }

            // A container whose dimension is "player_inventory" is shown with a localized label in
            // place of its block coordinates.
            String coords = l.container().dimension().equals("player_inventory")
                    ? MineNetI18n.t(services.config(), "details.playerShulker")
                    : l.container().pos().getX() + " " + l.container().pos().getY() + " " + l.container().pos().getZ();
            g.text(font, "x" + l.item().count(), listX + 28, rowY + 3, 0xFFFFF0A0, true);
            g.text(font, coords, listX + 76, rowY + 3, 0xFFFFFFFF, true);
            // The dimension column is drawn only when the list is at least 260 px wide, which
            // means a panel width of at least 314, since `listWidth` is `panelW - 54`.
            if (listW >= 260) g.text(font, trimDimension(l.container().dimension()), listX + listW - 118, rowY + 3, 0xFFBFC7D5, true);
        }

        drawScrollbar(g, listX + listW - SCROLLBAR_WIDTH - 3, listY, listBottom() - listY, visibleRows);
        if (!locations.isEmpty()) {
            g.text(font, (scrollOffset + 1) + "-" + end + " / " + locations.size(), listX, listBottom() + 3, 0xFFAAAAAA, true);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int listX = listLeft();
        int listY = listTop();
        int listW = listWidth();
        int visibleRows = visibleRows();
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int dataIndex = scrollOffset + visibleIndex;
            if (dataIndex >= locations.size()) break;
            int rowY = listY + visibleIndex * ROW_HEIGHT;
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT - 1) {
                // Highlights only the clicked location; the row bounds match those used in
                // rendering.
                services.highlighter().highlight(List.of(locations.get(dataIndex)));
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseX >= listLeft() && mouseX <= scrollButtonX() + 18 && mouseY >= listTop() && mouseY <= listBottom()) {
            // Two rows per wheel notch, pointing upward when the amount is positive.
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
     * Reads the current state each time, so the label follows toggles made through the button.
     */
    private String favoriteText() {
        return services.storageIndex().isFavorite(item.id()) ? MineNetI18n.t(services.config(), "details.favoriteOn") : MineNetI18n.t(services.config(), "details.favoriteOff");
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int x, int y, int h, int visibleRows) {
        if (locations.size() <= visibleRows) return;
        g.fill(x, y, x + SCROLLBAR_WIDTH, y + h, 0x5522222A);
        int max = Math.max(1, locations.size() - visibleRows);
        // For example, with h = 166, 7 visible rows and 14 locations, the thumb is max(18, 83) =
        // 83 px, and at offset 7 (the max) it reaches the bottom.
        int thumbH = Math.max(18, h * visibleRows / locations.size());
        int thumbY = y + (h - thumbH) * scrollOffset / max;
        g.fill(x + 1, thumbY, x + SCROLLBAR_WIDTH - 1, thumbY + thumbH, 0xAA6EE7FF);
    }

    /**
     * Known dimension ids are matched by their ending; any other id is trimmed to 110 px, and null
     * gives an empty string.
     */
    private String trimDimension(String dimension) {
        if (dimension == null) return "";
        if (dimension.endsWith("overworld")) return "Overworld";
        if (dimension.endsWith("the_nether")) return "Nether";
        if (dimension.endsWith("the_end")) return "End";
        return trimToWidth(dimension, 110);
    }

    private String trimToWidth(String text, int maxWidth) {
        // Removes one character at a time until the text plus "..." fits `maxWidth`.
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
        // With fewer locations than rows, the maximum is 0, which pins the list to the top.
        int max = Math.max(0, locations.size() - visibleRows());
        if (scrollOffset < 0) scrollOffset = 0;
        if (scrollOffset > max) scrollOffset = max;
    }

    /**
     * Screens at least 520 px wide get a width between 276 and 382, for example 382 at a width of
     * 800. Narrower screens use `width - 24` directly, so a width of 500 gives 476. The width
     * never drops below 220, so a width of 200 still gives 220, and `panelX` then keeps it 4 px
     * from the left edge.
     */
    private int panelWidth() {
        int safe = Math.max(220, width - 24);
        int target = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, safe));
        if (width < 520) target = safe;
        return Math.max(220, Math.min(target, safe));
    }

    private int panelHeight() {
        // The height is the screen height minus 18, held between 210 and 270; for example, 250
        // gives 232.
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

    private int listTop() {
        // Leaves 70 px above the list for the icon, the two header lines and the "where" label at
        // y + 52.
        return panelY() + 70;
    }

    private int listBottom() {
        return panelY() + panelHeight() - 34;
    }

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
     * For a 270 px panel the list spans 270 - 34 - 70 = 166 px, which gives 7 rows; the result is
     * never less than 1.
     */
    private int visibleRows() {
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }
}
