/*
 * Launches the dedicated server in a separate JVM with the vbench agent and a startup JFR flag
 * planted in its game dir, sends vbench status and stop on stdin, and keeps the exit code and all
 * output for the two tests to check.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Load and startup JFR through the README's server start command, in a JVM of its own. */
class StartCommandTest {
    static Path dir;
    static String log;
    static int exit;

    /** Starts the dedicated server as the README does, with console lines on stdin. */
    static Process startServer(Path workDir, String... args) throws Exception {
        // Reuses the running JVM's java binary and class path; the vbench.agent system property
        // must name the agent, which is given the option server.
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--sun-misc-unsafe-memory-access=allow", "-javaagent:" + System.getProperty("vbench.agent") + "=server",
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", "--gameDir", workDir.toString(), "--port", "0"));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout so that one read collects every console line.
        return new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
    }

    @BeforeAll
    static void run() throws Exception {
        dir = Path.of("target", "it", "StartCommandTest").toAbsolutePath();
        // Clearing the dir first means the flag and JFR file checked later belong to this launch.
        TestServer.deleteTree(dir);
        Files.createDirectories(dir.resolve("vbench"));
        Files.writeString(dir.resolve("vbench/startup_jfr.flag"), "");
        Process p = startServer(dir);
        p.getOutputStream().write("vbench status\nstop\n".getBytes(StandardCharsets.UTF_8));
        // Closing stdin after the two lines ends console input; stop then shuts the server down so
        // that waitFor can return.
        p.getOutputStream().close();
        assertTrue(p.waitFor(90, TimeUnit.SECONDS), "server did not stop");
        log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exit = p.exitValue();
    }

    @Test
    void serverStartsWithTheModAndAnswersTheConsole() {
        assertEquals(0, exit, log);
        assertTrue(log.contains("[vbench] loaded; probes idle until a scenario runs (/vbench)"), log);
        assertTrue(log.contains("[vbench] idle | autorun inactive"), log);
        assertFalse(log.contains("Mixin failed"), log);
    }

    @Test
    void startupJfrFlagIsConsumedAndTheLaunchRecorded() throws Exception {
        // The flag file is gone afterwards, so the mod consumes it when it starts the recording.
        assertFalse(Files.exists(dir.resolve("vbench/startup_jfr.flag")));
        assertTrue(log.contains("[vbench] startup JFR recording started"), log);
        assertTrue(Files.size(dir.resolve("vbench_startup.jfr")) > 0);
    }
}
