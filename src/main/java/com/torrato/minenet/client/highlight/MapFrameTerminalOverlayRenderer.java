/*
 * Paints a terminal screen into an ARGB pixel array sized from a frame terminal surface, at least
 * 192 by 192. It draws a dark background, a header band, a translucent inset, a title, storage and
 * project counts, up to eight item rows with counts, and a footer line. Text is drawn as solid
 * blocks, one per character, and every rectangle is alpha-blended onto the pixels already there.
 */
package com.torrato.minenet.client.highlight;

import com.torrato.minenet.client.core.StorageModels;

import java.util.Arrays;

public final class MapFrameTerminalOverlayRenderer {
    private MapFrameTerminalOverlayRenderer() {}

    public static int[] buildArgbTexture(WorldFrameTerminalMarkers.FrameTerminalSurface surface) {
        // A 1x1 surface reports 128 pixels wide, so the floor lifts it to 192; two columns give
        // 256.
        int w = Math.max(192, surface.pixelWidth());
        int h = Math.max(192, surface.pixelHeight());
        int[] pixels = new int[w * h];

        fill(pixels, 0xCC101018);
        rect(pixels, w, h, 0, 0, w, 18, 0xEE112530);
        rect(pixels, w, h, 2, 2, w - 4, h - 4, 0x2218E7FF);
        drawTinyText(pixels, w, h, 8, 5, "ChestNet", 0xFF6EE7FF);
        drawTinyText(pixels, w, h, 8, 24, "Storage " + surface.containers() + "  Projects " + surface.projects(), 0xFFFFFFFF);

        java.util.List<StorageModels.ItemSummary> items = surface.topItems();
        int y = 42;
        // Rows start at y 42 and step by 14, so the eighth row sits at y 140.
        for (int i = 0; i < Math.min(items.size(), 8); i++) {
            StorageModels.ItemSummary item = items.get(i);
            drawTinyText(pixels, w, h, 10, y, trim(item.name(), 20), 0xFFE8E8E8);
            drawTinyText(pixels, w, h, w - 58, y, "x" + item.totalCount(), 0xFFFFF0A0);
            y += 14;
        }
        drawTinyText(pixels, w, h, 8, h - 14, "RIGHT CLICK", 0xFF9FDFFF);
        return pixels;
    }

    private static void fill(int[] pixels, int color) { Arrays.fill(pixels, color); }

    private static void rect(int[] pixels, int w, int h, int x, int y, int rw, int rh, int color) {
        // Clips to the array bounds: x2 and y2 cap at w and h and the loops start no lower than 0,
        // so off-edge parts are skipped.
        int x2 = Math.min(w, x + rw);
        int y2 = Math.min(h, y + rh);
        for (int yy = Math.max(0, y); yy < y2; yy++) {
            for (int xx = Math.max(0, x); xx < x2; xx++) pixels[yy * w + xx] = blend(pixels[yy * w + xx], color);
        }
    }

    private static int blend(int dst, int src) {
        int a = (src >>> 24) & 0xFF;
        if (a >= 255) return src;
        int inv = 255 - a;
        int sr = (src >>> 16) & 0xFF, sg = (src >>> 8) & 0xFF, sb = src & 0xFF;
        int dr = (dst >>> 16) & 0xFF, dg = (dst >>> 8) & 0xFF, db = dst & 0xFF;
        // Weighted average per channel; e.g. alpha 128 over black with source red 255 gives
        // 255*128/255 = 128. The result is forced opaque.
        int r = (sr * a + dr * inv) / 255;
        int g = (sg * a + dg * inv) / 255;
        int b = (sb * a + db * inv) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static void drawTinyText(int[] pixels, int w, int h, int x, int y, String text, int color) {
        if (text == null) return;
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each non-space character is drawn as a plain 3x5 block; no external font assets are used.
            if (c != ' ') rect(pixels, w, h, cx, y, 3, 5, color);
            cx += 5;
            // Stops once the pen nears the right edge; starting at x 8 on a 192-wide texture, at
            // most 36 characters are drawn.
            if (cx >= w - 4) break;
        }
    }

    private static String trim(String value, int max) {
        if (value == null) return "";
        // With max 20, a 25-character name becomes its first 17 characters plus three dots, 20 in
        // all; max must be at least 3 for the substring call.
        return value.length() <= max ? value : value.substring(0, max - 3) + "...";
    }
}
