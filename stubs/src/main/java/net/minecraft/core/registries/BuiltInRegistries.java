/* Stand-in for Minecraft's built-in registries (stubs/): the items and blocks of Items and Blocks. */
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>();
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>();

    static {
        Items.bootstrap();
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
