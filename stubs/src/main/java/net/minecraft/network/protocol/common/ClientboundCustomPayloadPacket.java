// Stand-in for Minecraft's ClientboundCustomPayloadPacket: a payload sent to the client.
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
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
    public static final PacketType<ClientboundCustomPayloadPacket> TYPE =
            new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("custom_payload"));

    @Override
    public PacketType<ClientboundCustomPayloadPacket> type() {
        return TYPE;
    }
}
