// Stand-in for Minecraft's client: a headless game loop.
package net.minecraft.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.data.worldgen.WorldgenData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final long TICK_NANOS = 50_000_000L;
    private static final MultiBufferSource BUFFERS = new MultiBufferSource() {
    };
    private static Minecraft instance;
    public final Options options = new Options();
    public Screen screen;
    public ClientLevel level;
    public Player player;
    private final Window window = new Window(854, 480);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer singleplayerServer;
    private volatile boolean pause;
    private boolean joinSingleplayer;
    private long nextTick = System.nanoTime();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Object getOverlay() {
        return null;
    }

    public Window getWindow() {
        return window;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** True while a singleplayer game shows the pause screen; its server does not tick then. */
    public boolean isPaused() {
        return pause;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** Starts a world on an integrated server in this process; the client joins it once it is up. */
    public void startSingleplayer(long seed) {
        singleplayerServer = new IntegratedServer(seed);
        singleplayerServer.spin();
        joinSingleplayer = true;
    }

    /** Connects over TCP; on success posts LoggingIn with a fresh level, on failure returns to the connect screen's parent. */
    public void connect(ConnectScreen screen, ServerAddress address) {
        try {
            new ClientPacketListener(this, new Socket(address.getHost(), address.getPort()));
        } catch (IOException e) {
            LOGGER.warn("Couldn't connect to {}:{}: {}", address.getHost(), address.getPort(), e.toString());
            setScreen(screen.getParent());
            return;
        }
        level = new ClientLevel(MinecraftServer.OVERWORLD, new WorldgenData().access());
        player = new Player(level);
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** The server went away: back to the title screen. */
    public void disconnect() {
        level = null;
        player = null;
        setScreen(new TitleScreen());
    }

    /** Runs frames until the process exits. */
    public void run() {
        while (true) runTick(true);
    }

    /** One frame: queued tasks, the client ticks due (20 a second), then a render, at most framerateLimit a second. */
    public void runTick(boolean advanceGameTime) {
        long frameEnd = System.nanoTime() + 1_000_000_000L / options.framerateLimit().get();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (joinSingleplayer && singleplayerServer.getPort() > 0) {
            joinSingleplayer = false;
            String address = InetAddress.getLoopbackAddress().getHostAddress() + ":" + singleplayerServer.getPort();
            ConnectScreen.startConnecting(new TitleScreen(), this, ServerAddress.parseString(address),
                    new ServerData("Singleplayer", address, ServerData.Type.OTHER), false, null);
        }
        for (int i = 0; advanceGameTime && i < 10 && System.nanoTime() >= nextTick; i++) {
            tick();
            nextTick += TICK_NANOS;
        }
        if (level != null) render();
        LockSupport.parkNanos(frameEnd - System.nanoTime());
    }

    /** Renders each entity, and each block entity with a renderer within render distance; a pose left on the stack is an error. */
    private void render() {
        PoseStack poseStack = new PoseStack();
        for (Entity e : level.entitiesForRendering()) {
            entityRenderDispatcher.render(e, e.getX(), e.getY(), e.getZ(), e.getYRot(), 1.0f, poseStack, BUFFERS, 0xF000F0);
        }
        int r = options.getEffectiveRenderDistance();
        ChunkPos c = player.chunkPosition();
        for (int x = c.x - r; x <= c.x + r; x++)
            for (int z = c.z - r; z <= c.z + r; z++) {
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (blockEntityRenderDispatcher.getRenderer(be) != null) blockEntityRenderDispatcher.render(be, 1.0f, poseStack, BUFFERS);
                }
            }
        if (!poseStack.clear()) throw new IllegalStateException("Pose stack not empty");
    }

    /** One client tick: pauses on lost focus, ticks the level unless paused, then posts ClientTickEvent.Post. */
    public void tick() {
        if (level != null && screen == null && options.pauseOnLostFocus) {
            // The headless window never has focus.
            LOGGER.info("Paused: the window has no focus");
            setScreen(new PauseScreen());
        }
        pause = singleplayerServer != null && screen instanceof PauseScreen;
        if (level != null && !pause) {
            for (Entity e : level.entitiesForRendering()) {
                if (!e.isRemoved() && !e.isPassenger()) level.tickNonPassenger(e);
            }
            for (LevelChunk chunk : level.getChunkSource().all()) {
                for (TickingBlockEntity ticker : chunk.getTickers()) if (!ticker.isRemoved()) ticker.tick();
            }
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
