// Stand-in for Minecraft's Connection: one end of a client-server link; every packet is sent through here.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Consumer<Packet<?>> out;

    /** A connection that hands each sent packet to {@code out}. */
    public Connection(Consumer<Packet<?>> out) {
        this.out = out;
    }

    public void send(Packet<?> packet) {
        send(packet, null, true);
    }

    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) {
        out.accept(packet);
        if (listener != null) listener.onSuccess();
    }
}
