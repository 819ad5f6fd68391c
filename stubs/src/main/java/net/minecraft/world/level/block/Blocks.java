/* Stand-in for Minecraft's Blocks (stubs/): the blocks the host's worlds are built of. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    /**
     * Barrel, shulker box and ender chest are plain Block here, not their own Minecraft block
     * classes.
     */
    public static final Block BARREL = register("barrel", new Block());
    public static final Block SHULKER_BOX = register("shulker_box", new Block());
    public static final Block ENDER_CHEST = register("ender_chest", new Block());

    private Blocks() {
    }

    public static void bootstrap() {
    }

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register("minecraft:" + id, block);
    }
}
