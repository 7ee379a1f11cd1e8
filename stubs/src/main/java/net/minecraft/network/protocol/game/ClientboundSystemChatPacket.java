// Stand-in for Minecraft's ClientboundSystemChatPacket: a system chat line for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
    public static final PacketType<ClientboundSystemChatPacket> TYPE = PacketType.clientbound("system_chat");

    @Override
    public PacketType<ClientboundSystemChatPacket> type() {
        return TYPE;
    }

    @Override
    public String write() {
        // The overlay flag is not written here, though Minecraft's packet sends it.
        return "system_chat " + content.getString();
    }
}
