/*
 * Runs one benchmark scenario at a time as a static state machine advanced by tick. start calls
 * the scenario's setup and enters SETTLE, where the scenario ticks unmeasured for its settle ticks
 * and optionally until feature placement goes quiet. beginMeasure resets the probes, takes a GC
 * baseline and starts spark and JFR if enabled. MEASURE passes the measured flag and tick index
 * until the scenario reports done. endMeasure stops the profilers, fills the summary and dumps it
 * into a timestamped run directory. FINISH waits for spark's saved profile or a timeout, then
 * finalizeRun returns to IDLE. abort can end a run from any phase, and status.json is rewritten at
 * transitions.
 */
package dev.torlatra.vbench;

import com.google.gson.GsonBuilder;

import dev.torlatra.vbench.probe.Probe;
import dev.torlatra.vbench.scenario.Scenario;
import dev.torlatra.vbench.scenario.Zoo;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** Drives one scenario at a time in a strict lifecycle: settle -> measure -> finalize. */
public final class Runner {
    /**
     * Every output of the runner, including runs, status.json, last_run.txt and the render failure
     * log, lives under this directory in the game dir.
     */
    public static final Path ROOT = FMLPaths.GAMEDIR.get().resolve("vbench");

    private enum Phase {
        IDLE, SETTLE, MEASURE, FINISH
    }

    /** Ticks to wait for spark to save its profile before finalizing anyway. */
    private static final int SPARK_SAVE_WAIT_TICKS = 600;

    /**
     * Read only in start, and effective only when the spark mod is loaded.
     */
    public static boolean useSpark = true;
    /** Managed JFR over the same window, off by default. */

    public static boolean useJfr = false;
    // Settling until quiet waits until no new chunks have been featured for a while.
    private static final int QUIET_TICKS = 100; // 5 s of silence
    private static final int QUIET_MAX_EXTRA_TICKS = 3600; // cap on settle ticks beyond settleTicks()
    /**
     * Starts at -1 so the first quiet() call always sees a change and resets the counter.
     */
    private static long lastFeatured = -1L;
    private static int quietTicks;

    private static Phase phase = Phase.IDLE;
    private static Scenario sc;
    /**
     * Reused per phase: settle ticks done, then the measured tick index, then ticks spent waiting
     * in FINISH.
     */
    private static int phaseTicks;
    private static long t0;
    private static boolean spark;
    private static Dumper.GcSnap gc0;
    private static Map<String, Object> summary;
    private static Path runDir;
    /**
     * The command source that started the run; say echoes progress to it as well as to the log.
     */
    private static CommandSourceStack reporter;

    private Runner() {
    }

    public static boolean busy() {
        return phase != Phase.IDLE;
    }

    public static Scenario current() {
        return sc;
    }

    /**
     * In SETTLE the text reads like "SETTLE label (40/200)" followed by the scenario's progress.
     */
    public static String status() {
        if (sc == null) {
            return "idle";
        }
        return phase + " " + sc.label()
                + (phase == Phase.SETTLE ? " (" + phaseTicks + "/" + sc.settleTicks() + ")" : "")
                + " " + sc.progress();
    }

    public static void start(MinecraftServer server, Scenario scenario, CommandSourceStack source) throws Exception {
        if (busy()) {
            throw new IllegalStateException("already running: " + status());
        }
        // Setup runs before any field is assigned, so if it throws, the runner stays idle and no
        // status is written.
        scenario.setup(server); // may throw; phase stays IDLE then
        sc = scenario;
        reporter = source;
        // Whether spark is used is fixed for the whole run here, even if useSpark changes later.
        spark = useSpark && SparkBridge.available();
        phaseTicks = 0;
        quietTicks = 0;
        lastFeatured = -1L;
        summary = new LinkedHashMap<>();
        summary.put("label", scenario.label());
        summary.put("started", LocalDateTime.now().toString());
        phase = Phase.SETTLE;
        say("started " + scenario.label() + (scenario.settleTicks() > 0
                ? ", settling " + scenario.settleTicks() + " ticks" : ""));
        writeStatus();
    }

