/* Stand-in for Minecraft's registries (stubs/): ids to values both ways; unknown ids give minecraft:air. */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class DefaultedRegistry<T> implements Iterable<T> {
    private static final Identifier DEFAULT = Identifier.parse("minecraft:air");
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    /**
     * A repeated id silently replaces the old value here; the game's registries reject duplicates.
     */
    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.parse(id);
        byId.put(key, value);
        keys.put(value, key);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.getOrDefault(value, DEFAULT);
    }

    public T getValue(Identifier id) {
        return byId.getOrDefault(id, byId.get(DEFAULT));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
