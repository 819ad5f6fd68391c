package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's LevelResource (stubs/): a place inside a save folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