    public static void tick(MinecraftServer server) {
        if (phase == Phase.IDLE) {
            return;
        }
        try {
            if (phase == Phase.SETTLE) {
                // quiet() is only reached after the fixed settle ticks have run, because of the
                // short-circuit. With settleTicks 200 and no features being placed, the call at
                // phaseTicks 200 resets the counter, and the counter reaches 100 at phaseTicks
                // 300. Settling always ends by 200 + 3600 = 3800 ticks.
                if (phaseTicks < sc.settleTicks() || (sc.settleUntilQuiet() && !quiet())) {
                    sc.tick(server, false, 0);
                    phaseTicks++;
                    return;
                }
                summary.put("settle_ticks", phaseTicks);
                // Marks a run whose settling hit the cap; the flag is also set when quiet was
                // reached on that same tick.
                if (sc.settleUntilQuiet() && phaseTicks >= sc.settleTicks() + QUIET_MAX_EXTRA_TICKS) {
                    summary.put("settle_quiet_timeout", true);
                }
                // beginMeasure switches to MEASURE, and control falls into the MEASURE block
                // below, so the first measured tick runs in this same server tick.
                beginMeasure(server);
            }
            if (phase == Phase.MEASURE) {
                // The scenario gets the index before the increment, so it counts from 0; status is
                // rewritten every 100 measured ticks.
                boolean done = sc.tick(server, true, phaseTicks++);
                if (phaseTicks % 100 == 0) {
                    writeStatus();
                }
                if (done) {
                    endMeasure(server);
                }
                return;
            }
            if (phase == Phase.FINISH) {
                phaseTicks++;
                // Without spark, the run is finalized on the first FINISH tick. Otherwise it waits
                // until the profile is collected or more than 600 wait ticks have passed, polling
                // the directory each tick.
                if (!spark || collectSparkProfile() || phaseTicks > SPARK_SAVE_WAIT_TICKS) {
                    finalizeRun();
                }
            }
        } catch (Throwable t) {
            VBench.LOG.error("[vbench] scenario failed", t);
            say("scenario failed: " + t);
            // Any exception in any phase ends the run through abort, which in MEASURE still writes
            // the partial results.
            abort(server, "exception: " + t);
        }
    }

    /** Settled = no new features placed for a while, or the limit was reached. */
    private static boolean quiet() {
        // The runner counts consecutive calls in which the featured-chunk counter did not change;
        // any change sets that count back to 0.
        long featured = Probe.CHUNKS_FEATURED.get();
        if (featured != lastFeatured) {
            lastFeatured = featured;
            quietTicks = 0;
        } else {
            quietTicks++;
        }
        return quietTicks >= QUIET_TICKS
                || phaseTicks >= sc.settleTicks() + QUIET_MAX_EXTRA_TICKS;
    }

    // spark saves the profile asynchronously after stop into config/spark;
    // wait for a finished file newer than the stop and move it into the run directory.
    private static long sparkStopMillis;

