// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity that came near the player.
package net.minecraft.network.protocol.game;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.entity.Entity;

public record ClientboundAddEntityPacket(Entity entity) implements Packet<Object> {
    public static final PacketType<ClientboundAddEntityPacket> TYPE = PacketType.clientbound("add_entity");

    @Override
    public PacketType<ClientboundAddEntityPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        // UUID, rotation and velocity are left out here, though Minecraft's packet also carries
        // them.
        return "add_entity " + entity.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " " + entity.getX() + " " + entity.getY() + " " + entity.getZ();
    }
}
