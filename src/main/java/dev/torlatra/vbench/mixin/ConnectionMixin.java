package dev.torlatra.vbench.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.torlatra.vbench.probe.Probe;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Counts sent packets by flow and type, only when Probe.ON.
 */
@Mixin(Connection.class)
public abstract class ConnectionMixin {

    /**
     * The descriptor pins the three-argument overload. Other send overloads are counted only if
     * they route through this one.
     */
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;Z)V")
    private void vbench$send(Packet<?> packet, PacketSendListener listener, boolean flush, Operation<Void> original) {
        if (Probe.ON) {
            ResourceLocation type;
            // custom_payload carries the real channel id in its payload; without
            // it every mod's payloads would land in one custom_payload bucket.
            if (packet instanceof ClientboundCustomPayloadPacket cp) type = cp.payload().type().id();
            else if (packet instanceof ServerboundCustomPayloadPacket sp) type = sp.payload().type().id();
            else type = packet.type().id();
            // The key is the flow id, a space, then the type id. The flow always comes from the
            // outer packet, so custom payloads are still split by direction.
            Probe.PACKETS.get(packet.type().flow().id() + " " + type).count();
        }
        // The count is taken before sending, so a packet is counted even if the send throws.
        original.call(packet, listener, flush);
    }
}
