// Stand-in for Minecraft's Packet: a message with a type.
package net.minecraft.network.protocol;

public interface Packet<T> {
    PacketType<? extends Packet<T>> type();

    /** The packet as one line of the stand-in's protocol: its type's path, then its fields. */
    default String write() {
        return type().id().getPath();
    }
}
