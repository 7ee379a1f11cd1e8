// Stand-in for Minecraft's PacketSendListener: told when a packet has been sent.
package net.minecraft.network;

public interface PacketSendListener {
    void onSuccess();
}
