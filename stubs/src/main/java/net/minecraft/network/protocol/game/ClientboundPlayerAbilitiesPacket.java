// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket: the player's game mode and flying.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.level.GameType;

public record ClientboundPlayerAbilitiesPacket(GameType mode, boolean mayfly, boolean flying) implements Packet<Object> {
    public static final PacketType<ClientboundPlayerAbilitiesPacket> TYPE = PacketType.clientbound("player_abilities");

    @Override
    public PacketType<ClientboundPlayerAbilitiesPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        // Minecraft's packet carries no game mode; it has ability flags and flying and walking
        // speeds.
        return "player_abilities " + mode.getName() + " " + mayfly + " " + flying;
    }
}
