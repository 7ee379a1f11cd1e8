/*
 * Starts a real game client in a child JVM that carries the vbench agent, then checks what it
 * writes under its own game dir. In the first test the in-process server holds a chest, a furnace
 * and a Faulty entity and queues a flight. The client, told to join and to guard renders, waits
 * for server_ready.flag, records its own run of that flight, and logs the throwing furnace
 * renderer and the throwing client entity tick once each. In the second test the client hosts an
 * integrated server that runs the server queue, and the client quits after that server stops.
 */
package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The client side: the client started as a child process, against the in-process server or its own integrated one. */
class ClientTest {
    /** An entity whose client tick throws. */
    static final class Faulty extends Entity {
        /**
         * The constructor shape EntityType.register needs for its factory.
         */
        Faulty(EntityType<Faulty> type, Level level) {
            super(type, level);
        }

        @Override
        public void tick() {
            // Throws only on the client side, so the server ticks the entity normally and only the
            // client meets the failure.
            if (level().isClientSide) throw new IllegalStateException("faulty client tick");
        }
    }

    /**
     * Registered in the static initializer, so any JVM that loads ClientTest knows "test:faulty".
     */
    static final EntityType<Faulty> FAULTY = EntityType.register("test:faulty", Faulty::new, 0.5f, 0.5f, false);

