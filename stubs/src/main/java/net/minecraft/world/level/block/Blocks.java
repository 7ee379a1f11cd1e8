// Stand-in for Minecraft's Blocks: the few blocks the stand-in world and the mod use.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block() {
        @Override
        public boolean isAir() {
            return true;
        }
    });
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new GrassBlock());
    public static final Block SAND = register("sand", new FallingBlock());
    public static final Block WATER = register("water", new LiquidBlock());
    public static final Block BEDROCK = register("bedrock", new Block());
    public static final Block GLASS = register("glass", new Block());
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block());
    public static final Block SNOW_BLOCK = register("snow_block", new Block());
    public static final Block CHEST = register("chest", new BlockEntityBlock(() -> BlockEntityType.CHEST, false));
    public static final Block FURNACE = register("furnace", new BlockEntityBlock(() -> BlockEntityType.FURNACE, true));
    public static final Block HOPPER = register("hopper", new BlockEntityBlock(() -> BlockEntityType.HOPPER, true));
    /**
     * A plain block here, so its state reports no block entity, while Minecraft's moving piston is
     * a block-entity block.
     */
    public static final Block MOVING_PISTON = register("moving_piston", new Block());

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    /** Ticks randomly (it would spread or decay). */
    private static final class GrassBlock extends Block {
        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            return true;
        }
    }

    /** Gets a scheduled tick (it would fall) after it is placed or disturbed. */
    private static final class FallingBlock extends Block {
        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old) {
            level.scheduleTick(pos, this, 2);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean isMoving) {
            level.scheduleTick(pos, this, 2);
        }
    }

    /** The block of a fluid source; schedules the fluid's tick when placed or disturbed. */
    private static final class LiquidBlock extends Block {
        @Override
        protected FluidState getFluidState(BlockState state) {
            return Fluids.WATER.defaultFluidState();
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old) {
            level.scheduleTick(pos, Fluids.WATER, 5);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean isMoving) {
            level.scheduleTick(pos, Fluids.WATER, 5);
        }
    }

    /**
     * A block with a block entity. The server-ticking ones count their ticks and, every 40 ticks,
     * as a furnace finishing an item does, tell their neighbours that their contents changed; the
     * chest ticks on the client only (its lid).
     */
    private static final class BlockEntityBlock extends Block implements EntityBlock {
        private final Supplier<BlockEntityType<BlockEntity>> type;
        private final boolean ticking;

        BlockEntityBlock(Supplier<BlockEntityType<BlockEntity>> type, boolean ticking) {
            this.type = type;
            this.ticking = ticking;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return type.get().create(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            if (!ticking) return level.isClientSide ? (l, p, s, be) -> be.ticks++ : null;
            if (level.isClientSide) return null;
            // Fires every 40 ticks whatever the contents, while Minecraft's furnace and hopper
            // signal only when items actually cook or move.
            return (l, p, s, be) -> {
                if (++be.ticks % 40 == 0) l.updateNeighbourForOutputSignal(p, s.getBlock());
            };
        }
    }
}
