package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: status, and a manual start/stop run that fills the level tick tables. */
class ServerRunTest {
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start("ServerRunTest", false);
    }

    @Test
    void startStopWritesRunDirWithTickTables() throws Exception {
        assertEquals(List.of("[vbench] idle | autorun inactive"), host.command("vbench status"));
        assertEquals(List.of("[vbench] no manual/idle run active: idle"), host.command("/vbench stop"));

        host.command("vbench start probe");
        host.ticks(200);
        assertTrue(host.command("vbench status").get(0).startsWith("[vbench] MEASURE probe"));
        host.command("vbench stop");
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
        assertFalse(Files.exists(run.resolve("packets_sent.csv")));
        assertEquals(run.toString(), Files.readString(host.vbench().resolve("last_run.txt")));
        assertTrue(Files.readString(host.vbench().resolve("status.json")).contains("\"phase\": \"IDLE\""));
    }
}
