/*
 * Runs on every client tick until a LoggingIn event sets joined. It reads the "join" address from
 * autorun_client.json once. When server_ready.flag appears under Runner.ROOT, it starts a
 * connection at most once per RETRY_MS and at most MAX_ATTEMPTS times. All state is static and
 * lasts for the client session.
 */
package dev.torlatra.vbench.client;

import dev.torlatra.vbench.Runner;
import dev.torlatra.vbench.VBench;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Connects to the server named in autorun_client.json once
 *  server_ready.flag exists, retrying up to MAX_ATTEMPTS times. */
final class AutoJoin {
    private static final long RETRY_MS = 10_000;
    /**
     * Twelve attempts spaced 10 s apart span about 110 s from the first to the last.
     */
    private static final int MAX_ATTEMPTS = 12;   // ~2 min
    private static String address;
    /**
     * checked makes readJoin run once, so a config that appears later is not seen by this class.
     */
    private static boolean checked, joined;
    private static int attempts;
    private static long lastAttempt;

    private AutoJoin() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> joined = true);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        if (joined) return;
        Minecraft mc = Minecraft.getInstance();
        // Waiting while a level, a loading overlay or a ConnectScreen is up keeps an attempt from
        // starting during an earlier one.
        if (mc.level != null || mc.getOverlay() != null || mc.screen instanceof ConnectScreen)
            return;   // in-world, loading, or already connecting

        if (!checked) {
            checked = true;
            address = readJoin();
            if (address != null)
                VBench.LOG.info("[vbench] auto-join armed for {}; waiting for server_ready.flag", address);
        }
        // After the twelfth attempt, or with no address, every later tick stops here.
        if (address == null || attempts >= MAX_ATTEMPTS) return;
        if (!Files.exists(Runner.ROOT.resolve("server_ready.flag"))) return;
        long now = System.currentTimeMillis();
        // lastAttempt starts at 0, so the first attempt fires on the first idle tick after the
        // flag exists.
        if (now - lastAttempt < RETRY_MS) return;
        lastAttempt = now;
        attempts++;
        VBench.LOG.info("[vbench] auto-join attempt {} -> {}", attempts, address);
        // A fresh TitleScreen is the parent for the connect screen, so a failed connection leaves
        // the client on a menu where the next attempt can start.
        ConnectScreen.startConnecting(new TitleScreen(), mc,
                ServerAddress.parseString(address),
                new ServerData("vbench", address, ServerData.Type.OTHER), false, null);
    }

    private static String readJoin() {
        Path p = Runner.ROOT.resolve("autorun_client.json");
        if (!Files.exists(p)) return null;
        try {
            var o = JsonParser.parseString(
                    Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing "join" key returns null and disarms auto-join. Unreadable JSON or a
            // non-object root throws and is logged below.
            return o.has("join") ? o.get("join").getAsString() : null;
        } catch (Exception e) {
            VBench.LOG.error("[vbench] bad autorun_client.json", e);
            return null;
        }
    }
}
