// Stand-in for NeoForge's ClientChatReceivedEvent: System is posted for each system chat line.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;

public abstract class ClientChatReceivedEvent extends Event {
    private final Component message;

    protected ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public static class System extends ClientChatReceivedEvent {
        public System(Component message) {
            super(message);
        }
    }
}
