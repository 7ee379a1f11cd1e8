// Stand-in for Minecraft's PlayerList: the players online and what is sent to all of them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int viewDistance = 4;
    private final int simulationDistance = 4;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    /** A player logs in: it joins the overworld at the spawn and the list, and the login is posted. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        player.connection = connection;
        BlockPos spawn = server.getSpawnPos();
        player.teleportTo(player.serverLevel(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        players.add(player);
        player.serverLevel().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message);
    }

    /** Per tick: each player's surroundings are sent on. */
    public void tick() {
        for (ServerPlayer p : List.copyOf(players)) p.tick();
    }

    public void removeAll() {
        for (ServerPlayer p : List.copyOf(players)) remove(p);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removePlayer(player);
    }
}
