package dev.torlatra.vbench.scenario;

import dev.torlatra.vbench.VBench;
import dev.torlatra.vbench.mixin.ServerChunkCacheInvoker;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Spiral chunk generation with a bounded in-flight window and driver-timed throughput.
 *
 * Each target chunk holds a region ticket at level 0 while its FULL-status future is pending;
 * the ticket is removed on the main thread once the future completes.
 */
public final class Pregen implements Scenario {
    /** Per-tick time budget for pumping main-thread chunk tasks. */
    private static final long PUMP_NS = 40_000_000L;

    /**
     * Counts are touched only from tick on the server thread, which is why they are plain fields.
     */
    private long pumpedTasks;

    /** Stall watchdog: this many ticks (~2 min at 20 TPS) without a completed chunk ends the scenario. */
    private static final int STALL_TICKS = 2400;

    private int lastCompleted = -1;
    private int stallTicks;
    private boolean stalled;

    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("vbench_pregen", Comparator.comparingLong(ChunkPos::toLong));

    private final ServerLevel level;
    private final int radius;        // chunk radius; total chunks = (2r+1)^2
    private final int concurrency;   // in-flight generation requests
    private final int centerX, centerZ; // center chunk coordinates
    private final int total;

    private int issued, inFlight, completed;
    /**
     * Incremented from future callbacks, which may run on other threads.
     */
    private final AtomicInteger failed = new AtomicInteger();
    /**
     * Callbacks only enqueue here. Ticket removal and counters are handled on the next tick.
     */
    private final ConcurrentLinkedQueue<ChunkPos> done = new ConcurrentLinkedQueue<>(); // completed requests
    /** Chunks whose ticket is held; finish releases those left when the run ends early. */
    private final Set<ChunkPos> ticketed = new HashSet<>();

    private int sx, sz;                   // spiral position relative to center
    private int dx = 0, dz = -1;          // initial step direction
    private long startNs;

    public Pregen(ServerLevel level, int radius, int concurrency, int centerX, int centerZ) {
        this.level = level;
        this.radius = radius;
        this.concurrency = concurrency;
        this.centerX = centerX;
        this.centerZ = centerZ;
        int side = 2 * radius + 1;
        // For example, radius 10 gives 21 × 21 = 441 chunks.
        this.total = side * side;
    }

    @Override public String label() {
        return "pregen_" + level.dimension().location().getPath() + "_r" + radius;
    }

    @Override public void setup(MinecraftServer s) {}

    /** Returns the current spiral point and advances one step. */
    private ChunkPos nextSpiral() {
        ChunkPos p = new ChunkPos(centerX + sx, centerZ + sz);
        // advance one step along the current spiral arm, turning when the corner condition hits
        if (sx == sz || (sx < 0 && sx == -sz) || (sx > 0 && sx == 1 - sz)) { int t = dx; dx = -dz; dz = t; }
        sx += dx; sz += dz;
        return p;
    }

    @Override
    public boolean tick(MinecraftServer server, boolean measuring, int tick) {
        // Does nothing and never finishes while settling.
        if (!measuring) return false; // pregen only runs while measuring
        // Throughput time starts at the first measuring tick.
        if (tick == 0) startNs = System.nanoTime();
        ServerChunkCache cc = level.getChunkSource();

        // retire finished chunks on the main thread before issuing new ones
        ChunkPos p;
        // Failed chunks are also counted in completed and reported in "chunks".
        while ((p = done.poll()) != null) { cc.removeRegionTicket(TICKET, p, 0, p); ticketed.remove(p); inFlight--; completed++; }
        while (inFlight < concurrency && issued < total) {
            ChunkPos c = nextSpiral();
            issued++; inFlight++;
            // The ticket is added before requesting the chunk, so it stays loaded while
            // generating.
            cc.addRegionTicket(TICKET, c, 0, c);
            ticketed.add(c);
            // errors count as completed too, so they release their window slot instead of hanging the run
            ((ServerChunkCacheInvoker) cc).vbench$getChunkFutureMainThread(c.x, c.z, ChunkStatus.FULL, true)
                    .whenComplete((r, e) -> {
                        if (e != null || r == null || !r.isSuccess()) failed.incrementAndGet();
                        done.add(c);
                    });
        }
        // pump main-thread chunk tasks within the per-tick budget
        long deadline = System.nanoTime() + PUMP_NS;
        while (System.nanoTime() < deadline && cc.pollTask()) pumpedTasks++;
        // Logs progress about every 10 seconds at 20 TPS.
        if (tick % 200 == 0 && tick > 0) VBench.LOG.info("[vbench] {}", progress());
        // Any newly completed chunk resets the watchdog.
        if (completed != lastCompleted) { lastCompleted = completed; stallTicks = 0; }
        else if (++stallTicks >= STALL_TICKS) {
            stalled = true;
            VBench.LOG.error("[vbench] pregen stalled: no chunk completed in {} ticks; ending scenario", STALL_TICKS);
            return true;
        }
        // Finishes only after every issued request has completed and its ticket has been released.
        return issued >= total && inFlight == 0; // all issued and none left in flight
    }

    @Override public String progress() {
        double s = (System.nanoTime() - startNs) / 1e9;
        return String.format("pregen %s: %d/%d chunks (%.1f%%), %.1f chunks/s, in flight %d, failed %d",
                level.dimension().location(), completed, total, 100.0 * completed / total,
                s > 0 ? completed / s : 0, inFlight, failed.get());
    }

    @Override
    public void finish(MinecraftServer server, Map<String, Object> into) {
        // A stall or an abort ends the run with requests in flight; their chunks are not kept loaded.
        for (ChunkPos c : ticketed) level.getChunkSource().removeRegionTicket(TICKET, c, 0, c);
        double s = (System.nanoTime() - startNs) / 1e9;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("dimension", level.dimension().location().toString());
        m.put("radius", radius);
        m.put("center_chunk", centerX + "," + centerZ);
        m.put("concurrency", concurrency);
        m.put("chunks", completed);
        m.put("failed", failed.get());
        m.put("stalled", stalled);
        m.put("seconds", s);
        // Includes failed chunks, measured over wall time from the first measuring tick.
        m.put("chunks_per_s", completed / s);
        m.put("main_thread_tasks_pumped", pumpedTasks);
        m.put("pump_ms_per_tick", PUMP_NS / 1e6);
        into.put("pregen", m);
    }
}
