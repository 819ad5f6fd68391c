/*
 * Wraps screen access and window lookup in static helpers that tolerate a null client.
 * windowHandle gets the current GLFW context by reflection and returns 0 on any failure or
 * non-Long result, which callers treat as no window.
 */
package com.torrato.minenet.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Small version-sensitive compatibility layer. */
public final class ChestNetCompat {
    private ChestNetCompat() {
    }

    public static void setScreen(Minecraft minecraft, Screen screen) {
        if (minecraft != null) minecraft.gui.setScreen(screen);
    }

    public static Screen screen(Minecraft minecraft) {
        return minecraft == null ? null : minecraft.gui.screen();
    }

    public static long windowHandle() {
        try {
            Object handle = Class.forName("org.lwjgl.glfw.GLFW").getMethod("glfwGetCurrentContext").invoke(null);
            return handle instanceof Long value ? value : 0L;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0L;
        }
    }
}
