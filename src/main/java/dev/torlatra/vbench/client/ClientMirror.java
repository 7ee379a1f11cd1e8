/*
 * Mirrors a benchmark run on the client while it is connected to a remote server. On login it
 * reads options from autorun_client.json and renames the file so that it arms only once. It then
 * reacts to system chat markers: begin opens a measured block, end writes that block to a
 * timestamped run dir through Dumper, and done closes the block and may dump a heap histogram and
 * exit. While a block is open and RenderGuard is active, the tick handler samples render coverage,
 * which end writes out. All state lives in static fields, and a non-null label means a block is
 * open.
 */
package dev.torlatra.vbench.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlUtil;

import dev.torlatra.vbench.Dumper;
import dev.torlatra.vbench.HeapHisto;
import dev.torlatra.vbench.JfrBridge;
import dev.torlatra.vbench.RenderGuard;
import dev.torlatra.vbench.Runner;
import dev.torlatra.vbench.VBench;
import dev.torlatra.vbench.probe.Probe;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client side of vbench.
 *
 * Arms from autorun_client.json when the player joins a remote server,
 * then measures between the server's begin/end/done chat markers.
 *
 * Each block measures with Probe.ON and writes a run dir with side=client.
 */
public final class ClientMirror {
    /**
     * True from a successful config read until done; ClientHooks reads it to keep the game
     * unpaused.
     */
    private static boolean active;
    private static boolean heaphisto = true;
    private static boolean quit = true;
    private static boolean jfr;
    private static String label;
    private static long t0;

    /**
     * tickCount only advances while sampling and is not reset between blocks, so a block's first
     * sample can come sooner than 20 ticks after begin.
     */
    private static int tickCount;
    private static Method flywheelSkip;
    /**
     * A sorted, deduplicated set of block entity ids that accumulates across all blocks, since
     * nothing here clears it.
     */
    private static final Set<String> FLYWHEEL = new TreeSet<>();

