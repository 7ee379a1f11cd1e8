// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity near the player (a null type: it is gone).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> blockEntityType) implements Packet<Object> {
    public static final PacketType<ClientboundBlockEntityDataPacket> TYPE = PacketType.clientbound("block_entity_data");

    @Override
    public PacketType<ClientboundBlockEntityDataPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        // No tag data is sent here, and Minecraft's packet has no case where a null type means
        // removal.
        return "block_entity_data " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + (blockEntityType == null ? "-" : BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntityType));
    }
}
