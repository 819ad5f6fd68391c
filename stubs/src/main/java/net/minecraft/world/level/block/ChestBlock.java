/* Stand-in for Minecraft's ChestBlock (stubs/): a chest facing a side, alone or one half of a double chest. */
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public final class ChestBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");
    public static final Property<ChestType> TYPE = new Property<>("type");

    @Override
    public BlockState defaultBlockState() {
        return new BlockState(this, Map.of(FACING, Direction.NORTH, TYPE, ChestType.SINGLE));
    }

    /** The side on which the other half of a double chest stands. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }
}
