// Stand-in for Minecraft's WorldGenLevel: what features and structures place blocks into.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface WorldGenLevel extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getSeed();

    /** The top terrain block's y in a column. */
    int getHeight(int x, int z);
}
