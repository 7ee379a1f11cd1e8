// Stand-in for Minecraft's DedicatedServer: a server with a console.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {
    private final int port;

    public DedicatedServer(long seed, int port) {
        super("world", seed);
        this.port = port;
    }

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
