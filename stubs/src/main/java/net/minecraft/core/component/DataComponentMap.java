/* Stand-in for Minecraft's DataComponentMap (stubs/): the component values of one stack. */
package net.minecraft.core.component;

import java.util.List;
import java.util.stream.Stream;

public final class DataComponentMap {
    private final List<Object> values;

    public DataComponentMap(List<Object> values) {
        this.values = List.copyOf(values);
    }

    public Stream<Object> stream() {
        return values.stream();
    }
}
