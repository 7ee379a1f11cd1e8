// Stand-in for Minecraft's LevelChunk: a full chunk in a level, with its block entity tickers.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, TickingBlockEntity> tickers = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public LevelChunk(Level level, ChunkAccess proto) {
        super(proto);
        this.level = level;
        for (BlockEntity be : blockEntities.values()) setBlockEntity(be);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = super.setBlockState(pos, state);
        if (old != state && !level.isClientSide) state.onPlace(level, pos, old);
        return old;
    }

    @Override
    public void setBlockEntity(BlockEntity be) {
        super.setBlockEntity(be);
        be.setLevel(level);
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof EntityBlock eb) {
            @SuppressWarnings("unchecked")
            BlockEntityTicker<BlockEntity> ticker = eb.getTicker(level, state, (BlockEntityType<BlockEntity>) be.getType());
            if (ticker != null) tickers.put(be.getBlockPos(), new BoundTickingBlockEntity<>(be, ticker));
        }
    }

    @Override
    protected void removed(BlockEntity be) {
        super.removed(be);
        tickers.remove(be.getBlockPos());
    }

    /** The tickers of this chunk's block entities, in a copy safe to tick through. */
    public List<TickingBlockEntity> getTickers() {
        return new ArrayList<>(tickers.values());
    }

    /** Ticks one block entity with its type's ticker while it is still in place. */
    class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        @Override
        public void tick() {
            // This checks only isRemoved, whereas Minecraft's ticker also skips the tick when the
            // block at the position no longer suits the block entity's type.
            if (!blockEntity.isRemoved()) {
                ticker.tick(level, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
            }
        }

        @Override
        public boolean isRemoved() {
            return blockEntity.isRemoved();
        }
    }
}
