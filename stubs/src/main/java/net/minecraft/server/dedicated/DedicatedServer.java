// Stand-in for Minecraft's DedicatedServer: a server with a console.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

public class DedicatedServer extends MinecraftServer {
    private volatile int port;

    public DedicatedServer(long seed, int port) {
        super("world", seed);
        this.port = port;
    }

    /** Also takes clients, on the port set (0: a free one). */
    @Override
    public void initServer() {
        super.initServer();
        port = new ServerConnectionListener(this).startTcpServerListener(port);
    }

    /** The port clients connect to; once set up, the one actually taken. */
    public int getPort() {
        return port;
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }

    /** A console line, run on the server thread at level 4. */
    public void handleConsoleInput(String line) {
        execute(() -> getCommands().performPrefixedCommand(createCommandSourceStack(), line));
    }
}
