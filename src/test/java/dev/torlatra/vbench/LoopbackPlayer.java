package dev.torlatra.vbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player logged in to a {@link TestServer} over loopback with a plain socket; keeps every line it is sent. */
final class LoopbackPlayer implements AutoCloseable {
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Socket socket;

    /** Logs in, ticking the server until the player is on the list. */
    LoopbackPlayer(TestServer host) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), host.server.getPort());
        socket.getOutputStream().write("login\n".getBytes(StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; i < 500 && host.server.getPlayerCount() == 0; i++) {
            Thread.sleep(10);
            host.ticks(1);
        }
        assertEquals(1, host.server.getPlayerCount());
    }

    /** Waits up to 5 s for this line to arrive. */
    void await(String line) throws InterruptedException {
        for (int i = 0; i < 500 && !lines.contains(line); i++) Thread.sleep(10);
        assertTrue(lines.contains(line), line + " not in " + lines);
    }

    /** The system chat lines received, in order. */
    List<String> chat() {
        return lines.stream().filter(l -> l.startsWith("system_chat ")).map(l -> l.substring(12)).toList();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
