package dev.torlatra.vbench;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSource;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;

/**
 * Loads the mod into the stand-in host in this JVM (the agent has applied the mixins) and drives
 * its dedicated server as the console does, one tick step at a time. One per test class: the mod
 * keeps static state, and each class runs in a fresh JVM with a game dir of its own.
 */
public final class TestServer {
    public final DedicatedServer server;
    public final Path gameDir;
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final CommandSource sink = message -> replies.add(message.getString());

    private TestServer(DedicatedServer server, Path gameDir) {
        this.server = server;
        this.gameDir = gameDir;
    }

    /** A fresh game dir {@code target/it/<name>}, the mod loaded, the server set up on this thread. */
    public static TestServer start(String name, boolean spark) throws Exception {
        Path dir = Path.of("target", "it", name).toAbsolutePath();
        deleteTree(dir);
        Files.createDirectories(dir);
        ModLoader.loadMods(Dist.DEDICATED_SERVER, dir, spark);
        DedicatedServer server = new DedicatedServer(0, 0);
        server.initServer();
        return new TestServer(server, dir);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Runs a console command at level 4 and returns what it replied. */
    public List<String> command(String line) {
        replies.clear();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSource(sink), line);
        return List.copyOf(replies);
    }

    /** Everything replied to commands since the last one was sent, later messages of a run included. */
    public List<String> replies() {
        return List.copyOf(replies);
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) server.tickServer(() -> true);
    }

    /** Ticks until the runner is idle again, at most {@code max} ticks. */
    public void ticksUntilIdle(int max) {
        for (int i = 0; i < max && Runner.busy(); i++) ticks(1);
    }

    public Path vbench() {
        return gameDir.resolve("vbench");
    }

    /** The newest run dir whose name ends with {@code _<label>}. */
    public Path runDir(String label) throws IOException {
        try (Stream<Path> s = Files.list(vbench().resolve("runs"))) {
            return s.filter(p -> p.getFileName().toString().endsWith("_" + label)).max(Comparator.naturalOrder()).orElseThrow();
        }
    }

    public JsonObject summary(String label) throws IOException {
        return JsonParser.parseString(Files.readString(runDir(label).resolve("summary.json"))).getAsJsonObject();
    }
}
