package net.minecraft.world.level.saveddata.maps;

/** Stand-in for Minecraft's MapId (stubs/). */
public record MapId(int id) {
}
