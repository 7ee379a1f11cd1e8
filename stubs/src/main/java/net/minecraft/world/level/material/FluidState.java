// Stand-in for Minecraft's FluidState: the fluid at a position.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    /**
     * Holds only the fluid; unlike Minecraft's FluidState, this stub carries no property values,
     * such as the fluid's amount.
     */
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public void tick(Level level, BlockPos pos) {
        fluid.tick(level, pos, this);
    }

    public void randomTick(Level level, BlockPos pos, RandomSource random) {
        fluid.randomTick(level, pos, this, random);
    }

    public boolean isRandomlyTicking() {
        return fluid.isRandomlyTicking();
    }

    public BlockState createLegacyBlock() {
        return fluid.createLegacyBlock(this);
    }
}
