// Stand-in for Minecraft's WorldGenRegion: the chunk being generated, seen as a level.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess chunk;

    public WorldGenRegion(ServerLevel level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public ServerLevel getLevel() {
        return level;
    }

    private boolean inside(BlockPos pos) {
        // Only the one chunk being generated is reachable here, unlike Minecraft's region, which
        // also covers neighbouring chunks around the centre.
        return new ChunkPos(pos).equals(chunk.getPos()) && pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    /** Only blocks inside the chunk are set; the rest belong to its neighbours' generation. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!inside(pos)) return false;
        return chunk.setBlockState(pos, state) != state;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public int getHeight(int x, int z) {
        return chunk.getHeight(x, z);
    }

    public ChunkPos getCenter() {
        return chunk.getPos();
    }

    public boolean addFreshEntity(Entity entity) {
        chunk.addEntity(entity);
        return true;
    }
}
