/* Stand-in for Minecraft's ChestType (stubs/): a single chest or one half of a double chest. */
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

public enum ChestType {
    SINGLE, LEFT, RIGHT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
