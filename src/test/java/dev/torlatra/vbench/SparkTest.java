/*
 * Runs one idle benchmark with spark profiling on and checks what it leaves: the class shares one
 * server started with spark loaded, the run is ticked to its finish and then polled until the
 * runner is free, and the profile named in summary.json and the run dir's spark.log are read back.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** vbench spark on with the spark stand-in loaded: a run drives the profiler and keeps its profile and log. */
class SparkTest {
    static TestServer host;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start("SparkTest", true);
    }

    /** Ticks the run on until its measure window has ended (settling waits for chunk generation to go quiet). */
    static void ticksUntilFinish(TestServer host) {
        // Capped at 4000 ticks so that a run which never reaches FINISH fails the later asserts
        // rather than hanging.
        for (int i = 0; i < 4000 && !Runner.status().startsWith("FINISH"); i++) host.ticks(1);
    }

    @Test
    void idleRunKeepsSparkProfileAndLog() throws Exception {
        assertEquals(List.of("[vbench] spark profiling on (spark present)"), host.command("vbench spark on"));
        // before and after bracket the run in wall-clock time, and the profile's start and stop
        // must fall between them.
        long before = System.currentTimeMillis();
        host.command("vbench idle 1");
        ticksUntilFinish(host);
        long after = System.currentTimeMillis();
        host.ticks(1);
        assertTrue(Runner.busy(), "the run waits until the profile is a second old");
        // Up to 100 ticks, each followed by 50 ms of sleep, so about five seconds of real time,
        // because the wait is on the profile's age and not on ticks.
        for (int i = 0; i < 100 && Runner.busy(); i++) {
            host.ticks(1);
            Thread.sleep(50);
        }
        assertFalse(Runner.busy());

        Path run = host.runDir("idle_1s");
        String name = host.summary("idle_1s").get("spark_profile").getAsString();
        Properties profile = new Properties();
        try (Reader in = Files.newBufferedReader(run.resolve(name))) {
            profile.load(in);
        }
        assertEquals("idle_1s", profile.getProperty("comment"));
        assertEquals("4", profile.getProperty("interval_ms"));
        long start = Instant.parse(profile.getProperty("start")).toEpochMilli();
        long stop = Instant.parse(profile.getProperty("stop")).toEpochMilli();
        assertTrue(before <= start && start <= stop && stop <= after, profile.toString());
        assertEquals(stop - start, Long.parseLong(profile.getProperty("window_ms")));

        List<String> log = Files.readAllLines(run.resolve("spark.log"));
        // The first five lines are the console exchange: a cancel, the start at 4 ms and the stop
        // that saves with the run label as comment; the sixth and last line names the saved file.
        assertEquals(List.of("> spark profiler cancel", "There is no profiler running",
                "> spark profiler start --interval 4", "Profiler started (interval 4 ms)",
                "> spark profiler stop --save-to-file --comment idle_1s"), log.subList(0, 5));
        assertTrue(log.get(5).endsWith(name) && log.size() == 6, log.toString());
    }
}
