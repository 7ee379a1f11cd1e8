// Stand-in for Minecraft's MinecraftServer: levels, commands, players and the 20 TPS loop on its own thread.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer implements CommandSource {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final long TICK_NANOS = 50_000_000L;
    /** The spawn chunks: this radius around chunk 0, 0. */
    private static final int SPAWN_RADIUS = 2;

    private final WorldgenData worldgen = new WorldgenData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData;
    private final PlayerList playerList;
    private final long seed;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile Thread runningThread;

    protected MinecraftServer(String levelName, long seed) {
        this.worldData = new WorldData(levelName);
        this.seed = seed;
        this.playerList = new PlayerList(this);
    }

    /** Makes the levels, registers the commands and generates the spawn chunks. */
    public void initServer() {
        runningThread = Thread.currentThread();
        Bootstrap.bootStrap();
        ServerLevel overworld = new ServerLevel(this, OVERWORLD, worldgen.access(), worldgen.overworldGenerator(), seed);
        // Only the overworld is created here, while Minecraft's server also creates the nether and
        // the end.
        levels.put(OVERWORLD, overworld);
        commands.getDispatcher().register(Commands.literal("stop").requires(s -> s.hasPermission(4)).executes(ctx -> {
            ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            halt(false);
            return 1;
        }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        LOGGER.info("Preparing start region for dimension {}", OVERWORLD.location());
        ChunkPos spawn = new ChunkPos(0, 0);
        overworld.getChunkSource().addRegionTicket(TicketType.START, spawn, SPAWN_RADIUS, spawn);
        for (int x = -SPAWN_RADIUS; x <= SPAWN_RADIUS; x++)
            for (int z = -SPAWN_RADIUS; z <= SPAWN_RADIUS; z++) overworld.getChunk(x, z);
        LOGGER.info("Done preparing level; {} chunks loaded", overworld.getChunkSource().getLoadedChunksCount());
    }

    /** Runs the server on a thread of its own. */
    public Thread spin() {
        Thread t = new Thread(this::runServer, "Server thread");
        runningThread = t;
        t.start();
        return t;
    }

    /** Sets up, then ticks 20 times a second and runs queued tasks in between, until halted. */
    public void runServer() {
        runningThread = Thread.currentThread();
        initServer();
        long next = System.nanoTime();
        while (running) {
            long deadline = next + TICK_NANOS;
            tickServer(() -> System.nanoTime() < deadline);
            next = System.nanoTime() - next > 2_000_000_000L ? System.nanoTime() : deadline;
            while (running && System.nanoTime() < next) {
                if (!pollTask() && !overworld().getChunkSource().pollTask()) LockSupport.parkNanos(500_000L);
            }
        }
        stopServer();
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        while (pollTask()) {
        }
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        playerList.tick();
        // Only the Post event is posted here; NeoForge also posts ServerTickEvent.Pre before the
        // levels tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    private boolean pollTask() {
        Runnable task = tasks.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    /** Queues a task for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void stopServer() {
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        // Nothing is saved or closed here, while Minecraft's stopServer also saves every level's
        // chunks and closes the levels.
        playerList.removeAll();
    }

    /** Ends the loop; with {@code waitForShutdown} also waits for the server thread to finish. */
    public void halt(boolean waitForShutdown) {
        running = false;
        Thread t = runningThread;
        if (waitForShutdown && t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public abstract boolean isDedicatedServer();

    public Thread getRunningThread() {
        return runningThread;
    }

    public RegistryAccess registryAccess() {
        return worldgen.access();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public BlockPos getSpawnPos() {
        // Worked out from the height at 8, 8 on each call, while Minecraft reads the spawn
        // position stored for the level.
        return new BlockPos(8, overworld().getHeight(8, 8) + 1, 8);
    }

    /** The server's own source: level 4, at the world spawn. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = getSpawnPos();
        // Centred here by adding 0.5 to x and z; Minecraft's server source stands at the spawn
        // block's lower corner.
        return new CommandSourceStack(this, new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5),
                overworld(), 4, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }
}
