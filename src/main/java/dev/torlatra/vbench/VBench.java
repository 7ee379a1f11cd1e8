/*
 * Registers the mod's hooks on the NeoForge game bus: command registration, a post-tick callback,
 * a login trigger for Autorun, and an abort of the current Runner work when the server stops. On a
 * physical client it also installs ClientHooks, which can set clientQuit so that quit exits the
 * whole client instead of only halting the server.
 */
package dev.torlatra.vbench;

import com.mojang.logging.LogUtils;

import dev.torlatra.vbench.client.ClientHooks;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(VBench.MODID)
public final class VBench {
    public static final String MODID = "vbench";
    public static final Logger LOG = LogUtils.getLogger();

    /** Set by ClientHooks on the client side; halts the integrated server,
     *  then exits the client. */
    public static volatile Runnable clientQuit;

    public VBench(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(
                (RegisterCommandsEvent e) -> BenchCommands.register(e.getDispatcher()));
        // Runner.tick runs before Autorun.tick on every server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> { Runner.tick(e.getServer()); Autorun.tick(e.getServer()); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) ->
                Autorun.onLogin(e.getEntity().getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Runner.abort(e.getServer(), "server stopping"));
        // Client-only classes are only touched on a physical client, so a dedicated server never
        // loads them.
        if (FMLEnvironment.dist.isClient()) {
            ClientHooks.init();
        }
        LOG.info("[vbench] loaded; probes idle until a scenario runs (/vbench)");
    }

    static void quit(MinecraftServer server) {
        // Reads the volatile field once so that the null check and the call use the same hook;
        // with no hook set, as on a dedicated server, the server halts on its own.
        Runnable q = clientQuit;
        if (q != null) q.run(); else server.halt(false);
    }
}
