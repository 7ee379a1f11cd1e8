// Stand-in for Minecraft's BlockBehaviour: the per-block behaviour hooks and the state base.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Overridable block hooks, plus a state base that forwards each call to its block's hook. Random
 * ticking stays off unless a block overrides isRandomlyTicking, where Minecraft reads it from
 * block properties.
 */
public abstract class BlockBehaviour {
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean isMoving) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old) {
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return false;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        public Block getBlock() {
            return owner;
        }

        protected abstract BlockState asState();

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, BlockPos from, boolean isMoving) {
            owner.neighborChanged(asState(), level, pos, neighbor, from, isMoving);
        }

        public void onPlace(Level level, BlockPos pos, BlockState old) {
            owner.onPlace(asState(), level, pos, old);
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public boolean isAir() {
            return owner.isAir();
        }

        public boolean is(Block block) {
            return owner == block;
        }
    }
}
