// Stand-in for Minecraft's ChunkAccess: a column of blocks, stored sparsely as surface heights plus changes.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    /** Terrain height per column, from the noise stage on; null before it. */
    protected short[] heights;
    /** Whether the surface stage has laid grass and dirt over the stone. */
    protected boolean surfaced;
    protected Holder<Biome> biome;
    protected final Map<BlockPos, BlockState> changed = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    protected final List<Entity> generatedEntities = new ArrayList<>();
    private int highest = Integer.MIN_VALUE;

    protected ChunkAccess(ChunkPos pos) {
        this.chunkPos = pos;
    }

    /** Takes over everything another chunk of the same position holds. */
    protected ChunkAccess(ChunkAccess from) {
        this(from.chunkPos);
        heights = from.heights;
        surfaced = from.surfaced;
        biome = from.biome;
        changed.putAll(from.changed);
        blockEntities.putAll(from.blockEntities);
        starts.putAll(from.starts);
        generatedEntities.addAll(from.generatedEntities);
        highest = from.highest;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public void setHeights(short[] heights) {
        this.heights = heights;
        for (short h : heights) highest = Math.max(highest, h);
    }

    public void setSurfaced() {
        surfaced = true;
    }

    public void setBiome(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    /** The top terrain block's y in a column, by block coordinates. */
    public int getHeight(int x, int z) {
        return heights == null ? getMinBuildHeight() : heights[(z & 15) * 16 + (x & 15)];
    }

    /** The highest y that may hold anything but air. */
    public int getHighestY() {
        return highest;
    }

    private BlockState terrain(BlockPos pos) {
        int y = pos.getY();
        if (heights == null || y > getHeight(pos.getX(), pos.getZ())) return Blocks.AIR.defaultBlockState();
        if (y == getMinBuildHeight()) return Blocks.BEDROCK.defaultBlockState();
        int h = getHeight(pos.getX(), pos.getZ());
        if (!surfaced || y < h - 3) return Blocks.STONE.defaultBlockState();
        return (y == h ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = changed.get(pos);
        return s != null ? s : terrain(pos);
    }

    /** Sets a block and keeps its block entity in step; returns the old state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (old == state) return old;
        if (state == terrain(pos)) changed.remove(pos);
        else changed.put(pos, state);
        if (!state.isAir()) highest = Math.max(highest, pos.getY());
        if (old.getBlock() != state.getBlock()) {
            BlockEntity gone = blockEntities.remove(pos);
            if (gone != null) removed(gone);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            }
        }
        return old;
    }

    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
    }

    /** Called when a block entity goes with its block. */
    protected void removed(BlockEntity be) {
        be.setRemoved();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    /** Entities placed while generating, added to the level when the chunk is full. */
    public void addEntity(Entity entity) {
        generatedEntities.add(entity);
    }

    public List<Entity> takeGeneratedEntities() {
        List<Entity> out = new ArrayList<>(generatedEntities);
        generatedEntities.clear();
        return out;
    }
}
