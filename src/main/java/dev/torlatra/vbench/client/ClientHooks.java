package dev.torlatra.vbench.client;

import dev.torlatra.vbench.Autorun;
import dev.torlatra.vbench.Runner;
import dev.torlatra.vbench.VBench;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side vbench wiring: quit hook, client mirror, auto-join and
 *  pause suppression. */
public final class ClientHooks {
    private ClientHooks() {}

    public static void init() {
        // Halts the integrated server, if any, and exits the client on
        // the render thread.
        VBench.clientQuit = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> {
                IntegratedServer server = mc.getSingleplayerServer();
                // halt(true) waits for the integrated server to stop before the process exits.
                if (server != null) server.halt(true);
                VBench.LOG.info("[vbench] server stopped; exiting");
                System.exit(0);
            });
        };
        ClientMirror.init();
        AutoJoin.init();
        // Keeps the game unpaused while a run is active.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // With no autorun, server run or client mirror active, the user's pause settings are
            // left alone.
            if (!Autorun.isActive() && !Runner.busy() && !ClientMirror.isActive()) return;
            Minecraft mc = Minecraft.getInstance();
            // This setting is not restored after the run ends.
            mc.options.pauseOnLostFocus = false;
            if (mc.screen instanceof PauseScreen) mc.setScreen(null);
        });
    }
}
