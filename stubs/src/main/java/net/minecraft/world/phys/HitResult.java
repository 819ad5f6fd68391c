package net.minecraft.world.phys;

/** Stand-in for Minecraft's HitResult (stubs/): what the crosshair points at. */
public abstract class HitResult {
}
