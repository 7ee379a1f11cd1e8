/*
 * Runs server jobs against the spawn area of one server shared by every test: a start/stop run,
 * status, idle, abort, JFR and heap histograms. It also checks that each listed mixin target
 * carries an applied method. Every test expects the runner idle when it begins, so each one leaves
 * it idle. serverStoppingAbortsTheRun stops the shared server and is ordered last.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.torlatra.vbench.mixin.ServerChunkCacheInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The server jobs on the spawn area: load, status, start/stop, idle, abort, jfr and heaphisto. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerRunTest {
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start("ServerRunTest", false);
    }

    @Test
    void startStopWritesRunDirWithTickTables() throws Exception {
        assertEquals(List.of("[vbench] idle | autorun inactive"), host.command("vbench status"));
        // Stop with no run active is answered and changes nothing.
        assertEquals(List.of("[vbench] no manual/idle run active: idle"), host.command("/vbench stop"));

        host.command("vbench start probe");
        host.ticks(200);
        assertTrue(host.command("vbench status").get(0).startsWith("[vbench] MEASURE probe"));
        host.command("vbench stop");
        // Ticks until the runner goes idle after the stop, so the run dir is complete.
        host.ticksUntilIdle(10);

        Path run = host.runDir("probe");
        JsonObject summary = host.summary("probe");
        assertEquals("probe", summary.get("label").getAsString());
        assertTrue(summary.get("server_ticks").getAsInt() > 0);
        assertTrue(summary.get("window_s").getAsDouble() > 0);
        assertTrue(summary.getAsJsonObject("mspt").has("p99_ms"));
        for (String key : List.of("gc", "memory", "env", "tables")) assertTrue(summary.has(key), key);
        List<String> levelTick = Files.readAllLines(run.resolve("level_tick.csv"));
        assertTrue(levelTick.get(1).startsWith("minecraft:overworld,minecraft,"), levelTick.get(1));
        for (String table : List.of("entity_tick", "blockentity_tick", "random_tick", "scheduled_tick", "fluid_tick", "neighbor_update")) {
            assertTrue(Files.readAllLines(run.resolve(table + ".csv")).size() > 1, table);
        }
        // No player is logged in, so no packet is counted and the empty table writes no CSV.
        assertFalse(Files.exists(run.resolve("packets_sent.csv")));
        // last_run.txt holds the path of the newest run dir.
        assertEquals(run.toString(), Files.readString(host.vbench().resolve("last_run.txt")));
        assertTrue(Files.readString(host.vbench().resolve("status.json")).contains("\"phase\": \"IDLE\""));
    }

    @Test
    void everyMixinIsAppliedAndTheCommandRegistered() {
        for (String target : List.of("net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase",
                "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity",
                "net.minecraft.world.level.chunk.status.ChunkStatusTasks", "net.minecraft.network.Connection",
                "net.minecraft.world.level.material.FluidState", "net.minecraft.world.level.Level",
                "net.minecraft.server.MinecraftServer", "net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator",
                "net.minecraft.world.level.levelgen.placement.PlacedFeature", "net.minecraft.server.level.ServerLevel",
                "net.minecraft.world.level.levelgen.structure.Structure",
                "net.minecraft.world.level.levelgen.structure.StructureStart")) {
            // A declared method whose name contains "vbench$" is taken as the mark of an applied
            // mixin.
            assertTrue(Stream.of(forName(target).getDeclaredMethods()).anyMatch(m -> m.getName().contains("vbench$")), target);
        }
        // The chunk source must implement the invoker interface added to it.
        assertTrue(host.server.overworld().getChunkSource() instanceof ServerChunkCacheInvoker);
        assertTrue(host.server.getCommands().getDispatcher().getRoot().getChildren().containsKey("vbench"));
    }

    /**
     * Turns the checked exception into an AssertionError, so it can be used inside the loop.
     */
    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void idleSettlesUntilQuietThenMeasuresItsSeconds() throws Exception {
        // A length of 0 is rejected by the command's integer argument.
        assertTrue(host.command("vbench idle 0").get(0).startsWith("Integer must not be less than 1, found 0"));
        host.command("vbench idle 1");
        host.ticks(5);
        // Five ticks in, the idle run is still settling.
        assertTrue(host.command("vbench status").get(0).startsWith("[vbench] SETTLE idle_1s (5/0)"));
        host.ticksUntilIdle(400);
        JsonObject summary = host.summary("idle_1s");
        // Settling lasted at least 100 ticks.
        assertTrue(summary.get("settle_ticks").getAsInt() >= 100, "no chunk featured for 100 ticks");
        // 20 ticks measured; the ticks in which the probes switch on and off are not timed.
        assertEquals(19, summary.get("server_ticks").getAsInt());
    }

    @Test
    void abortKeepsPartialResultsOnlyWhileMeasuring() throws Exception {
        // A 30 s idle run aborted while it is still settling.
        host.command("vbench idle 30");
        host.ticks(10);
        assertEquals(List.of("[vbench] aborted: aborted by command", "[vbench] aborted"), host.command("vbench abort"));
        // Checks first that runs exists, since Files.list throws on a missing dir. No _idle_30s
        // dir may appear.
        assertFalse(Files.exists(host.vbench().resolve("runs")) && Files.list(host.vbench().resolve("runs"))
                .anyMatch(p -> p.toString().endsWith("_idle_30s")), "nothing written while settling");

        // Aborting during measurement keeps a summary with the abort reason.
        host.command("vbench start cut");
        host.ticks(20);
        host.command("vbench abort");
        assertEquals("aborted by command", host.summary("cut").get("aborted").getAsString());
        assertEquals("[vbench] idle | autorun inactive", host.command("vbench status").get(0));
    }

    @Test
    void jfrOnRecordsTheMeasurementWindow() throws Exception {
        // Switched on before the start, so the recording covers the measurement window, and
        // switched off once the runner is idle.
        host.command("vbench jfr on");
        host.command("vbench start recorded");
        host.ticks(20);
        host.command("vbench stop");
        host.ticksUntilIdle(10);
        host.command("vbench jfr off");
        assertEquals("profile.jfr", host.summary("recorded").get("jfr").getAsString());
        assertTrue(Files.size(host.runDir("recorded").resolve("profile.jfr")) > 0);
    }

    @Test
    void heapHistogramIsRefusedWhileBusy() throws Exception {
        host.command("vbench start busy");
        // A fresh start is settling, and heaphisto is refused with the current phase.
        assertTrue(host.command("vbench heaphisto x").get(0).startsWith("[vbench] busy: SETTLE busy"));
        host.command("vbench abort");
        // Accepted once the abort has left the runner idle.
        assertTrue(host.command("vbench heaphisto snap").get(0).startsWith("[vbench] heap histogram -> "));
        Path dir = host.runDir("heaphisto_snap");
        assertTrue(Files.readString(dir.resolve("histo.txt")).contains("java.lang.String"));
        JsonObject summary = host.summary("heaphisto_snap");
        assertEquals("server", summary.get("side").getAsString());
        // At least 25 chunks of the spawn area are loaded.
        assertTrue(summary.get("loaded_chunks").getAsInt() >= 25);
        assertTrue(summary.get("entities").getAsInt() > 0);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void serverStoppingAbortsTheRun() throws Exception {
        host.command("vbench start last");
        host.ticks(5);
        // Stopping mid-run still writes the run, with "server stopping" as its abort reason.
        host.server.stopServer();
        assertEquals("server stopping", host.summary("last").get("aborted").getAsString());
    }
}
