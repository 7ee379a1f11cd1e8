// Stand-in for Minecraft's dedicated server main: loads the mods, starts the server and reads the console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;

/** Arguments: {@code --gameDir DIR}, {@code --port N} (25565), {@code --seed N} (0), {@code --spark}. */
public final class Main {
    private Main() {
    }

    public static String option(String[] args, String name, String otherwise) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return otherwise;
    }

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods(Dist.DEDICATED_SERVER, ModLoader.gameDir(args), ModLoader.flag(args, "--spark"));
        DedicatedServer server = new DedicatedServer(Long.parseLong(option(args, "--seed", "0")),
                Integer.parseInt(option(args, "--port", "25565")));
        Thread serverThread = server.spin();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) server.handleConsoleInput(line.trim());
                }
            } catch (Exception ignored) {
            }
            // After the lines already queued have run.
            server.execute(() -> server.halt(false));
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        serverThread.join();
        System.exit(0);
    }
}
