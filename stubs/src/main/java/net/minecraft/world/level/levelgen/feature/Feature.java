// Stand-in for Minecraft's Feature: a kind of decoration, configured with a block.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * LAKE, ORE and DISK here take a bare BlockState and place small fixed shapes, unlike Minecraft,
 * whose features take their own configuration records and shape their blobs at random.
 */
public abstract class Feature<FC> {
    /** A 3 by 3 pool of the configured block, sunk into the surface. */
    public static final Feature<BlockState> LAKE = register("lake", new Feature<>() {
        @Override
        public boolean place(BlockState config, WorldGenLevel level, RandomSource random, BlockPos origin) {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    int x = origin.getX() + dx, z = origin.getZ() + dz;
                    level.setBlock(new BlockPos(x, level.getHeight(x, z), z), config, Block.UPDATE_CLIENTS);
                }
            return true;
        }
    });
    /** A 2 by 2 by 2 blob of the configured block where there was stone. */
    public static final Feature<BlockState> ORE = register("ore", new Feature<>() {
        @Override
        public boolean place(BlockState config, WorldGenLevel level, RandomSource random, BlockPos origin) {
            boolean placed = false;
            for (BlockPos p : BlockPos.betweenClosed(origin, origin.offset(1, 1, 1)))
                if (level.getBlockState(p).is(Blocks.STONE)) placed |= level.setBlock(p, config, Block.UPDATE_CLIENTS);
            return placed;
        }
    });
    /** A disk of radius 2 of the configured block in place of the surface. */
    public static final Feature<BlockState> DISK = register("disk", new Feature<>() {
        @Override
        public boolean place(BlockState config, WorldGenLevel level, RandomSource random, BlockPos origin) {
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx * dx + dz * dz > 4) continue;
                    int x = origin.getX() + dx, z = origin.getZ() + dz;
                    level.setBlock(new BlockPos(x, level.getHeight(x, z), z), config, Block.UPDATE_CLIENTS);
                }
            return true;
        }
    });

    private static <C> Feature<C> register(String id, Feature<C> feature) {
        return Registry.register(BuiltInRegistries.FEATURE, id, feature);
    }

    public abstract boolean place(FC config, WorldGenLevel level, RandomSource random, BlockPos origin);
}
