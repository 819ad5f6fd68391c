/* Stand-in for Minecraft's BlockPos (stubs/): an immutable block position with value equality. */
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos relative(Direction direction) {
        return new BlockPos(x + direction.stepX, y, z + direction.stepZ);
    }
}
