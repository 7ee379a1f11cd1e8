// Stand-in for Minecraft's Fluid: a fluid type with its source state.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One state per fluid here; Minecraft's flowing fluids carry level and falling properties.
 */
public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    protected void tick(Level level, BlockPos pos, FluidState state) {
    }

    protected void randomTick(Level level, BlockPos pos, FluidState state, RandomSource random) {
    }

    protected boolean isRandomlyTicking() {
        return false;
    }

    protected abstract BlockState createLegacyBlock(FluidState state);
}
