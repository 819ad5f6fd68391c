/* Stand-in for Minecraft's LevelResource (stubs/): a place inside a save folder. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
