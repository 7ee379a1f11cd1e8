// Stand-in for Minecraft's Level: blocks by chunk, block entities, entities and neighbour updates.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelHeightAccessor {
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public long getGameTime() {
        return gameTime;
    }

    public abstract MinecraftServer getServer();

    /** The chunk at chunk coordinates, loaded (or made) as needed. */
    public abstract LevelChunk getChunk(int x, int z);

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private boolean outside(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public BlockState getBlockState(BlockPos pos) {
        return outside(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return outside(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    /** Sets a block; with {@link Block#UPDATE_NEIGHBORS} its six neighbours are told. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (outside(pos)) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state);
        if (old == state) return false;
        // There are no shape updates or client syncing here, while Minecraft also updates
        // neighbour shapes unless UPDATE_KNOWN_SHAPE is set, and sends the change on with
        // UPDATE_CLIENTS.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (BlockPos n : pos.neighbours()) {
            if (!outside(n)) getBlockState(n).handleNeighborChanged(this, n, block, pos, false);
        }
    }

    /** What a block with a comparator output does when its contents change: tells its neighbours. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // All six neighbours hear of it here, while Minecraft looks only in the four horizontal
        // directions and updates comparators there, or one block past a solid block.
        updateNeighborsAt(pos, block);
    }

    /**
     * Both overloads drop the tick here, while Minecraft queues it to run after delay game ticks.
     */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    // ------------------------------------------------------------------ entities

    protected void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    public void onEntityRemoved(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities.values())) {
            // Matches on the entity's position lying in the box, while Minecraft tests whether the
            // entity's bounding box intersects it.
            if (e != except && !e.isRemoved() && box.contains(e.getX(), e.getY(), e.getZ()) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate, List<? super T> out, int limit) {
        for (Entity e : List.copyOf(entities.values())) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && box.contains(e.getX(), e.getY(), e.getZ()) && predicate.test(t)) {
                out.add(t);
                if (out.size() >= limit) return;
            }
        }
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        getEntities(test, box, predicate, out, Integer.MAX_VALUE);
        return out;
    }
}
