/*
 * Shows a scrollable list of build-plan files obtained from the services object. A click on a file
 * imports it as a project, posts the returned message to the player and goes back to the parent
 * screen. The file list is read once in init, and Refresh opens a fresh instance instead of
 * reloading in place. Panel and list geometry are recomputed from the current window size on each
 * call, so drawing, click hit-testing and scrolling use the same rectangles. The scroll offset is
 * clamped after every change.
 */
package com.torrato.minenet.client.ui;

import com.torrato.minenet.client.compat.ChestNetCompat;
import com.torrato.minenet.client.core.MineNetServices;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class BuildPlanImportScreen extends Screen {
    /**
     * Row height in pixels, used both to draw rows and to turn a click's y position back into a
     * list index.
     */
    private static final int ROW_H = 22;

    private final Screen parent;
    private final MineNetServices services;
    /**
     * Starts empty so that any render or clamp before init sees no files.
     */
    private List<Path> files = List.of();
    /**
     * Index of the first visible file.
     */
    private int scroll = 0;

    public BuildPlanImportScreen(Screen parent, MineNetServices services) {
        super(Component.literal("ChestNet Import Build"));
        this.parent = parent;
        this.services = services;
    }

    @Override
    protected void init() {
        // Loaded before clamp, because the clamp bound depends on the file count.
        files = services.buildPlanFiles();
        clamp();
        int x = panelX();
        int y = panelY();
        int w = panelW();
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> ChestNetCompat.setScreen(Minecraft.getInstance(), parent))
                .bounds(x + w - 70, y + 26, 58, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> reload())
                .bounds(x + w - 136, y + 26, 60, 18).build());
        // Arrow buttons move two rows per press, the same step as one wheel notch.
        addRenderableWidget(Button.builder(Component.literal("▲"), b -> scrollBy(-2)).bounds(x + w - 30, listTop(), 20, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), b -> scrollBy(2)).bounds(x + w - 30, listBottom() - 20, 20, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();
        g.fill(x, y, x + w, y + h, 0xF0101018);
        g.outline(x, y, w, h, 0xFF6EE7FF);
        g.centeredText(font, "Import schematic/litematic", x + w / 2, y + 8, 0xFFFFFFFF);
        g.text(font, "Choose a file to create a project, or Cancel.", x + 12, y + 32, 0xFFBFC7D5, true);
        // Widgets are drawn through super after the panel fill, so the background does not cover
        // the buttons.
        super.extractRenderState(g, mouseX, mouseY, delta);

        int lx = x + 12;
        int ly = listTop();
        // The 48-pixel reduction covers the 12-pixel left margin plus the column on the right that
        // holds the arrow buttons and the scrollbar.
        int lw = w - 48;
        int lb = listBottom();
        g.fill(lx, ly, lx + lw, lb, 0xA0101018);
        g.outline(lx, ly, lw, lb - ly, 0xFF44445A);

        // With no files the help text is shown and the method returns early, so neither the
        // counter nor the scrollbar is drawn.
        if (files.isEmpty()) {
            g.text(font, "No .litematic/.schem/.schematic files found.", lx + 8, ly + 12, 0xFFFFAAAA, true);
            g.text(font, "Put files anywhere inside the Minecraft folder, for example /schematics or /game/chematics.", lx + 8, ly + 28, 0xFFAAAAAA, true);
            return;
        }
        int rows = rows();
        // end is exclusive. For example, 25 files, scroll 20 and 10 rows give end 25, which draws
        // files 20 to 24 and the counter "21-25 / 25".
        int end = Math.min(files.size(), scroll + rows);
        int vis = 0;
        for (int i = scroll; i < end; i++) {
            Path file = files.get(i);
            // vis counts the rows drawn so far, so the first visible file sits at the list top
            // whatever scroll is.
            int rowY = ly + vis * ROW_H;
            boolean hover = mouseX >= lx + 3 && mouseX <= lx + lw - 3 && mouseY >= rowY && mouseY <= rowY + ROW_H - 1;
            // The hovered row is highlighted, and the other rows alternate between two shades by
            // visible position.
            g.fill(lx + 3, rowY, lx + lw - 3, rowY + ROW_H - 1, hover ? 0x6636E7FF : ((vis % 2 == 0) ? 0x3A22222A : 0x2D1B1B22));
            g.text(font, trim(file.getFileName().toString(), lw - 20), lx + 8, rowY + 5, 0xFFFFFFFF, true);
            vis++;
        }
        g.text(font, (scroll + 1) + "-" + end + " / " + files.size(), lx, lb + 4, 0xFFAAAAAA, true);
        drawScrollbar(g, x + w - 18, ly, lb - ly, files.size(), rows);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mx = click.x();
        double my = click.y();
        int lx = panelX() + 12;
        int ly = listTop();
        int lw = panelW() - 48;
        if (mx >= lx && mx <= lx + lw && my >= ly && my <= listBottom()) {
            // Row offset plus scroll. For example, with ly 100, a click at y 150 and scroll 4, the
            // row is 50 / 22 = 2 and the index is 6.
            int idx = scroll + (int) ((my - ly) / ROW_H);
            // The scroll + rows bound rejects clicks in the leftover strip below the last full
            // row, which can still lie inside the list rectangle.
            if (idx >= 0 && idx < files.size() && idx < scroll + rows()) {
                // The import runs only when a player exists to receive its message, but the screen
                // returns to the parent either way.
                if (minecraft != null && minecraft.player != null) {
                    minecraft.player.sendSystemMessage(services.importBuildPlanAsTodo(files.get(idx)));
                }
                ChestNetCompat.setScreen(Minecraft.getInstance(), parent);
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel area spans the full panel width, so scrolling over the arrow column also
        // works. A zero vertical amount still consumes the event without moving.
        if (mouseX >= panelX() && mouseX <= panelX() + panelW() && mouseY >= listTop() && mouseY <= listBottom()) {
            scrollBy(verticalAmount > 0 ? -2 : verticalAmount < 0 ? 2 : 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    private void reload() {
        // The new instance re-reads the files in its own init and starts at scroll 0.
        ChestNetCompat.setScreen(Minecraft.getInstance(), new BuildPlanImportScreen(parent, services));
    }

    private void scrollBy(int delta) {
        scroll += delta;
        clamp();
    }

    private void clamp() {
        // Keeps scroll within 0 to files − rows. For example, 25 files and 10 rows allow 0 to 15,
        // and 5 files force 0.
        scroll = Math.max(0, Math.min(Math.max(0, files.size() - rows()), scroll));
    }

    /**
     * The width follows the window minus 16 but stays between 330 and 520. On narrow windows
     * panelX falls back to 4.
     */
    private int panelW() { return Math.max(330, Math.min(520, width - 16)); }
    private int panelH() { return Math.max(230, Math.min(340, height - 16)); }
    private int panelX() { return Math.max(4, (width - panelW()) / 2); }
    private int panelY() { return Math.max(4, (height - panelH()) / 2); }
    /**
     * 58 pixels are reserved above the list for the title, hint line and top buttons, and 24 below
     * it for the counter line.
     */
    private int listTop() { return panelY() + 58; }
    private int listBottom() { return panelY() + panelH() - 24; }
    /**
     * For example, panel height 340 gives a 258-pixel list and 11 rows, with 16 pixels unused. The
     * result is never below 1.
     */
    private int rows() { return Math.max(1, (listBottom() - listTop()) / ROW_H); }

    /**
     * Drops one character at a time until the text plus "..." fits; if nothing fits, the result is
     * just "...".
     */
    private String trim(String text, int maxWidth) {
        if (text == null) return "";
        if (font.width(text) <= maxWidth) return text;
        String out = text;
        while (!out.isEmpty() && font.width(out + "...") > maxWidth) out = out.substring(0, out.length() - 1);
        return out + "...";
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int x, int y, int h, int total, int rows) {
        // Skipped when every file fits, which also keeps total − rows positive in the thumb
        // formula.
        if (total <= rows) return;
        g.fill(x, y, x + 4, y + h, 0x55333333);
        // Thumb height is proportional to rows / total with a 14-pixel minimum; for example, h
        // 258, rows 11 and total 44 give 64. The thumb position scales scroll over total − rows,
        // so maximum scroll puts it at the bottom.
        int thumbH = Math.max(14, h * rows / Math.max(1, total));
        int thumbY = y + (h - thumbH) * scroll / Math.max(1, total - rows);
        g.fill(x, thumbY, x + 4, thumbY + thumbH, 0xFF6EE7FF);
    }
}
