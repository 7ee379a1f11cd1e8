// Stand-in for Minecraft's ConnectScreen: shown while the client connects to a server.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        this.parent = parent;
    }

    public Screen getParent() {
        return parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay, Object transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.setScreen(screen);
        // Connects synchronously here; Minecraft's ConnectScreen connects on a worker thread.
        minecraft.connect(screen, address);
    }
}
