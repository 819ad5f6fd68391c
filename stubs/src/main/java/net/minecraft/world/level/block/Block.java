/* Stand-in for Minecraft's Block (stubs/): a block type; its id is its registry key. */
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    public BlockState defaultBlockState() {
        return new BlockState(this, Map.of());
    }
}
