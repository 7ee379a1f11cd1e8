// Stand-in for Minecraft's ServerboundCustomPayloadPacket: a payload sent to the server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Its line carries only custom_payload and drops the payload, while Minecraft's packet sends the
 * payload under its channel id.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
    public static final PacketType<ServerboundCustomPayloadPacket> TYPE =
            new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("custom_payload"));

    @Override
    public PacketType<ServerboundCustomPayloadPacket> type() {
        return TYPE;
    }
}
