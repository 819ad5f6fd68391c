/* Stand-in for Minecraft's Font (stubs/): every character is 6 pixels wide, a line 9 high. */
package net.minecraft.client.gui;

public final class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Unlike here, the game's Font measures each glyph.
        return text == null ? 0 : text.length() * 6;
    }
}
