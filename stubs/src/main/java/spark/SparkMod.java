// Stand-in for the spark profiler mod: its `spark profiler start|stop|cancel` commands and the saved .sparkprofile.
package spark;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * One profiler session at a time: {@code start [--interval ms]}, {@code stop [--save-to-file]
 * [--comment text]}, {@code cancel}. Nothing is sampled; {@code stop} writes the session's comment,
 * interval and wall-clock window to {@code config/spark/profile-<time>.sparkprofile}.
 */
public class SparkMod {
    /**
     * startMillis is -1 while idle and the start time while a session runs; start sets it, stop or
     * cancel reset it, and a second start fails until then. Spark itself samples threads and sends
     * its result to its web viewer unless --save-to-file is given.
     */
    private long startMillis = -1;
    private int intervalMs;

    public SparkMod() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> e.getDispatcher().register(Commands.literal("spark")
                .then(Commands.literal("profiler")
                        .then(sub("start", this::start))
                        .then(sub("stop", this::stop))
                        .then(sub("cancel", this::cancel)))));
    }

    /** A subcommand with or without its flags (the rest of the line). */
    private static LiteralArgumentBuilder<CommandSourceStack> sub(String name,
            BiFunction<CommandSourceStack, List<String>, Integer> run) {
        return Commands.literal(name).executes(ctx -> run.apply(ctx.getSource(), List.of()))
                .then(Commands.argument("flags", StringArgumentType.greedyString())
                        .executes(ctx -> run.apply(ctx.getSource(), flags(ctx))));
    }

    private static List<String> flags(CommandContext<CommandSourceStack> ctx) {
        return Arrays.asList(StringArgumentType.getString(ctx, "flags").split(" +"));
    }

    /** The word after {@code name}, else {@code otherwise}. */
    private static String value(List<String> flags, String name, String otherwise) {
        int i = flags.indexOf(name);
        return i >= 0 && i + 1 < flags.size() ? flags.get(i + 1) : otherwise;
    }

    private int start(CommandSourceStack source, List<String> flags) {
        if (startMillis >= 0) {
            source.sendFailure(Component.literal("The profiler is already running"));
            return 0;
        }
        intervalMs = Integer.parseInt(value(flags, "--interval", "4"));
        startMillis = System.currentTimeMillis();
        source.sendSuccess(() -> Component.literal("Profiler started (interval " + intervalMs + " ms)"), false);
        return 1;
    }

    private int stop(CommandSourceStack source, List<String> flags) {
        if (startMillis < 0) {
            source.sendFailure(Component.literal("There is no profiler running"));
            return 0;
        }
        long stopMillis = System.currentTimeMillis();
        String comment = value(flags, "--comment", "");
        Path file = FMLPaths.CONFIGDIR.get().resolve("spark").resolve("profile-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".sparkprofile");
        try {
            Files.createDirectories(file.getParent());
            // Written as plain key=value text whether or not --save-to-file is given.
            Files.writeString(file, "comment=" + comment + "\ninterval_ms=" + intervalMs
                    + "\nstart=" + Instant.ofEpochMilli(startMillis) + "\nstop=" + Instant.ofEpochMilli(stopMillis)
                    + "\nwindow_ms=" + (stopMillis - startMillis) + "\n");
        } catch (IOException e) {
            source.sendFailure(Component.literal("Could not save the profile: " + e));
            return 0;
        } finally {
            startMillis = -1;
        }
        source.sendSuccess(() -> Component.literal("Profiler stopped; data has been written to: " + file), false);
        return 1;
    }

    private int cancel(CommandSourceStack source, List<String> flags) {
        if (startMillis < 0) {
            source.sendFailure(Component.literal("There is no profiler running"));
            return 0;
        }
        startMillis = -1;
        source.sendSuccess(() -> Component.literal("The profiler has been cancelled"), false);
        return 1;
    }
}
