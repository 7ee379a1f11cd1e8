/*
 * Writes an autorun.json queue before anyone joins, then logs in a LoopbackPlayer and follows the
 * queue tick by tick through vbench status, Runner.busy and the chat lines that player receives. A
 * warmup of 1 s is 20 ticks, after which the flight runs. The "wait 1" then holds for 20 ticks,
 * "wait 1.5" is dropped, and the idle run follows. When the queue ends the test expects a done
 * flag, an autorun_done event in status.json and a done marker in chat, and with "quit" true the
 * server halts 600 ticks later.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Autorun: autorun.json taken at the first login, run in order, announced, then the server halted. */
class AutorunTest {
    @Test
    void autorunRunsItsQueueAfterTheFirstLoginThenQuits() throws Exception {
        TestServer host = TestServer.start("AutorunTest", false);
        Files.createDirectories(host.vbench());
        Files.writeString(host.vbench().resolve("autorun.json"),
                "{\"quit\": true, \"warmupSeconds\": 1, \"commands\": [\"vbench flight 1 20 100 0\", \"wait 1\", \"wait 1.5\", \"vbench idle 1\"]}");
        try (LoopbackPlayer player = new LoopbackPlayer(host)) {
            assertFalse(Files.exists(host.vbench().resolve("autorun.json")));
            assertTrue(Files.exists(host.vbench().resolve("autorun.consumed.json")));
            // The login tick counted the first of the 20 warmup ticks.
            assertEquals(List.of("[vbench] idle | autorun active (4 queued, wait 19)"), host.command("vbench status"));
            // The login tick plus these 19 complete the 20 warmup ticks, but the flight starts
            // only on the next tick.
            host.ticks(19);
            assertFalse(Runner.busy());
            host.ticks(1);
            assertTrue(Runner.busy(), "the flight runs");
            host.ticksUntilIdle(400);
            // Two entries are left, "wait 1.5" and the idle run, while "wait 1" counts down its 20
            // ticks.
            assertEquals(List.of("[vbench] idle | autorun active (2 queued, wait 20)"), host.command("vbench status"));
            // 21 ticks use up the 20-tick wait without starting the idle run, and one more tick
            // starts it.
            host.ticks(21);
            assertFalse(Runner.busy(), "the wait that is not a whole number is skipped");
            host.ticks(1);
            assertTrue(Runner.busy(), "the idle run, gated by the flight and the wait");

            Path done = host.vbench().resolve("autorun_done.flag");
            // Polls one tick at a time, for at most 4000 ticks, until the idle run and the queue
            // finish.
            for (int i = 0; i < 4000 && !Files.exists(done); i++) host.ticks(1);
            assertTrue(Files.exists(done));
            assertTrue(Files.readString(host.vbench().resolve("status.json")).contains("\"event\": \"autorun_done\""));
            player.await("system_chat [vbench:done]");
            String flight = "flight_overworld_20bps_1s";
            assertEquals(List.of("[vbench:begin] " + flight, "[vbench:end] " + flight, "[vbench:begin] idle_1s",
                    "[vbench:end] idle_1s", "[vbench:done]"), player.chat());

            // The server still runs after 600 ticks, and the 601st stops it.
            host.ticks(600);
            assertTrue(host.server.isRunning());
            host.ticks(1);
            assertFalse(host.server.isRunning(), "halted 600 ticks after the queue ended");
        }
    }
}
