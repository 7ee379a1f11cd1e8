/*
 * Produces a run's artifacts in a directory: one CSV per non-empty probe table plus summary.json.
 * gcSnapshot captures collector counters and one thread's allocated bytes; gcDelta compares two
 * snapshots taken at a window's edges and yields per-collector deltas and an allocation rate. dump
 * resolves and merges table rows, sorts them by total time and scales them by that table's unit
 * count, then adds window-wide figures to the caller's summary map before writing it.
 */
package dev.torlatra.vbench;

import com.google.gson.GsonBuilder;
import com.sun.management.ThreadMXBean;

import dev.torlatra.vbench.probe.Probe;
import dev.torlatra.vbench.probe.Stat;
import dev.torlatra.vbench.probe.Table;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

/**
 * Turns the raw probe tables + JVM counters into run artifacts.
 *
 * <p>Attribution math: each table's per-unit column divides by that table's unit --
 * server ticks, rendered frames or decorated chunks.</p>
 */
public final class Dumper {

    private Dumper() {
    }

    /**
     * Collectors maps each GC name to {collection count, collection time in ms}; threadAlloc is -1
     * when per-thread allocation could not be read.
     */
    public record GcSnap(Map<String, long[]> collectors, long threadAlloc, String threadName) {
    }

    public static GcSnap gcSnapshot(MinecraftServer server) {
        return gcSnapshot(server.getRunningThread());
    }

