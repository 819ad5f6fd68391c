/* Stand-in for Minecraft's MapId (stubs/). */
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
