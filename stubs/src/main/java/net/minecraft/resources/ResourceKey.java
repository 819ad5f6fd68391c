package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey (stubs/): the id of a dimension. */
public record ResourceKey<T>(Identifier identifier) {
}