    private ClientMirror() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> onLogin());
        NeoForge.EVENT_BUS.addListener((ClientChatReceivedEvent.System e) ->
                onSystemChat(e.getMessage().getString()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> onClientTick());
    }

    public static boolean isActive() { return active; }

    private static void onLogin() {
        Minecraft mc = Minecraft.getInstance();
        // Only mirrors remote servers.
        if (active || mc.getSingleplayerServer() != null) return;
        // Each config key is optional. A value of the wrong type throws, which skips the rename
        // and leaves the mirror inactive.
        Path cfg = Runner.ROOT.resolve("autorun_client.json");
        if (!Files.exists(cfg)) return;
        try {
            var o = JsonParser.parseString(
                    Files.readString(cfg, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("heaphisto")) heaphisto = o.get("heaphisto").getAsBoolean();
            if (o.has("quit")) quit = o.get("quit").getAsBoolean();
            if (o.has("jfr")) jfr = o.get("jfr").getAsBoolean();
            if (o.has("renderGuard") && o.get("renderGuard").getAsBoolean())
                RenderGuard.activate();
            // The rename comes before active is set. If the move throws, the mirror stays off and
            // the file stays in place.
            Files.move(cfg, Runner.ROOT.resolve("autorun_client.consumed.json"),
                    StandardCopyOption.REPLACE_EXISTING);
            active = true;
            VBench.LOG.info("[vbench] client mirror active (heaphisto={}, quit={}, jfr={}, renderGuard={})",
                    heaphisto, quit, jfr, RenderGuard.ACTIVE);
        } catch (Exception ex) {
            VBench.LOG.error("[vbench] bad autorun_client.json", ex);
        }
    }

    private static void onSystemChat(String m) {
        if (!active) return;
        // 15 is the length of "[vbench:begin] ", so "[vbench:begin] warm " gives the label "warm".
        // Any other chat message is ignored.
        if (m.startsWith("[vbench:begin] ")) begin(m.substring(15).trim());
        else if (m.startsWith("[vbench:end] ")) end();
        else if (m.startsWith("[vbench:done]")) done();
    }

    private static void begin(String lbl) {
        // A second begin without an end flushes the first block, so its results are still written.
        if (label != null) end();   // close any block still open
        // The label is checked before any state changes, so a rejected label leaves no block open.
        if (!withinRuns(lbl)) {
            VBench.LOG.error("[vbench] ignoring block with invalid label {}", lbl);
            return;
        }
        label = lbl;
        Probe.resetAll();
        // GC baseline is taken before the optional JFR start.
        gc0 = Dumper.gcSnapshot(Thread.currentThread());
        if (jfr) JfrBridge.start("client_" + lbl);
        // The window starts after the optional JFR start, so the duration that end reports
        // excludes it.
        t0 = System.nanoTime();
        // Probes are switched on last, after the reset and the baseline.
        Probe.ON = true;
        VBench.LOG.info("[vbench] client measuring {}", lbl);
    }

    private static Dumper.GcSnap gc0;

    // The run dir name is "<timestamp>_client_<label>" and must resolve to a
    // directory below runs/.
    private static boolean withinRuns(String lbl) {
        try {
            Path runs = Runner.ROOT.resolve("runs").normalize();
            // A placeholder "0" takes the timestamp's place. For the label "a/../../x" the path
            // normalizes to ROOT/x, which is outside runs and rejected. The label "x/.." resolves
            // to runs itself and is also rejected.
            Path dir = runs.resolve("0_client_" + lbl).normalize();
            return dir.startsWith(runs) && !dir.equals(runs);
        } catch (Exception e) {
            // Characters that the file system rejects make resolve throw, and the label counts as
            // invalid.
            return false;
        }
    }

    private static void end() {
        if (label == null) return;
        // Probes are turned off first, so the dump work below is not measured.
        Probe.ON = false;
        long windowNs = System.nanoTime() - t0;
        Minecraft mc = Minecraft.getInstance();
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path runDir = Runner.ROOT.resolve("runs").resolve(ts + "_client_" + label);
        try {
            Files.createDirectories(runDir);
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put("label", "client_" + label);
            extra.put("side", "client");
            if (jfr) extra.put("jfr", JfrBridge.stopTo(runDir));
            // The window is passed in seconds, for example 30_000_000_000 ns becomes 30.0.
            extra.put("gc", Dumper.gcDelta(
                    gc0, Dumper.gcSnapshot(Thread.currentThread()), windowNs / 1e9));
            extra.put("memory", Dumper.liveHeap());
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("render_distance", mc.options.renderDistance().get());
            env.put("simulation_distance", mc.options.simulationDistance().get());
            env.put("max_fps", mc.options.framerateLimit().get());
            env.put("window", mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight());
            env.put("mods_loaded", ModList.get().size());
            env.put("jvm_args", ManagementFactory.getRuntimeMXBean()
                    .getInputArguments().stream().filter(a -> !a.contains("accessToken")).toList());
            env.put("gpu", GlUtil.getRenderer());
            extra.put("env", env);
            Dumper.dump(mc.level.registryAccess(), runDir, extra, windowNs);
            if (RenderGuard.ACTIVE) {
                Files.writeString(runDir.resolve("render_coverage.json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(
                                RenderGuard.coverage(new ArrayList<>(FLYWHEEL))),
                        StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            VBench.LOG.error("[vbench] client dump failed", t);
        }
        VBench.LOG.info("[vbench] client done -> {}", runDir);
        label = null;
    }

    // Every 20 client ticks while a block is measured with RenderGuard on,
    // records the entity and block entity types present within render
    // distance, and which block entities Flywheel renders instead of
    // vanilla.
    private static void onClientTick() {
        if (!RenderGuard.ACTIVE || label == null) return;
        // With RenderGuard active, the scan runs on one tick in 20 while a block is open.
        if (++tickCount % 20 != 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        try {
            for (var e : mc.level.entitiesForRendering())
                if (e != mc.player) RenderGuard.PRESENT_ENTITY.add(e.getType());
            // The scan covers a square of chunk columns. For example, r = 8 gives 17 × 17 = 289
            // columns.
            int r = mc.options.getEffectiveRenderDistance();
            var center = mc.player.chunkPosition();
            var disp = mc.getBlockEntityRenderDispatcher();
            for (int cx = center.x - r; cx <= center.x + r; cx++)
                for (int cz = center.z - r; cz <= center.z + r; cz++) {
                    // false asks only for chunks already loaded, and unloaded ones come back null.
                    LevelChunk chunk = mc.level.getChunkSource().getChunk(cx, cz, false);
                    if (chunk == null) continue;
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        // Block entities without a renderer are skipped, so only renderable types
                        // are counted.
                        if (disp.getRenderer(be) == null) continue;
                        RenderGuard.PRESENT_BE.add(be.getType());
                        if (flywheelSkips(be))
                            FLYWHEEL.add(RenderGuard.id(be.getType()));
                    }
                }
        } catch (Throwable t) {
            VBench.LOG.warn("[vbench] coverage scan failed: {}", t.toString());
        }
    }

    private static boolean flywheelSkips(BlockEntity be) {
        try {
            // If Flywheel is absent, the lookup throws on every call because the field stays null,
            // and the answer is false.
            if (flywheelSkip == null)
                flywheelSkip = Class.forName("dev.engine_room.flywheel.lib.visualization.VisualizationHelper")
                        .getMethod("skipVanillaRender", BlockEntity.class);
            // skipVanillaRender is invoked as a static method, hence the null receiver.
            return (Boolean) flywheelSkip.invoke(null, be);
        } catch (Throwable t) {
            return false;
        }
    }

    private static void done() {
        // Calling end first writes any block left open.
        end();
        if (heaphisto) {
            try {
                var h = HeapHisto.dump(null, "client");
                VBench.LOG.info("[vbench] client heap histogram -> {}", h);
            } catch (Exception e) {
                VBench.LOG.error("[vbench] client heap histogram failed", e);
            }
        }
        // The flag holds the local time, and a failed write is ignored.
        try { Files.writeString(Runner.ROOT.resolve("client_done.flag"),
                LocalDateTime.now().toString()); } catch (Exception ignored) {}
        active = false;
        if (quit) {
            VBench.LOG.info("[vbench] client exiting");
            // A quit exits directly here, without going through VBench.clientQuit.
            System.exit(0);
        }
    }
}
