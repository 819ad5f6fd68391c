/* Stand-in for Minecraft's AbstractWidget (stubs/): a clickable, drawable box on a screen. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;
    public boolean visible = true;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public abstract void onClick();

    protected abstract String shownText();

    /**
     * Unlike the game's widgets, which draw textured sprites, this draws a flat grey fill and
     * centred text.
     */
    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        if (!visible) {
            return;
        }
        g.fill(x, y, x + width, y + height, active ? 0xFF555555 : 0xFF2A2A2A);
        String text = shownText();
        g.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }
}
