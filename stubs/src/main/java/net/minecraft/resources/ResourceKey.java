/* Stand-in for Minecraft's ResourceKey (stubs/): the id of a dimension. */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
