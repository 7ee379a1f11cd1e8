// Stand-in for Minecraft's ServerData: a server entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public enum Type {
        OTHER
    }

    public ServerData(String name, String ip, Type type) {
    }
}
