package dev.torlatra.vbench;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.server.MinecraftServer;

/**
 * Runs a list of commands from {@code autorun.json} in {@link Runner#ROOT}. One-shot: the file is
 * consumed on load (moved aside) so it is not run again. Commands are
 * dispatched with permission level 4 via {@code performPrefixedCommand}; the next command
 * only runs once {@link Runner#busy()} is false, so a running scenario gates the queue.
 * A {@code "wait N"} entry pauses the queue for N seconds.
 *
 * <pre>
 * {
 *   "quit": true,
 *   "warmupSeconds": 60,
 *   "spark": true,
 *   "commands": [
 *     "vbench idle 600",
 *     "wait 60",
 *     "vbench flight 1200 400",
 *     "chunky start minecraft:overworld square 0 0 4000 4000",
 *     "wait 900",
 *     "chunky cancel"
 *   ]
 * }
 * </pre>
 */
public final class Autorun {

    /**
     * Commands run in file order, taken from the head of the queue at most one per tick.
     */
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    private static boolean active;
    private static boolean quit;
    private static int waitTicks;
    /**
     * Only the first login with a non-null server reads the file; later logins never reload it,
     * even if a new autorun.json appears.
     */
    private static boolean loginSeen;

    private Autorun() {
    }

    public static boolean isActive() {
        return active;
    }

    public static String state() {
        return active ? "active (" + QUEUE.size() + " queued, wait " + waitTicks + ")" : "inactive";
    }

    public static void onLogin(MinecraftServer server) {
        if (loginSeen || server == null) {
            return;
        }
        loginSeen = true;
        var file = Runner.ROOT.resolve("autorun.json");
        if (!Files.exists(file)) {
            return;
        }
        try {
            var json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            int warmup = json.has("warmupSeconds") ? json.get("warmupSeconds").getAsInt() : 60;
            // At 20 ticks per second, the default 60 s warmup is 1200 ticks before the first
            // command.
            waitTicks = warmup * 20;
            quit = json.has("quit") && json.get("quit").getAsBoolean();
            if (json.has("spark")) {
                Runner.useSpark = json.get("spark").getAsBoolean();
            }
            if (json.has("jfr")) {
                Runner.useJfr = json.get("jfr").getAsBoolean();
            }
            for (var element : json.getAsJsonArray("commands")) {
                QUEUE.add(element.getAsString());
            }
            // Consume the file so the list runs only once.
            Files.move(file, Runner.ROOT.resolve("autorun.consumed.json"), StandardCopyOption.REPLACE_EXISTING);
            // The queue is enabled only after parsing and the move both succeed; any failure
            // before this line leaves autorun inactive.
            active = true;
            VBench.LOG.info("[vbench] autorun: {} commands, warmup {}s, quit={}", QUEUE.size(), warmup, quit);
            Runner.writeStatus("autorun_loaded");
        } catch (Exception e) {
            VBench.LOG.error("[vbench] bad autorun.json", e);
        }
    }

    private static int quitCountdown = -1;

    public static void tick(MinecraftServer server) {
        // Once the countdown is set, the queue is finished, so every tick only counts down.
        if (quitCountdown >= 0) {
            // Post-decrement means a value of 600 quits on the 601st tick, about 30 s at 20 TPS.
            if (quitCountdown-- == 0) {
                VBench.quit(server);
            }
            return;
        }
        // Waits, including the warmup, count down only while no scenario is running, so "wait 60"
        // begins after the previous scenario ends.
        if (!active || Runner.busy()) {
            return;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        var command = QUEUE.poll();
        if (command == null) {
            active = false;
            Runner.writeStatus("autorun_done");
            // A failed flag write is ignored, so the status and broadcast still happen.
            try {
                Files.writeString(Runner.ROOT.resolve("autorun_done.flag"),
                    LocalDateTime.now().toString());
            } catch (IOException ignored) {
            }
            Runner.broadcast(server, "[vbench:done]");
            if (quit) {
                if (server.isDedicatedServer()) {
                    // Grace period of 600 ticks before a dedicated server quits.
                    quitCountdown = 600;
                } else {
                    VBench.quit(server);
                }
            }
            return;
        }
        // Only the exact prefix "wait " is a pause; "wait 60" becomes 1200 ticks. A wait that is
        // not a whole number of seconds is logged and skipped.
        if (command.startsWith("wait ")) {
            try {
                waitTicks = Integer.parseInt(command.substring(5).trim()) * 20;
            } catch (NumberFormatException e) {
                VBench.LOG.error("[vbench] autorun: bad wait '{}'", command);
            }
            return;
        }
        VBench.LOG.info("[vbench] autorun> {}", command);
        // Level 4 lets queued commands exceed the op level 2 that /vbench itself requires.
        server.getCommands().performPrefixedCommand(
            server.createCommandSourceStack().withPermission(4), command);
    }
}
