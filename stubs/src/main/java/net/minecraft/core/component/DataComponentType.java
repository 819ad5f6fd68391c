package net.minecraft.core.component;

/** Stand-in for Minecraft's DataComponentType (stubs/): the key of one item stack component. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
