// Stand-in for Minecraft's ClientboundPlayerPositionPacket: where the server put the client's player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<Object> {
    public static final PacketType<ClientboundPlayerPositionPacket> TYPE = PacketType.clientbound("player_position");

    @Override
    public PacketType<ClientboundPlayerPositionPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        // Minecraft's packet also carries a teleport id and relative-movement flags, which are
        // left out here.
        return "player_position " + x + " " + y + " " + z + " " + yRot + " " + xRot;
    }
}
