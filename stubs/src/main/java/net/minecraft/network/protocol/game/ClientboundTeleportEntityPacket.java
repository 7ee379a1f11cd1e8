// Stand-in for Minecraft's ClientboundTeleportEntityPacket: an entity near the player moved.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.entity.Entity;

public record ClientboundTeleportEntityPacket(Entity entity) implements Packet<Object> {
    public static final PacketType<ClientboundTeleportEntityPacket> TYPE = PacketType.clientbound("teleport_entity");

    @Override
    public PacketType<ClientboundTeleportEntityPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        return "teleport_entity " + entity.getId() + " " + entity.getX() + " " + entity.getY() + " " + entity.getZ();
    }
}
