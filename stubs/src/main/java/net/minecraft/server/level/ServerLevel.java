// Stand-in for Minecraft's ServerLevel: the level tick (scheduled, random, entity and block entity ticks).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    /**
     * The speed is fixed at 3 here, unlike Minecraft, which reads the randomTickSpeed game rule
     * (default 3) each tick.
     */
    private static final int RANDOM_TICK_SPEED = 3;

    private record ScheduledTick(BlockPos pos, Object type, long due, long order) {
    }

    private final MinecraftServer server;
    private final ChunkGenerator generator;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> scheduled = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private long tickOrder;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess access, ChunkGenerator generator, long seed) {
        super(dimension, access, false);
        this.server = server;
        this.generator = generator;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, true);
    }

    @Override
    public int getHeight(int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(x, z);
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The local difficulty is fixed here, whereas Minecraft derives it from the difficulty
        // setting, the day count, the moon phase and the chunk's inhabited time.
        return new DifficultyInstance(2.0f);
    }

    /** Forces a chunk to stay loaded and ticking, or lets it go. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        // This always returns true and nothing is saved here. Minecraft returns whether the forced
        // state actually changed, and it keeps the forced chunks in the level's saved data.
        ChunkPos pos = new ChunkPos(x, z);
        if (forced) chunkSource.addRegionTicket(TicketType.FORCED, pos, 0, pos);
        else chunkSource.removeRegionTicket(TicketType.FORCED, pos, 0, pos);
        return true;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        schedule(pos, block, delay);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        schedule(pos, fluid, delay);
    }

    private void schedule(BlockPos pos, Object type, int delay) {
        for (ScheduledTick t : scheduled) if (t.type == type && t.pos.equals(pos)) return;
        scheduled.add(new ScheduledTick(pos, type, gameTime + delay, tickOrder++));
    }

    /** Adds an entity, unless a listener of {@link EntityJoinLevelEvent} cancels its joining. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        addEntity(entity);
        return true;
    }

    /** The entities made with a chunk join the level when it becomes full. */
    public void addWorldGenChunkEntities(LevelChunk chunk) {
        for (Entity e : chunk.takeGeneratedEntities()) addFreshEntity(e);
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        addEntity(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        super.onEntityRemoved(entity);
        if (entity instanceof ServerPlayer p) players.remove(p);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        runScheduledTicks();
        chunkSource.tick();
        List<LevelChunk> ticking = chunkSource.getTickingChunks();
        for (LevelChunk chunk : ticking) tickChunk(chunk);
        for (Entity e : List.copyOf(entities.values())) {
            if (!e.isRemoved() && !e.isPassenger()) tickNonPassenger(e);
        }
        for (LevelChunk chunk : ticking) {
            for (TickingBlockEntity ticker : chunk.getTickers()) {
                if (!ticker.isRemoved()) ticker.tick();
            }
        }
    }

    private void runScheduledTicks() {
        while (!scheduled.isEmpty() && scheduled.peek().due <= gameTime) {
            ScheduledTick t = scheduled.poll();
            BlockState state = getBlockState(t.pos);
            if (t.type instanceof Block b && state.getBlock() == b) {
                state.tick(this, t.pos, random);
            } else if (t.type instanceof Fluid f) {
                FluidState fluid = state.getFluidState();
                if (fluid.getType() == f) fluid.tick(this, t.pos);
            }
        }
    }

    /** Random ticks: a few random positions in each 16-block section of the chunk. */
    private void tickChunk(LevelChunk chunk) {
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        for (int sectionY = getMinBuildHeight(); sectionY <= chunk.getHighestY(); sectionY += 16) {
            for (int i = 0; i < RANDOM_TICK_SPEED; i++) {
                BlockPos pos = new BlockPos(minX + random.nextInt(16), sectionY + random.nextInt(16), minZ + random.nextInt(16));
                BlockState state = chunk.getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
                FluidState fluid = state.getFluidState();
                if (fluid.isRandomlyTicking()) fluid.randomTick(this, pos, random);
            }
        }
    }

    public void tickNonPassenger(Entity entity) {
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : List.copyOf(entity.getPassengers())) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.tickCount++;
        passenger.setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight(), vehicle.getZ());
        passenger.tick();
        for (Entity p : List.copyOf(passenger.getPassengers())) tickPassenger(passenger, p);
    }
}
