// Stand-in for Minecraft's client: a headless game loop.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public Screen screen;
    public ClientLevel level;
    public Player player;
    private final Window window = new Window(854, 480);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private IntegratedServer singleplayerServer;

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

    public void execute(Runnable task) {
        task.run();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** Connects to a server; a failure returns to the connect screen's parent. */
    public void connect(ConnectScreen screen, ServerAddress address) {
        setScreen(screen.getParent());
    }

    /** One frame. */
    public void runTick(boolean advanceGameTime) {
    }

    /** One client tick. */
    public void tick() {
    }
}
