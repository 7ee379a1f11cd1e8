// Stand-in for Minecraft's ServerAddress: host and port, 25565 when no port is given.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String getHost, int getPort) {
    public static ServerAddress parseString(String address) {
        int colon = address.lastIndexOf(':');
        if (colon < 0) return new ServerAddress(address, 25565);
        return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
