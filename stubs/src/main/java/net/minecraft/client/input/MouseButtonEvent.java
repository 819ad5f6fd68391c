/* Stand-in for Minecraft's MouseButtonEvent (stubs/): where a mouse button was pressed (0 = left). */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
