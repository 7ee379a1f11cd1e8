// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerPlayer extends Player {
    public Connection connection;
    private GameType gameMode = GameType.SURVIVAL;
    /** What the client was last sent: entity ids, block entities by position. */
    private Set<Integer> sentEntities = new HashSet<>();
    private Map<BlockPos, BlockEntity> sentBlockEntities = new HashMap<>();

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().flying = mode == GameType.SPECTATOR || getAbilities().flying && getAbilities().mayfly;
        onUpdateAbilities();
        return true;
    }

    public void onUpdateAbilities() {
        send(new ClientboundPlayerAbilitiesPacket(gameMode, getAbilities().mayfly, getAbilities().flying));
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // The level argument is ignored here, whereas Minecraft moves the player into that level
        // when it differs from the current one.
        moveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    public void sendSystemMessage(Component message) {
        send(new ClientboundSystemChatPacket(message, false));
    }

    private void send(Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    /** Sends the client what changed within view distance: entities and block entities come or go. */
    @Override
    public void tick() {
        if (connection == null) return;
        // Entities are sent here whenever they are within the view-distance square. Minecraft
        // tracks each entity through its chunk map, using a tracking range that depends on the
        // entity type.
        int r = serverLevel().getServer().getPlayerList().getViewDistance();
        ChunkPos c = chunkPosition();
        Set<Integer> entities = new HashSet<>();
        for (Entity e : level().getAllEntities()) {
            ChunkPos p = e.chunkPosition();
            if (e == this || e.isRemoved() || Math.abs(p.x - c.x) > r || Math.abs(p.z - c.z) > r) continue;
            if (!sentEntities.contains(e.getId())) send(new ClientboundAddEntityPacket(e));
            entities.add(e.getId());
        }
        for (int id : sentEntities) if (!entities.contains(id)) send(new ClientboundRemoveEntitiesPacket(id));
        sentEntities = entities;
        Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
        for (int x = c.x - r; x <= c.x + r; x++)
            for (int z = c.z - r; z <= c.z + r; z++) {
                LevelChunk chunk = serverLevel().getChunkSource().getChunk(x, z, false);
                if (chunk != null) blockEntities.putAll(chunk.getBlockEntities());
            }
        blockEntities.forEach((pos, be) -> {
            if (sentBlockEntities.get(pos) != be) send(new ClientboundBlockEntityDataPacket(pos, be.getType()));
        });
        for (BlockPos pos : sentBlockEntities.keySet()) if (!blockEntities.containsKey(pos)) send(new ClientboundBlockEntityDataPacket(pos, null));
        sentBlockEntities = blockEntities;
    }
}
