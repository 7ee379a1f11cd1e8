// Stand-in for Minecraft's IntegratedServer: the server inside a singleplayer client.
package net.minecraft.client.server;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

public class IntegratedServer extends MinecraftServer {
    private volatile int port;

    public IntegratedServer(long seed) {
        super("singleplayer", seed);
    }

    /** Also takes its client, on a free loopback port. */
    @Override
    public void initServer() {
        super.initServer();
        port = new ServerConnectionListener(this).startTcpServerListener(0);
    }

    /** The port its client joins, 0 until it is up. */
    public int getPort() {
        return port;
    }

    /** No tick while the client is paused; queued tasks still run between ticks. */
    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || !mc.isPaused()) super.tickServer(hasTimeLeft);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
