/*
 * Builds the Brigadier tree behind /vbench and turns each parsed command into an action. Most
 * leaves either flip a Runner flag, report status, or construct a Scenario (Idle, Pregen, Flight
 * or Zoo) from their arguments and pass it to run, which hands it to Runner.start together with
 * the command source. Optional trailing arguments are nested argument nodes, each with its own
 * executes, so shorter forms fill in defaults: pregen concurrency 64, flight speed 30, altitude
 * 200 and heading 0, and zoo 1200 ticks without bosses. Handlers return 1 on success and 0 when
 * starting a scenario or dumping a heap histogram throws.
 */
package dev.torlatra.vbench;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.torlatra.vbench.scenario.Flight;
import dev.torlatra.vbench.scenario.Idle;
import dev.torlatra.vbench.scenario.Pregen;
import dev.torlatra.vbench.scenario.Scenario;
import dev.torlatra.vbench.scenario.Zoo;

import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;

/**
 * The operator-facing command surface ({@code /vbench ...}, op level 2).
 */
public final class BenchCommands {

    /**
     * Holder for static command wiring only; never instantiated.
     */
    private BenchCommands() {
    }

    /**
     * The permission check sits on the root literal, so a source below level 2 cannot reach any
     * subcommand beneath it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("vbench")
            .requires(source -> source.hasPermission(2))

            .then(Commands.literal("status")
                .executes(ctx -> reply(ctx, Runner.status() + " | autorun " + Autorun.state())))

            .then(Commands.literal("start")
                .executes(ctx -> run(ctx, new Idle("manual", 0)))
                .then(Commands.argument("label", StringArgumentType.word())
                    .executes(ctx -> run(ctx, new Idle(StringArgumentType.getString(ctx, "label"), 0)))))

            .then(Commands.literal("stop")
                .executes(ctx -> {
                    // Both start and idle build Idle scenarios, so stop ends either one; any other
                    // scenario type keeps running and the caller just gets the current status
                    // back.
                    if (Runner.current() instanceof Idle idle) {
                        idle.requestStop();
                        return reply(ctx, "stopping");
                    }
                    return reply(ctx, "no manual/idle run active: " + Runner.status());
                }))

            .then(Commands.literal("abort")
                .executes(ctx -> {
                    // Abort runs whatever is or is not active and always replies "aborted", so the
                    // reply does not show whether anything was actually stopped.
                    Runner.abort(ctx.getSource().getServer(), "aborted by command");
                    return reply(ctx, "aborted");
                }))

            .then(Commands.literal("spark")
                .then(Commands.literal("on").executes(ctx -> {
                    // The flag is set even when SparkBridge.available() is false; the reply only
                    // reports whether spark is present.
                    Runner.useSpark = true;
                    return reply(ctx, "spark profiling on (" + (SparkBridge.available() ? "spark present" : "spark NOT loaded") + ")");
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    Runner.useSpark = false;
                    return reply(ctx, "spark profiling off (probe tables only)");
                })))

            .then(Commands.literal("heaphisto")
                .executes(ctx -> heapHisto(ctx, "manual"))
                .then(Commands.argument("label", StringArgumentType.word())
                    .executes(ctx -> heapHisto(ctx, StringArgumentType.getString(ctx, "label")))))

            .then(Commands.literal("jfr")
                .then(Commands.literal("on").executes(ctx -> {
                    // Only a flag on Runner is changed here; no recording starts or stops until a
                    // later run reads it.
                    Runner.useJfr = true;
                    return reply(ctx, "JFR recording of measurement windows on");
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    Runner.useJfr = false;
                    return reply(ctx, "JFR off");
                })))

            .then(Commands.literal("idle")
                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                    .executes(ctx -> run(ctx, new Idle(
                        "idle_" + IntegerArgumentType.getInteger(ctx, "seconds") + "s",
                        IntegerArgumentType.getInteger(ctx, "seconds"))))))

            .then(Commands.literal("pregen")
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                    .executes(ctx -> pregen(ctx, 64, null))
                    .then(Commands.argument("concurrency", IntegerArgumentType.integer(1, 4096))
                        .executes(ctx -> pregen(ctx, IntegerArgumentType.getInteger(ctx, "concurrency"), null))
                        .then(Commands.argument("cx", IntegerArgumentType.integer())
                            .then(Commands.argument("cz", IntegerArgumentType.integer())
                                .executes(ctx -> pregen(ctx,
                                    IntegerArgumentType.getInteger(ctx, "concurrency"),
                                    new ChunkPos(
                                        IntegerArgumentType.getInteger(ctx, "cx"),
                                        IntegerArgumentType.getInteger(ctx, "cz")))))))))

            .then(Commands.literal("flight")
                .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                    .executes(ctx -> flight(ctx, 30.0, 200.0, 0.0))
                    .then(Commands.argument("speed", DoubleArgumentType.doubleArg(1, 400))
                        .executes(ctx -> flight(ctx, DoubleArgumentType.getDouble(ctx, "speed"), 200.0, 0.0))
                        .then(Commands.argument("altitude", DoubleArgumentType.doubleArg(-64, 512))
                            .executes(ctx -> flight(ctx, DoubleArgumentType.getDouble(ctx, "speed"),
                                DoubleArgumentType.getDouble(ctx, "altitude"), 0.0))
                            .then(Commands.argument("heading", DoubleArgumentType.doubleArg(-360, 360))
                                .executes(ctx -> flight(ctx, DoubleArgumentType.getDouble(ctx, "speed"),
                                    DoubleArgumentType.getDouble(ctx, "altitude"),
                                    DoubleArgumentType.getDouble(ctx, "heading"))))))))

            // 'be' = block entities only, 'entities' = entities only, 'all' = both.
            // Trailing optional arguments set ticks, bosses and origin:
            // `vbench zoo all 1200 true 4096 0 -2432`.
            .then(Commands.literal("zoo")
                .then(zoo("be", true, false))
                .then(zoo("entities", false, true))
                .then(zoo("all", true, true))
                .then(Commands.literal("render")
                    .executes(ctx -> zooRender(ctx, true))
                    .then(Commands.argument("includeBosses", BoolArgumentType.bool())
                        .executes(ctx -> zooRender(ctx,
                            BoolArgumentType.getBool(ctx, "includeBosses")))))));
    }

    /** The zoo matrix: `vbench zoo <be|entities|all> [ticks] [includeBosses] [x y z]`. */
    private static LiteralArgumentBuilder<CommandSourceStack> zoo(
            String name, boolean blockEntities, boolean entities) {
        // Default zoo site: high up and far out.
        Function<CommandContext<CommandSourceStack>, BlockPos> defaultOrigin =
            ctx -> {
                // The origin is computed on each execution from the executing source's level; with
                // a max build height of 320 it is (4096, 280, 4096).
                var level = ctx.getSource().getLevel();
                return new BlockPos(
                    4096, level.getMaxBuildHeight() - 40, 4096);
            };
        // Ticks must be at least 20, and x, y and z are accepted only together, since only the z
        // node executes; any shorter form falls back to defaultOrigin.
        return Commands.literal(name)
            .executes(ctx -> zooRun(ctx, blockEntities, entities, 1200, false, defaultOrigin.apply(ctx)))
            .then(Commands.argument("ticks", IntegerArgumentType.integer(20))
                .executes(ctx -> zooRun(ctx, blockEntities, entities,
                    IntegerArgumentType.getInteger(ctx, "ticks"), false, defaultOrigin.apply(ctx)))
                .then(Commands.argument("includeBosses", BoolArgumentType.bool())
                    .executes(ctx -> zooRun(ctx, blockEntities, entities,
                        IntegerArgumentType.getInteger(ctx, "ticks"),
                        BoolArgumentType.getBool(ctx, "includeBosses"),
                        defaultOrigin.apply(ctx)))
                    .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                            .then(Commands.argument("z", IntegerArgumentType.integer())
                                .executes(ctx -> zooRun(ctx, blockEntities, entities,
                                    IntegerArgumentType.getInteger(ctx, "ticks"),
                                    BoolArgumentType.getBool(ctx, "includeBosses"),
                                    new BlockPos(
                                        IntegerArgumentType.getInteger(ctx, "x"),
                                        IntegerArgumentType.getInteger(ctx, "y"),
                                        IntegerArgumentType.getInteger(ctx, "z")))))))));
    }

    /**
     * All zoo subcommands that take arguments end here, so blockEntities and entities come from
     * the literal chosen (be, entities or all).
     */
    private static int zooRun(CommandContext<CommandSourceStack> ctx, boolean blockEntities,
            boolean entities, int ticks, boolean includeBosses, BlockPos origin) {
        return run(ctx, new Zoo(ctx.getSource().getLevel(), blockEntities, entities, ticks,
            includeBosses, origin));
    }

    /**
     * Render mode enables both block entities and entities, uses 0 ticks, and passes an extra true
     * to Zoo; its origin repeats defaultOrigin's formula inline, so the two must be changed
     * together.
     */
    private static int zooRender(CommandContext<CommandSourceStack> ctx, boolean includeBosses) {
        var level = ctx.getSource().getLevel();
        return run(ctx, new Zoo(level, true, true, 0, includeBosses,
            new BlockPos(4096, level.getMaxBuildHeight() - 40, 4096),
            true));
    }

    /**
     * Without cx/cz the centre is the chunk holding the source position, e.g. position (100.5, 64,
     * -20) gives block (100, 64, -20) and chunk (6, -2). Radius is read from the context here, so
     * every caller must sit under the radius node.
     */
    private static int pregen(CommandContext<CommandSourceStack> ctx, int concurrency, ChunkPos center) {
        var level = ctx.getSource().getLevel();
        if (center == null) {
            center = new ChunkPos(BlockPos.containing(ctx.getSource().getPosition()));
        }
        return run(ctx, new Pregen(level, IntegerArgumentType.getInteger(ctx, "radius"), concurrency, center.x, center.z));
    }

    /**
     * Seconds is read from the context rather than passed in, so this only works under the seconds
     * node.
     */
    private static int flight(CommandContext<CommandSourceStack> ctx, double speed, double altitude, double heading) {
        return run(ctx, new Flight(ctx.getSource().getLevel(),
            IntegerArgumentType.getInteger(ctx, "seconds"), speed, altitude, heading));
    }

    /**
     * Only exceptions from Runner.start are caught here; the scenario was already constructed by
     * the caller. A failure is logged with the scenario label and shown to the source as the
     * exception text.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, Scenario scenario) {
        try {
            Runner.start(ctx.getSource().getServer(), scenario, ctx.getSource());
            return 1;
        } catch (Exception e) {
            VBench.LOG.error("[vbench] could not start {}", scenario.label(), e);
            ctx.getSource().sendFailure(Component.literal("[vbench] " + e));
            return 0;
        }
    }

    /**
     * A busy runner is reported as a normal reply with result 1, not as a failure; the reply
     * carries whatever HeapHisto.dump returns.
     */
    private static int heapHisto(CommandContext<CommandSourceStack> ctx, String label) {
        if (Runner.busy()) {
            return reply(ctx, "busy: " + Runner.status());
        }
        try {
            return reply(ctx, "heap histogram -> " + HeapHisto.dump(ctx.getSource().getServer(), label));
        } catch (Exception e) {
            VBench.LOG.error("[vbench] heap histogram failed", e);
            ctx.getSource().sendFailure(Component.literal("[vbench] " + e));
            return 0;
        }
    }

    /**
     * Passing false to sendSuccess keeps the message from being broadcast to other operators; the
     * result is always 1.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().sendSuccess(() -> Component.literal("[vbench] " + message), false);
        return 1;
    }
}
