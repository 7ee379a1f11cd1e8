/*
 * Holds the global measurement state (named tables, histograms and a throughput counter) plus a
 * per-thread nested timer. Callers pair enter() with exit(): enter opens a fresh slot one level
 * deeper and returns the start time. exit closes that slot, adds the full duration to the parent's
 * slot, and records total and self time in a Stat, where self time is total minus time spent in
 * nested sections. resetAll clears every table in ALL and the three histograms.
 */
package dev.torlatra.vbench.probe;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static timing API: measurement tables, histograms and the nested enter/exit timer.
 */
public final class Probe {
    /** Single global gate. */
    public static volatile boolean ON = false;

    /**
     * The boolean selects a weak-key identity map in Table, and the last argument names what one
     * measurement covers.
     */
    public static final Table STAGE = new Table("worldgen_stage", false, "chunk");
    public static final Table NOISE = new Table("worldgen_noise", false, "chunk");
    public static final Table FEATURE = new Table("feature", true, "chunk");
    public static final Table STRUCTURE_START = new Table("structure_start", true, "chunk");
    public static final Table STRUCTURE_PLACE = new Table("structure_place", true, "chunk");
    public static final Table LEVEL_TICK = new Table("level_tick", true, "tick");
    public static final Table BE_TICK = new Table("blockentity_tick", true, "tick");
    public static final Table ENTITY_TICK = new Table("entity_tick", true, "tick");
    public static final Table RANDOM_TICK = new Table("random_tick", true, "tick");
    public static final Table SCHEDULED_TICK = new Table("scheduled_tick", true, "tick");
    public static final Table FLUID_TICK = new Table("fluid_tick", true, "tick");
    public static final Table NEIGHBOR = new Table("neighbor_update", true, "tick");
    public static final Table PACKETS = new Table("packets_sent", false, "tick");
    // client-side tables
    public static final Table CLIENT_ENTITY_TICK = new Table("client_entity_tick", true, "tick");
    public static final Table BE_RENDER = new Table("blockentity_render", true, "frame");
    public static final Table ENTITY_RENDER = new Table("entity_render", true, "frame");

    /**
     * resetAll iterates only this list, so a table left out of it is never cleared.
     */
    public static final List<Table> ALL = List.of(STAGE, NOISE, FEATURE, STRUCTURE_START, STRUCTURE_PLACE,
            LEVEL_TICK, BE_TICK, ENTITY_TICK, RANDOM_TICK, SCHEDULED_TICK, FLUID_TICK, NEIGHBOR, PACKETS,
            CLIENT_ENTITY_TICK, BE_RENDER, ENTITY_RENDER);

    // Throughput counter (not timed, no enter/exit)
    public static final AtomicLong CHUNKS_FEATURED = new AtomicLong();

    // Server-tick (MSPT), client-frame and client-tick distributions
    public static final Hist MSPT = new Hist();
    public static final Hist FRAME = new Hist();
    public static final Hist CLIENT_TICK = new Hist();

    /**
     * Each thread keeps its own depth and child totals, so nesting on one thread never mixes with
     * another's.
     */
    private static final ThreadLocal<Ctx> CTX = ThreadLocal.withInitial(Ctx::new);

    private static final class Ctx {
        long[] child = new long[128];   // child[d] = accumulated duration of children at depth d
        int depth;
    }

    private Probe() {}

    /** Opens a timed section. Returns the start timestamp. */
    public static long enter() {
        Ctx c = CTX.get();
        int d = ++c.depth;
        // Depth starts at 0 and slot 0 is never opened; reaching depth 128 grows the array to 256.
        if (d >= c.child.length) c.child = Arrays.copyOf(c.child, d * 2);
        // Clears child time left by an earlier section at the same depth.
        c.child[d] = 0L;
        return System.nanoTime();
    }

    /** Closes a timed section and records it under {@code key} in the table. */
    public static void exit(Table t, Object key, long t0) {
        exit(t.get(key), t0);
    }

    public static void exit(Stat s, long t0) {
        long delta = System.nanoTime() - t0;
        Ctx c = CTX.get();
        // Post-decrement: d is the depth of the section being closed.
        int d = c.depth--;
        // A 10 ms section whose nested sections took 7 ms records self time 3 ms.
        long self = delta - c.child[d];
        // Depth 1 is the outermost section, so there is no parent slot to charge.
        if (d > 1) c.child[d - 1] += delta;
        s.add(delta, self < 0 ? 0 : self);
    }

    public static void resetAll() {
        for (Table t : ALL) t.reset();
        MSPT.reset();
        FRAME.reset();
        CLIENT_TICK.reset();
    }
}
