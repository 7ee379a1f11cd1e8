/*
 * Drives the spark profiler by running its commands through the server's command dispatcher. A
 * custom CommandSource captures every message into OUTPUT, and Runner later writes that list to
 * spark.log. start clears OUTPUT, cancels any session left running and starts a new profile with
 * interval 4. stop saves the profile to a file, using the label as a comment. When spark is not
 * loaded, run returns without doing anything, so start and stop do nothing either.
 */
package dev.torlatra.vbench;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

/** Drives the spark profiler through its commands and collects their output. */
public final class SparkBridge {
    /** In-memory sink for the output of the spark commands. */
    public static final List<String> OUTPUT = new CopyOnWriteArrayList<>();

    private SparkBridge() {
    }

    public static boolean available() {
        return ModList.get().isLoaded("spark");
    }

    public static void run(MinecraftServer server, String command) {
        if (!available()) {
            return;
        }
        // Accepting both success and failure messages puts errors in the log too;
        // shouldInformAdmins false keeps the output from being echoed to operators.
        CommandSource sink = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                OUTPUT.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        // Permission level 4 is the highest vanilla level, so spark's command permission checks
        // pass for this source.
        CommandSourceStack source = server.createCommandSourceStack().withSource(sink).withPermission(4);
        // Each command is written before its output with a "> " prefix, so the saved log shows
        // which output belongs to which command.
        OUTPUT.add("> " + command);
        server.getCommands().performPrefixedCommand(source, command);
    }

    public static void start(MinecraftServer server, String label) {
        OUTPUT.clear();
        // Cancel any session still left from an earlier run before starting.
        run(server, "spark profiler cancel");
        run(server, "spark profiler start --interval 4");
    }

    public static void stop(MinecraftServer server, String label) {
        // Every character outside letters, digits, "_", "." and "-" becomes "_", e.g. "zoo run#2"
        // gives "zoo_run_2", so the comment stays a single command argument.
        run(server, "spark profiler stop --save-to-file --comment " + label.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }
}
