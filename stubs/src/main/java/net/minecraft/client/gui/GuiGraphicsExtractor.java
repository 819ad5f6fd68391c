/*
 * Stand-in for Minecraft's GuiGraphicsExtractor (stubs/): instead of drawing, it records each fill, outline,
 * text and item call in order, so the host and its tests can read what a screen drew.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class GuiGraphicsExtractor {
    /** One draw call; fills and outlines keep their bounds as x, y, width, height. */
    public record Drawn(String kind, int x, int y, int width, int height, int color, String text, ItemStack stack) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public List<Drawn> drawn() {
        return drawn;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        drawn.add(new Drawn("fill", x1, y1, x2 - x1, y2 - y1, argb, null, null));
    }

    public void outline(int x, int y, int width, int height, int argb) {
        drawn.add(new Drawn("outline", x, y, width, height, argb, null, null));
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        drawn.add(new Drawn("text", x, y, font.width(text), font.lineHeight, argb, text, null));
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", x, y, 16, 16, 0, null, stack.copy()));
    }

    /**
     * Draws nothing here; the game's version draws the stack count and durability bar.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }
}
