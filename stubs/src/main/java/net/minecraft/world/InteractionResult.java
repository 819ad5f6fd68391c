/* Stand-in for Minecraft's InteractionResult (stubs/). */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
