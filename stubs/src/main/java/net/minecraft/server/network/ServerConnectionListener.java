// Stand-in for Minecraft's ServerConnectionListener: takes clients on a loopback TCP port, one packet per line.
package net.minecraft.server.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnectionListener.class);
    private final MinecraftServer server;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    /** Listens on the loopback address at {@code port} (0: a free one) and returns the port taken. */
    public int startTcpServerListener(int port) {
        try {
            // This binds only the loopback address, unlike Minecraft, which binds the server-ip
            // property, or every address when that property is empty.
            ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            daemon("Server listener", () -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        daemon("Server connection " + client.getPort(), () -> handle(client));
                    }
                } catch (IOException ignored) {
                }
            });
            LOGGER.info("Listening on {}:{}", socket.getInetAddress().getHostAddress(), socket.getLocalPort());
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    /** A {@code login} line makes the player on the server thread; the end of the input removes it. */
    private void handle(Socket client) {
        ServerPlayer player = new ServerPlayer(server.overworld());
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            if (!"login".equals(in.readLine())) return;
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            server.execute(() -> {
                server.getPlayerList().placeNewPlayer(new Connection(p -> out.println(p.write())), player);
                LOGGER.info("A player logged in from port {}", client.getPort());
            });
            while (in.readLine() != null) {
            }
        } catch (IOException ignored) {
        }
        server.execute(() -> server.getPlayerList().remove(player));
    }
}
