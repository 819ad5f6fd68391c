/* Stand-in for Minecraft's block state Property (stubs/): a named property; Value prints as name=value. */
package net.minecraft.world.level.block.state.properties;

public final class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public record Value<T>(Property<T> property, T value) {
        @Override
        public String toString() {
            return property.name + "=" + value;
        }
    }
}
