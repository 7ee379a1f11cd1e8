// Stand-in for Minecraft's PacketType: a packet's direction and id.
package net.minecraft.network.protocol;

import net.minecraft.resources.ResourceLocation;

public record PacketType<T extends Packet<?>>(PacketFlow flow, ResourceLocation id) {
    /** A type sent to the client, with a {@code minecraft:} id. */
    public static <T extends Packet<?>> PacketType<T> clientbound(String path) {
        return new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace(path));
    }
}
