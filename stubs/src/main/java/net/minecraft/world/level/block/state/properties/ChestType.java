package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

/** Stand-in for Minecraft's ChestType (stubs/): a single chest or one half of a double chest. */
public enum ChestType {
    SINGLE, LEFT, RIGHT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
