/*
 * Stand-in for Minecraft's Window (stubs/): a real GLFW window whose OpenGL context is made current, so that
 * glfwGetCurrentContext() and glfwGetKey() work as in the game. It needs a display (run under xvfb-run -a).
 */
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private final long handle;
    private final int width;
    private final int height;

    public Window(int width, int height, String title) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: no display? Run under xvfb-run -a.");
        }
        this.handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not open a window with an OpenGL context.");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GLFW.glfwFocusWindow(handle);
        this.width = width;
        this.height = height;
    }

    public long handle() {
        return handle;
    }

    /**
     * Unscaled width here; Minecraft divides by the GUI scale.
     */
    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }
}
