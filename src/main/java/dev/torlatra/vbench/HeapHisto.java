/*
 * Takes a class-by-class histogram of the live heap through the DiagnosticCommand MBean and times
 * how long that takes. It writes the raw text to histo.txt and a pretty-printed JSON summary to
 * summary.json, both in a new timestamped directory under Runner.ROOT/runs. dump returns that
 * directory. With a null server, only heap figures and side "client" are recorded. With a server,
 * it also records loaded chunk and entity totals summed over every level.
 */
package dev.torlatra.vbench;

import com.google.gson.GsonBuilder;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.management.ObjectName;

import net.minecraft.server.MinecraftServer;

/**
 * "What is actually in the heap": a class-by-class histogram via the
 * com.sun.management HotSpot diagnostic MBean, written into the regular
 * vbench run dir together with a small summary.
 */
public final class HeapHisto {
    private HeapHisto() {
    }

    public static Path dump(MinecraftServer server, String label) throws Exception {
        long t = System.nanoTime();
        // The operation takes one String[] of options, so the arguments wrap an empty array and
        // the signature names the String[] class; JMX picks the operation by that signature, and
        // the returned text is cast to String.
        String histogram = (String) ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.sun.management:type=DiagnosticCommand"),
                "gcClassHistogram",
                new Object[] {new String[0]},
                new String[] {String[].class.getName()});
        // Integer division truncates to whole milliseconds, e.g. 1_499_999_999 ns becomes 1499.
        long ms = (System.nanoTime() - t) / 1_000_000;
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The stamp has one-second resolution, so two dumps with the same label in the same second
        // share a directory, and their files are overwritten.
        Path out = Runner.ROOT.resolve("runs").resolve(stamp + "_heaphisto_" + label);
        Files.createDirectories(out);
        Files.writeString(out.resolve("histo.txt"), histogram, StandardCharsets.UTF_8);
        Runtime r = Runtime.getRuntime();
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("label", "heaphisto_" + label);
        summary.put("histogram_ms", ms);
        // Heap use is sampled after the histogram has run, in whole MiB with truncation, e.g.
        // 1_572_864 bytes gives 1.
        summary.put("heap_used_after_histo_mb", (r.totalMemory() - r.freeMemory()) / (1024 * 1024));
        summary.put("heap_max_mb", r.maxMemory() / (1024 * 1024));
        summary.put("side", server == null ? "client" : "server");
        if (server != null) {
            summary.put("loaded_chunks", StreamSupport.stream(server.getAllLevels().spliterator(), false)
                    .mapToInt(l -> l.getChunkSource().getLoadedChunksCount())
                    .sum());
            summary.put("entities", StreamSupport.stream(server.getAllLevels().spliterator(), false)
                    .mapToLong(l -> l.getAllEntities().spliterator().getExactSizeIfKnown())
                    .sum());
        }
        Files.writeString(out.resolve("summary.json"), new GsonBuilder().setPrettyPrinting().create().toJson(summary), StandardCharsets.UTF_8);
        return out;
    }
}
