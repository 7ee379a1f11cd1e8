package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** vbench spark on without the spark mod: the flag is reported and the run finalizes without waiting. */
class SparkAbsentTest {
    @Test
    void runWithoutSparkFinalizesAtOnce() throws Exception {
        TestServer host = TestServer.start("SparkAbsentTest", false);
        assertEquals(List.of("[vbench] spark profiling on (spark NOT loaded)"), host.command("vbench spark on"));
        host.command("vbench idle 1");
        SparkTest.ticksUntilFinish(host);
        host.ticks(1);
        assertFalse(Runner.busy());
        assertFalse(host.summary("idle_1s").has("spark_profile"));
        assertFalse(Files.exists(host.runDir("idle_1s").resolve("spark.log")));
    }
}
