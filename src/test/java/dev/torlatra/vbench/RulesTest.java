/*
 * Checks without a server the rules the run tables rest on. These are self and total time in
 * nested Probe sections, Hist percentiles and reset, Table reset, Dumper's CSV figures and folding
 * of keys, and Names.namespace. Dumper reads the shared Probe tables and MSPT, so Probe.resetAll
 * comes first.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.torlatra.vbench.probe.Hist;
import dev.torlatra.vbench.probe.Probe;
import dev.torlatra.vbench.probe.Stat;
import dev.torlatra.vbench.probe.Table;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rules the run tables rest on: probe nesting, percentiles, table reset, CSV figures, names. */
class RulesTest {

    @Test
    void nestedSectionsChargeChildTimeToTheParentOnly() throws Exception {
        Table t = new Table("t", false, "tick");
        // Each enter returns a start token for its matching exit. The inner section is exited
        // before the outer one.
        long outer = Probe.enter();
        long inner = Probe.enter();
        Thread.sleep(20);
        Probe.exit(t, "inner", inner);
        Probe.exit(t, "outer", outer);
        Stat o = t.get("outer"), i = t.get("inner");
        assertTrue(o.totalNs.sum() >= i.totalNs.sum());
        // The outer total includes the 20 ms sleep, but its self time stays under 10 ms because
        // child time is taken off the parent.
        assertTrue(o.selfNs.sum() < 10_000_000L, "outer self excludes the 20 ms child");
        // A section with no children has self time equal to total time.
        assertEquals(i.totalNs.sum(), i.selfNs.sum());
        long next = Probe.enter();
        Probe.exit(t, "next", next);
        // A section entered after the outer one closed has no child time carried over.
        assertTrue(t.get("next").selfNs.sum() < 10_000_000L, "a new top-level section starts with no child time");
    }

    @Test
    void histogramPercentilesAndGrowth() {
        Hist h = new Hist();
        // An empty histogram reports only its count.
        assertEquals(Map.of("count", 0), h.summary());
        // Ten samples of 10 to 100 ms. p50 is the 6th value, 60 ms. p90 and p99 are both 100 ms.
        // Five values, 60 to 100, lie over 50 ms.
        for (int v = 1; v <= 10; v++) h.add(v * 10_000_000L);
        Map<String, Object> s = h.summary();
        assertEquals(60.0, s.get("p50_ms"));
        assertEquals(100.0, s.get("p90_ms"));
        assertEquals(100.0, s.get("p99_ms"));
        assertEquals(5, s.get("over_50ms"));
        // 10,000 more samples, and size counts all 10,010.
        for (int i = 0; i < 10_000; i++) h.add(1);
        assertEquals(10_010, h.size());
        h.reset();
        assertEquals(0, h.size());
    }

    @Test
    void resetDropsRowsAndOldStatsNoLongerReport() {
        Table t = new Table("t", true, "tick");
        Stat before = t.get("k");
        before.count();
        t.reset();
        // A Stat fetched before the reset is detached: counting on it adds no row to the table.
        before.count();
        assertTrue(t.snapshot().isEmpty());
        assertFalse(t.get("k") == before);
        // After the reset get hands out a new Stat, and the same one on every later call.
        assertSame(t.get("k"), t.get("k"));
    }

    @Test
    void dumpFoldsKeysByNameAndWritesPerUnitFigures(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        Probe.resetAll();
        // 1000 ticks of 1 ms each, which become server_ticks 1000.
        for (int i = 0; i < 1000; i++) Probe.MSPT.add(1_000_000L);
        ResourceKey<Level> overworld = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
        long t0 = Probe.enter();
        Probe.exit(Probe.LEVEL_TICK, overworld, t0);
        t0 = Probe.enter();
        Probe.exit(Probe.LEVEL_TICK, "minecraft:overworld", t0);
        // A key holding a comma and quotes, to check CSV quoting: the field is wrapped in quotes
        // and inner quotes are doubled.
        Probe.PACKETS.get("clientbound a,\"b\"").count();
        Map<String, Object> summary = new HashMap<>();
        // A window of 10,000,000,000 ns, which is 10 s.
        Dumper.dump(new WorldgenData().access(), dir, summary, 10_000_000_000L);

        List<String> level = Files.readAllLines(dir.resolve("level_tick.csv"));
        assertEquals(2, level.size(), "a ResourceKey and a String of the same name fold into one row");
        assertTrue(level.get(1).startsWith("minecraft:overworld,minecraft,2,"), level.get(1));
        String[] cols = level.get(1).split(",");
        double totalMs = Double.parseDouble(cols[3]);
        // per_tick_us is totalMs × 1000 µs over 1000 ticks. For example, 2 ms total gives 2 µs per
        // tick.
        assertEquals(totalMs * 1000 / 1000, Double.parseDouble(cols[7]), 0.01, "per_tick_us over 1000 ticks");
        // pct_window is totalMs over 10,000 ms × 100, that is totalMs / 100.
        assertEquals(totalMs / 100, Double.parseDouble(cols[8]), 0.001, "pct_window of 10 s");
        assertEquals("\"clientbound a,\"\"b\"\"\",,1,0.000,0.000,0.00,0.000,0.00,0.000",
                Files.readAllLines(dir.resolve("packets_sent.csv")).get(1));
        assertFalse(Files.exists(dir.resolve("entity_tick.csv")), "empty tables write no CSV");
        JsonObject json = JsonParser.parseString(Files.readString(dir.resolve("summary.json"))).getAsJsonObject();
        assertEquals(1000, json.get("server_ticks").getAsInt());
        assertEquals(10.0, json.get("window_s").getAsDouble());
    }

    @Test
    void namespaceSkipsPrefixesAndComposites() {
        // Prefixes such as configured/ and inline/ are skipped. Unregistered names and composite
        // keys with "|" give an empty namespace.
        assertEquals("minecraft", Names.namespace("minecraft:stone"));
        assertEquals("minecraft", Names.namespace("configured/minecraft:ore"));
        assertEquals("mod", Names.namespace("inline/mod:disk"));
        assertEquals("minecraft", Names.namespace("minecraft:a/b"));
        assertEquals("", Names.namespace("unregistered/a.B"));
        assertEquals("", Names.namespace("features|minecraft:overworld"));
    }
}