    /**
     * Picks the newest .sparkprofile file modified no earlier than sparkStopMillis. It waits until
     * that file has gone a full second without modification, moves it into the run directory and
     * rewrites the summary with its name. Any IOException, such as a missing spark directory,
     * returns false, so FINISH keeps waiting until its timeout.
     */
    private static boolean collectSparkProfile() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("spark");
        try (Stream<Path> s = Files.list(dir)) {
            Path latest = s
                    .filter(p -> p.toString().endsWith(".sparkprofile"))
                    .filter(p -> p.toFile().lastModified() >= sparkStopMillis)
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
                    .orElse(null);
            if (latest == null) {
                return false;
            }
            if (System.currentTimeMillis() - latest.toFile().lastModified() < 1000) {
                return false; // still being written
            }
            Files.move(latest, runDir.resolve(latest.getFileName()));
            summary.put("spark_profile", latest.getFileName().toString());
            Dumper.writeSummary(runDir, summary);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * In MEASURE, it records the reason, ends measurement and finalizes at once. In FINISH, it
     * finalizes without waiting for spark. In SETTLE, it only reports, so no run directory is
     * written.
     */
    public static void abort(MinecraftServer server, String reason) {
        if (phase == Phase.IDLE) {
            return;
        }
        try {
            if (phase == Phase.MEASURE) {
                summary.put("aborted", reason);
                endMeasure(server);
                finalizeRun(); // no spark wait
            } else if (phase == Phase.FINISH) {
                finalizeRun();
            } else if (phase != Phase.IDLE) { // SETTLE
                say("aborted: " + reason);
            }
        } catch (Throwable t) {
            VBench.LOG.error("[vbench] error while aborting run", t);
        } finally {
            // The finally block clears the probe and guard flags and returns to IDLE even when
            // ending or finalizing throws.
            Probe.ON = false;
            Zoo.GUARD = false;
            phase = Phase.IDLE;
            sc = null;
            writeStatus();
        }
    }

    // ---------------------------------------------------------------- phases

    private static void beginMeasure(MinecraftServer server) {
        // Probes are reset and the GC baseline is taken before the profilers start. Probe.ON is
        // switched on last, after t0, so counting covers the same window as the timing.
        Probe.resetAll();
        gc0 = Dumper.gcSnapshot(server);
        if (spark) {
            SparkBridge.start(server, sc.label());
        }
        if (useJfr) {
            JfrBridge.start(sc.label());
        }
        // Restarts the counter so the scenario sees measured ticks from 0.
        phaseTicks = 0;
        phase = Phase.MEASURE;
        t0 = System.nanoTime();
        Probe.ON = true;
        say("measuring " + sc.label());
        broadcast(server, "[vbench:begin] " + sc.label());
    }

    private static void endMeasure(MinecraftServer server) {
        // Probe.ON is cleared and dt is taken before any teardown, so stopping the profilers and
        // dumping are neither counted nor timed.
        Probe.ON = false;
        long dt = System.nanoTime() - t0;
        broadcast(server, "[vbench:end] " + sc.label());

        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        // The directory name uses the time measurement ended plus the label.
        runDir = ROOT.resolve("runs").resolve(stamp + "_" + sc.label());
        if (useJfr) {
            try {
                // The JFR dump needs the directory to exist before Dumper.dump runs; a failure
                // here surfaces as a null "jfr" entry.
                Files.createDirectories(runDir);
            } catch (IOException ignored) {
            }
            summary.put("jfr", JfrBridge.stopTo(runDir));
        }
        // Backdated by 2000 ms, so collectSparkProfile also accepts a file whose modification time
        // is up to two seconds before this point.
        sparkStopMillis = System.currentTimeMillis() - 2000;
        if (spark) {
            SparkBridge.stop(server, sc.label());
        }
        summary.put("gc", Dumper.gcDelta(gc0, Dumper.gcSnapshot(server), dt / 1e9));
        summary.put("memory", Dumper.liveHeap());
        try {
            // A failing finish is recorded in the summary instead of thrown, so env and the dump
            // still happen.
            sc.finish(server, summary);
        } catch (Throwable t) {
            summary.put("finish_error", t.toString());
        }
        summary.put("env", env(server));
        try {
            Dumper.dump(server, runDir, summary, dt);
        } catch (Throwable t) {
            VBench.LOG.error("[vbench] dump failed", t);
            summary.put("dump_error", t.toString());
        }
        phase = Phase.FINISH;
        // Restarts phaseTicks as the finish-phase wait counter.
        phaseTicks = 0;
        say(String.format("measured %.1fs; waiting for spark to save", dt / 1e9));
    }

    private static void finalizeRun() {
        try {
            // Everything spark printed during the run, including the commands themselves, is saved
            // next to the results.
            if (spark) {
                Files.write(runDir.resolve("spark.log"),
                        SparkBridge.OUTPUT, StandardCharsets.UTF_8);
            }
            Files.createDirectories(ROOT);
            // last_run.txt always holds the path of the most recently finalized run.
            Files.writeString(ROOT.resolve("last_run.txt"),
                    runDir.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            VBench.LOG.error("[vbench] finalize failed", e);
        }
        say("done -> " + runDir);
        phase = Phase.IDLE;
        sc = null;
        writeStatus();
    }

    private static Map<String, Object> env(MinecraftServer server) {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("world", server.getWorldData().getLevelName());
        env.put("seed", server.overworld().getSeed());
        env.put("mods_loaded", ModList.get().size());
        env.put("view_distance", server.getPlayerList().getViewDistance());
        env.put("simulation_distance", server.getPlayerList().getSimulationDistance());
        env.put("players", server.getPlayerCount());
        env.put("cpus", Runtime.getRuntime().availableProcessors());
        env.put("java", System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
        env.put("jvm_args", ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> !a.contains("accessToken")).toList());
        env.put("spark", spark);
        return env;
    }

    /** Writes status.json with the current state. */
    public static void writeStatus() {
        writeStatus(null);
    }

    /**
     * The event, when given, is added to the status; write errors are ignored so that status
     * reporting cannot stop a run.
     */
    public static void writeStatus(String event) {
        try {
            Files.createDirectories(ROOT);
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("phase", phase.name());
            s.put("status", status());
            s.put("run_dir", runDir == null ? null : runDir.toString());
            s.put("autorun", Autorun.state());
            if (event != null) {
                s.put("event", event);
            }
            s.put("time", LocalDateTime.now().toString());
            Files.writeString(ROOT.resolve("status.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(s), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /** Announces to all players, only on a dedicated server. */
    public static void broadcast(MinecraftServer server, String line) {
        if (server.isDedicatedServer()) {
            try {
                server.getPlayerList().broadcastSystemMessage(Component.literal(line), false);
            } catch (Throwable ignored) {
                // never let an announcement kill a run
            }
        }
    }

    static void say(String msg) {
        VBench.LOG.info("[vbench] {}", msg);
        // The reporter is copied into a local before use; failures while sending are swallowed.
        CommandSourceStack r = reporter;
        if (r != null) {
            try {
                r.sendSuccess(() -> Component.literal("[vbench] " + msg), false);
            } catch (Throwable ignored) {
                // never let reporting kill a run
            }
        }
    }

    /** Names of all counting points. */
    public static List<String> tableNames() {
        return Probe.ALL.stream().map(t -> t.name).toList();
    }
}
