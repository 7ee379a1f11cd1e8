// Stand-in for Minecraft's ServerChunkCache: tickets, chunk futures, a worldgen worker and main-thread tasks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Chunks with a ticket, or near a player, are loaded and tick; the others are unloaded into a
 * store, from which they load again instead of being generated again. Generation runs on a worker
 * thread up to the spawn stage; the full stage runs on the main thread as a queued task.
 */
public class ServerChunkCache {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Worker-Main-1");
        t.setDaemon(true);
        return t;
    });

    private record Ticket(TicketType<?> type, Object value) {
    }

    private final ServerLevel level;
    private final WorldGenContext context;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    /**
     * Unloaded chunks are kept in this in-memory map and are lost when the process ends, unlike
     * Minecraft, which saves them to region files on disk and reads them back from there.
     */
    private final Map<Long, LevelChunk> stored = new HashMap<>();
    private final Map<Long, CompletableFuture<ChunkResult<ChunkAccess>>> pending = new HashMap<>();
    private final Map<Long, List<Ticket>> tickets = new HashMap<>();
    private final ConcurrentLinkedQueue<Runnable> mainThreadTasks = new ConcurrentLinkedQueue<>();
    /** The chunks wanted as of the last {@link #tick()}. */
    private Set<Long> wanted = Set.of();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.context = new WorldGenContext(level, level.getGenerator(), new StructureTemplateManager());
        this.randomState = RandomState.create(level.getGenerator() instanceof NoiseBasedChunkGenerator n
                ? n.generatorSettings().value() : null);
    }

    public RandomState randomState() {
        return randomState;
    }

    private CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean create) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return CompletableFuture.completedFuture(ChunkResult.of(chunk));
        CompletableFuture<ChunkResult<ChunkAccess>> future = pending.get(key);
        if (future != null) return future;
        LevelChunk saved = stored.remove(key);
        if (saved != null) {
            ChunkStep.LOAD.apply(context, saved).join();
            loaded.put(key, saved);
            return CompletableFuture.completedFuture(ChunkResult.of(saved));
        }
        CompletableFuture<ChunkResult<ChunkAccess>> result = new CompletableFuture<>();
        pending.put(key, result);
        ChunkAccess proto = new ProtoChunk(new ChunkPos(x, z));
        List<ChunkStep> steps = ChunkStep.GENERATION;
        WORKER.execute(() -> {
            try {
                for (ChunkStep step : steps.subList(0, steps.size() - 1)) step.apply(context, proto).join();
                mainThreadTasks.add(() -> finish(key, result, () -> steps.get(steps.size() - 1).apply(context, proto).join()));
            } catch (Throwable t) {
                mainThreadTasks.add(() -> finish(key, result, () -> {
                    throw t instanceof RuntimeException re ? re : new IllegalStateException(t);
                }));
            }
        });
        return result;
    }

    private void finish(long key, CompletableFuture<ChunkResult<ChunkAccess>> result, Supplier<ChunkAccess> full) {
        pending.remove(key);
        try {
            LevelChunk chunk = (LevelChunk) full.get();
            loaded.put(key, chunk);
            result.complete(ChunkResult.of(chunk));
        } catch (Throwable t) {
            result.complete(ChunkResult.error(String.valueOf(t)));
        }
    }

    /** The full chunk, made now on this thread if need be; null when not loaded and load is false. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk != null || !load) return chunk;
        CompletableFuture<ChunkResult<ChunkAccess>> future = getChunkFutureMainThread(x, z, ChunkStatus.FULL, true);
        while (!future.isDone()) {
            if (!pollTask()) LockSupport.parkNanos(100_000L);
        }
        ChunkResult<ChunkAccess> result = future.join();
        if (!result.isSuccess()) throw new IllegalStateException("chunk " + x + ", " + z + " failed: " + result.error());
        return (LevelChunk) result.value();
    }

    /** Runs one queued main-thread task; false when there was none. */
    public boolean pollTask() {
        Runnable task = mainThreadTasks.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int x = pos.x - radius; x <= pos.x + radius; x++)
            for (int z = pos.z - radius; z <= pos.z + radius; z++)
                tickets.computeIfAbsent(ChunkPos.asLong(x, z), k -> new ArrayList<>()).add(new Ticket(type, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int x = pos.x - radius; x <= pos.x + radius; x++)
            for (int z = pos.z - radius; z <= pos.z + radius; z++) {
                long key = ChunkPos.asLong(x, z);
                List<Ticket> list = tickets.get(key);
                if (list != null && list.remove(new Ticket(type, value)) && list.isEmpty()) tickets.remove(key);
            }
    }

    public int getLoadedChunksCount() {
        return loaded.size();
    }

    /** Chunks that tick: loaded ones that, with all eight neighbours, were wanted at the last tick. */
    public List<LevelChunk> getTickingChunks() {
        List<LevelChunk> out = new ArrayList<>();
        for (LevelChunk chunk : loaded.values()) {
            ChunkPos c = chunk.getPos();
            boolean surrounded = true;
            for (int x = c.x - 1; x <= c.x + 1 && surrounded; x++)
                for (int z = c.z - 1; z <= c.z + 1 && surrounded; z++) surrounded = wanted.contains(ChunkPos.asLong(x, z));
            if (surrounded) out.add(chunk);
        }
        return out;
    }

    /** Chunks with a ticket, the ring around a forced chunk (so that it ticks), and those near a player. */
    private Set<Long> wanted() {
        Set<Long> wanted = new HashSet<>(tickets.keySet());
        tickets.forEach((key, list) -> {
            if (list.stream().anyMatch(t -> t.type == TicketType.FORCED))
                for (int x = -1; x <= 1; x++)
                    for (int z = -1; z <= 1; z++) wanted.add(ChunkPos.asLong(key.intValue() + x, (int) (key >> 32) + z));
        });
        // Players here want a plain square of the view distance around their chunk, and chunks
        // inside it tick. Minecraft instead ticks chunks around players only within the simulation
        // distance.
        int r = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer p : level.players()) {
            ChunkPos c = p.chunkPosition();
            for (int x = c.x - r; x <= c.x + r; x++)
                for (int z = c.z - r; z <= c.z + r; z++) wanted.add(ChunkPos.asLong(x, z));
        }
        return wanted;
    }

    /** Runs queued tasks, asks for the chunks that tickets and players want, and unloads the rest. */
    public void tick() {
        while (pollTask()) {
        }
        wanted = wanted();
        for (long key : wanted) {
            if (!loaded.containsKey(key) && !pending.containsKey(key)) {
                getChunkFutureMainThread((int) key, (int) (key >> 32), ChunkStatus.FULL, true);
            }
        }
        loaded.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            stored.put(e.getKey(), e.getValue());
            return true;
        });
    }
}
