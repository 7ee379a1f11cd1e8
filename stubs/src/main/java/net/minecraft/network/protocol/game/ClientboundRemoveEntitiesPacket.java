// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: an entity is gone from near the player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundRemoveEntitiesPacket(int id) implements Packet<Object> {
    public static final PacketType<ClientboundRemoveEntitiesPacket> TYPE = PacketType.clientbound("remove_entities");

    @Override
    public PacketType<ClientboundRemoveEntitiesPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        return "remove_entities " + id;
    }
}
