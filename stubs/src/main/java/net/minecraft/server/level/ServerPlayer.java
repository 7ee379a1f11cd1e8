// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public Connection connection;
    private GameType gameMode = GameType.SURVIVAL;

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
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void sendSystemMessage(Component message) {
    }

    @Override
    public void tick() {
    }
}
