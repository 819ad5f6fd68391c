/* Stand-in for Minecraft's HitResult (stubs/): what the crosshair points at. */
package net.minecraft.world.phys;

public abstract class HitResult {
}
