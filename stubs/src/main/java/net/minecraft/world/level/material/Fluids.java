// Stand-in for Minecraft's Fluids: empty and water.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid() {
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }
    });

    /** Water flows down into the air below it. */
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid() {
        @Override
        protected void tick(Level level, BlockPos pos, FluidState state) {
            if (pos.getY() > level.getMinBuildHeight() && level.getBlockState(pos.below()).isAir()) {
                level.setBlock(pos.below(), createLegacyBlock(state), Block.UPDATE_ALL);
            }
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.WATER.defaultBlockState();
        }
    });

    private Fluids() {
    }
}
