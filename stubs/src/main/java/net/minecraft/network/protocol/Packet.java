// Stand-in for Minecraft's Packet: a message with a type.
package net.minecraft.network.protocol;

public interface Packet<T> {
    PacketType<? extends Packet<T>> type();
}