    /** The client with the faulty type known and a furnace renderer that throws with two poses pushed. */
    public static final class FaultyClient {
        public static void main(String[] args) throws Exception {
            // Touching FAULTY initializes ClientTest in the child JVM, which registers the type
            // before the game starts so the client can decode the entity the server sends.
            FAULTY.getClass(); // registers the type, as the server side has
            // Installs the furnace renderer once the client logs in. It leaves two poses pushed
            // and unpopped when it throws.
            NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> Minecraft.getInstance()
                    .getBlockEntityRenderDispatcher().register(BlockEntityType.FURNACE, (be, partialTick, poseStack, buffers) -> {
                        poseStack.pushPose();
                        poseStack.pushPose();
                        throw new IllegalStateException("faulty render");
                    }));
            Main.main(args);
        }
    }

    /** Starts the client as the README does (main class aside), its output in out.txt of its game dir. */
    static Process client(Path dir, Class<?> main, String... args) throws Exception {
        // Uses the same java binary and classpath as the test, passes the agent with the "client"
        // argument, and places the chosen main class before --gameDir.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--sun-misc-unsafe-memory-access=allow", "-javaagent:" + System.getProperty("vbench.agent") + "=client",
                "-cp", System.getProperty("java.class.path"), main.getName(), "--gameDir", dir.toString()));
        cmd.addAll(List.of(args));
        // Merges stderr into stdout and writes both to out.txt, which the tests poll and read.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    static Path gameDir(String name) throws Exception {
        // Deletes any earlier tree first, so files left by a previous run cannot satisfy the
        // assertions.
        Path dir = Path.of("target", "it", name).toAbsolutePath();
        TestServer.deleteTree(dir);
        // Creates the vbench subdirectory and returns its parent, the game dir.
        return Files.createDirectories(dir.resolve("vbench")).getParent();
    }

    static String out(Path dir) throws Exception {
        return Files.readString(dir.resolve("out.txt"));
    }

    /**
     * Returns the run dirs whose name contains the suffix. Files.list throws if vbench/runs does
     * not exist.
     */
    static List<Path> runs(Path dir, String suffix) throws Exception {
        try (Stream<Path> s = Files.list(dir.resolve("vbench/runs"))) {
            return s.filter(p -> p.getFileName().toString().contains(suffix)).toList();
        }
    }

    @Test
    void clientJoinsWhenReadyMirrorsTheRunAndGuardsRenders() throws Exception {
        TestServer host = TestServer.start("ClientTest", false);
        ServerLevel level = host.server.overworld();
        BlockPos spawn = host.server.getSpawnPos();
        level.setBlock(spawn.offset(2, 0, 0), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(spawn.offset(3, 0, 0), Blocks.FURNACE.defaultBlockState(), Block.UPDATE_ALL);
        Faulty faulty = FAULTY.create(level);
        faulty.setPos(spawn.getX(), spawn.getY(), spawn.getZ());
        level.addFreshEntity(faulty);
        Files.createDirectories(host.vbench());
        // A server-side queue with a 2 s warmup and a single flight, and no "quit" key.
        Files.writeString(host.vbench().resolve("autorun.json"), "{\"warmupSeconds\": 2, \"commands\": [\"vbench flight 1 20 100 0\"]}");

        Path dir = gameDir("ClientTest-client");
        Path vbench = dir.resolve("vbench");
        String join = InetAddress.getLoopbackAddress().getHostAddress() + ":" + host.server.getPort();
        // The loopback address and the server port as "host:port", so the client joins the
        // in-process server.
        Files.writeString(vbench.resolve("autorun_client.json"), "{\"join\": \"" + join + "\", \"renderGuard\": true}");
        Process client = client(dir, FaultyClient.class);
        try {
            // Waits up to 30 s (300 × 100 ms) for the client to report that auto-join is armed.
            for (int i = 0; i < 300 && !out(dir).contains("auto-join armed"); i++) Thread.sleep(100);
            // Ticks the server 20 times while the ready flag is still absent, so the client has
            // the chance to join too early.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                host.ticks(1);
            }
            assertEquals(0, host.server.getPlayerCount(), "no join before server_ready.flag");
            // Writing the flag is what releases the join.
            Files.writeString(vbench.resolve("server_ready.flag"), "");
            // Ticks for up to about 10 s until the player appears.
            for (int i = 0; i < 500 && host.server.getPlayerCount() == 0; i++) {
                Thread.sleep(20);
                host.ticks(1);
            }
            assertEquals(1, host.server.getPlayerCount());
            // Markers whose label tries to climb out of the runs dir. Later assertions check that
            // they made no run and no "escaped" file.
            for (String marker : List.of("[vbench:begin] /../../escaped", "[vbench:end] /../../escaped")) {
                host.server.getPlayerList().broadcastSystemMessage(Component.literal(marker), false);
            }
            // Keeps ticking while the client lives, because it follows the server's flight and
            // then exits on its own.
            for (int i = 0; i < 1000 && client.isAlive(); i++) {
                Thread.sleep(20);
                host.ticks(1);
            }
            assertTrue(client.waitFor(10, TimeUnit.SECONDS));
        } finally {
            // Kills the client if it still runs, so a hung child never outlives the test.
            client.destroyForcibly();
        }
        String out = out(dir);
        assertEquals(0, client.exitValue(), out);
        assertTrue(out.contains("[vbench] loaded; probes idle until a scenario runs (/vbench)"), out);
        assertTrue(Files.exists(vbench.resolve("autorun_client.consumed.json")));

        Path run = runs(dir, "_client_").get(0);
        // Exactly one client run, and it is the flight's.
        assertEquals(List.of(run), runs(dir, "_client_"), "the escaping label made no run");
        assertFalse(Files.exists(vbench.resolve("escaped")));
        assertTrue(run.getFileName().toString().endsWith("_client_flight_overworld_20bps_1s"), run.toString());
        JsonObject summary = JsonParser.parseString(Files.readString(run.resolve("summary.json"))).getAsJsonObject();
        assertTrue(summary.getAsJsonObject("frame_time").get("count").getAsInt() > 0);
        assertTrue(summary.getAsJsonObject("client_tick").get("count").getAsInt() > 0);
        assertTrue(summary.get("avg_fps").getAsDouble() > 0);
        JsonObject env = summary.getAsJsonObject("env");
        assertEquals(4, env.get("render_distance").getAsInt());
        assertEquals("854x480", env.get("window").getAsString());
        assertTrue(env.get("gpu").getAsString().startsWith("stand-in"));
        List<String> beRender = Files.readAllLines(run.resolve("blockentity_render.csv"));
        assertTrue(beRender.stream().anyMatch(l -> l.startsWith("minecraft:chest,")), beRender.toString());
        // The furnace renderer threw, so the furnace rows are left out of the table.
        assertFalse(beRender.stream().anyMatch(l -> l.startsWith("minecraft:furnace,")), "skipped after it threw");
        List<String> ticks = Files.readAllLines(run.resolve("client_entity_tick.csv"));
        // The table has rows, but none for the entity whose client tick throws.
        assertTrue(ticks.size() > 1 && ticks.stream().noneMatch(l -> l.startsWith("test:faulty,")), ticks.toString());
        assertTrue(Files.readAllLines(run.resolve("entity_render.csv")).size() > 1);
        assertTrue(Files.exists(run.resolve("render_coverage.json")));

        // Folds each JSON line to "kind type". The set compares content, and the line count that
        // follows shows each failure was written once.
        Set<String> failures = Files.readAllLines(vbench.resolve("render_failures.jsonl")).stream()
                .map(l -> JsonParser.parseString(l).getAsJsonObject())
                .map(o -> o.get("kind").getAsString() + " " + o.get("type").getAsString()).collect(Collectors.toSet());
        assertEquals(Set.of("be_render minecraft:furnace", "entity_client_tick test:faulty"), failures);
        assertEquals(2, Files.readAllLines(vbench.resolve("render_failures.jsonl")).size());

        assertTrue(Files.exists(vbench.resolve("client_done.flag")));
        // The client also leaves a heap histogram run.
        assertTrue(Files.exists(runs(dir, "_heaphisto_client").get(0).resolve("histo.txt")));
    }

    @Test
    void singleplayerAutorunKeepsTheGameUnpausedThenQuitsTheClient() throws Exception {
        // The queue, the client settings and the ready flag are all written before launch.
        Path dir = gameDir("ClientTest-singleplayer");
        Path vbench = dir.resolve("vbench");
        Files.writeString(vbench.resolve("autorun.json"), "{\"quit\": true, \"warmupSeconds\": 1, \"commands\": [\"vbench heaphisto sp\"]}");
        // No "join" key and "quit" false, so the client neither auto-joins nor quits on its own
        // settings.
        Files.writeString(vbench.resolve("autorun_client.json"), "{\"quit\": false}");
        Files.writeString(vbench.resolve("server_ready.flag"), "");
        // Starts the vanilla main class in singleplayer, with no faulty renderer.
        Process client = client(dir, Main.class, "--singleplayer");
        try {
            // The client must exit within 60 s, which it does only after the integrated server
            // runs the queue and stops.
            assertTrue(client.waitFor(60, TimeUnit.SECONDS), "the client did not quit");
        } finally {
            client.destroyForcibly();
        }
        String out = out(dir);
        assertEquals(0, client.exitValue(), out);
        // Paused at first, as the window has no focus: only unpausing lets the integrated server run the queue.
        assertTrue(out.contains("Paused: the window has no focus"), out);
        assertTrue(Files.exists(vbench.resolve("autorun_done.flag")));
        assertTrue(Files.exists(runs(dir, "_heaphisto_sp").get(0).resolve("histo.txt")));
        assertTrue(out.contains("[vbench] server stopped; exiting"), out);
        assertFalse(out.contains("auto-join"), "no join key: auto-join stays off");
    }
}
