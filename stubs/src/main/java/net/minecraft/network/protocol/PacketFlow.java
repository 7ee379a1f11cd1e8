// Stand-in for Minecraft's PacketFlow: the direction a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND("serverbound"), CLIENTBOUND("clientbound");

    private final String id;

    PacketFlow(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