    public static GcSnap gcSnapshot(Thread measuredThread) {
        Map<String, long[]> collectors = new LinkedHashMap<>();
        for (var bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            collectors.put(bean.getName(), new long[]{bean.getCollectionCount(), bean.getCollectionTime()});
        }
        long alloc = -1;
        // Per-thread allocated bytes are only available through the com.sun extension of the
        // thread bean; otherwise alloc stays -1 and gcDelta omits the rate.
        if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean threads) {
            alloc = threads.getThreadAllocatedBytes(measuredThread.threadId());
        }
        return new GcSnap(collectors, alloc, measuredThread.getName());
    }

    /** GC + allocation-rate deltas over a window of {@code windowSeconds}. */
    public static Map<String, Object> gcDelta(GcSnap start, GcSnap end, double windowSeconds) {
        Map<String, Object> out = new LinkedHashMap<>();
        end.collectors.forEach((name, now) -> {
            // A collector absent from the start snapshot counts from zero, so its whole total
            // shows up as the delta.
            long[] then = start.collectors.getOrDefault(name, new long[2]);
            out.put(name, Map.of(
                "collections", now[0] - then[0],
                "time_ms", now[1] - then[1]));
        });
        // Example: 600 MiB allocated over a 60 s window gives 10.0 MB/s. A zero window gives
        // Infinity or NaN, which writeSummary's Gson setup can still write.
        if (start.threadAlloc >= 0) {
            out.put("server_thread_alloc_mb_per_s",
                (end.threadAlloc - start.threadAlloc) / 1048576.0 / windowSeconds);
            out.put("alloc_thread", start.threadName);
        }
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates to whole MiB.
        out.put("heap_used_mb_at_end", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        out.put("heap_max_mb", rt.maxMemory() / (1024 * 1024));
        return out;
    }

    /** Old-gen usage after the last GC, then heap usage after a forced full GC. */
    public static Map<String, Object> liveHeap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (var pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Only pools whose name contains "Old Gen" count; if several match, the last one wins,
            // and with none the key is absent.
            if (pool.getName().contains("Old Gen") && pool.getCollectionUsage() != null) {
                out.put("old_gen_after_last_gc_mb", pool.getCollectionUsage().getUsed() / (1024 * 1024));
            }
        }
        long t0 = System.nanoTime();
        // System.gc is only a request to the JVM; full_gc_ms times the call, not a confirmed
        // collection.
        System.gc();
        out.put("full_gc_ms", (System.nanoTime() - t0) / 1_000_000);
        Runtime rt = Runtime.getRuntime();
        out.put("live_heap_after_full_gc_mb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        out.put("heap_max_mb", rt.maxMemory() / (1024 * 1024));
        return out;
    }

    /** Total chunks decorated = sum of the 'features|' stage probe's call counts. */
    public static long chunksDecorated() {
        long total = 0;
        for (var e : Probe.STAGE.snapshot()) {
            // Keys that are not Strings are skipped; each call of a features| stage counts as one
            // decorated chunk.
            if (e.getKey() instanceof String k && k.startsWith("features|")) {
                total += e.getValue().calls.sum();
            }
        }
        return total;
    }

    public static void dump(MinecraftServer server, Path dir, Map<String, Object> summary,
                            long windowNanos) throws IOException {
        dump(server.registryAccess(), dir, summary, windowNanos);
    }

    public static void dump(RegistryAccess access, Path dir,
                            Map<String, Object> summary, long windowNanos) throws IOException {
        Files.createDirectories(dir);
        // Unit counts are taken once before the loop so every table divides by the same snapshot.
        long ticks = Probe.MSPT.size();
        long frames = Probe.FRAME.size();
        long chunksDecorated = chunksDecorated();

        Map<String, Object> tableSummaries = new LinkedHashMap<>();
        for (Table table : Probe.ALL) {
            List<Map.Entry<Object, Stat>> rows = table.snapshot();
            if (rows.isEmpty()) {
                continue;
            }
            // Resolve keys to readable names, folding keys that collide after resolution.
            Map<String, Stat> folded = new LinkedHashMap<>();
            for (var e : rows) {
                // Distinct raw keys that resolve to the same name merge into one Stat, so a name
                // appears once in the CSV.
                Stat into = folded.computeIfAbsent(Names.of(e.getKey(), access), n -> new Stat());
                e.getValue().mergeInto(into);
            }
            long units = switch (table.unit) {
                case "tick" -> ticks;
                case "frame" -> frames;
                case "chunk" -> chunksDecorated;
                // An unknown unit gives 0, which makes the per-unit column print 0.00.
                default -> 0L;
            };
            List<Map.Entry<String, Stat>> sorted = new ArrayList<>(folded.entrySet());
            // Rows are sorted by total nanoseconds, largest first.
            sorted.sort((a, b) -> Long.compare(b.getValue().totalNs.sum(), a.getValue().totalNs.sum()));

            long totalNsOfTable = 0;
            try (Writer out = Files.newBufferedWriter(dir.resolve(table.name + ".csv"), StandardCharsets.UTF_8)) {
                out.write("name,namespace,calls,total_ms,self_ms,mean_us,max_ms,per_" + table.unit + "_us,pct_window\n");
                for (var e : sorted) {
                    Stat s = e.getValue();
                    long calls = s.calls.sum();
                    long total = s.totalNs.sum();
                    totalNsOfTable += total;
                    // Example: total 5,000,000 ns over 1000 calls, 100 ticks and a 1 s window
                    // gives total_ms 5.000, mean_us 5.00, per_tick_us 50.00, pct_window 0.500.
                    // Locale.ROOT keeps the decimal point a dot, so the commas stay field
                    // separators.
                    out.write(String.format(Locale.ROOT, "%s,%s,%d,%.3f,%.3f,%.2f,%.3f,%.2f,%.3f%n",
                        csv(e.getKey()),
                        csv(Names.namespace(e.getKey())),
                        calls,
                        total / 1e6,
                        s.selfNs.sum() / 1e6,
                        calls == 0 ? 0.0 : total / 1e3 / calls,
                        s.maxNs.get() / 1e6,
                        units == 0 ? 0.0 : total / 1e3 / units,
                        windowNanos == 0 ? 0.0 : total * 100.0 / windowNanos));
                }
            }
            // The table summary records the number of folded keys and the sum of their totals.
            tableSummaries.put(table.name, Map.of(
                "keys", sorted.size(),
                "total_ms", totalNsOfTable / 1e6));
        }

        summary.put("window_s", windowNanos / 1e9);
        summary.put("server_ticks", ticks);
        summary.put("mspt", Probe.MSPT.summary());
        summary.put("frames", frames);
        summary.put("frame_time", Probe.FRAME.summary());
        summary.put("client_tick", Probe.CLIENT_TICK.summary());
        // avg_fps is written only when frames were rendered, so a run with no frames has no FPS
        // entry.
        if (frames > 0) {
            summary.put("avg_fps", frames / (windowNanos / 1e9));
        }
        summary.put("chunks_decorated", chunksDecorated);
        if (chunksDecorated > 0) {
            summary.put("chunks_decorated_per_s", chunksDecorated / (windowNanos / 1e9));
        }
        summary.put("tables", tableSummaries);
        writeSummary(dir, summary);
    }

    /** Writes summary.json; the runner calls it again when spark's profile arrives later. */
    static void writeSummary(Path dir, Map<String, Object> summary) throws IOException {
        try (Writer out = Files.newBufferedWriter(dir.resolve("summary.json"), StandardCharsets.UTF_8)) {
            // serializeSpecialFloatingPointValues lets NaN and Infinity, such as rates over a zero
            // window, be written instead of making Gson throw.
            GsonBuilder gson = new GsonBuilder().setPrettyPrinting()
                .serializeSpecialFloatingPointValues();
            gson.create().toJson(summary, out);
        }
    }

    private static String csv(String value) {
        // A value containing a comma or quote is wrapped in quotes with inner quotes doubled, e.g.
        // a"b,c becomes "a""b,c".
        if (value.contains(",") || value.contains("\"")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
