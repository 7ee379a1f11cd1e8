// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, MinecraftServer server) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public CommandSourceStack withSource(CommandSource source) {
        return new CommandSourceStack(source, position, level, permissionLevel, server);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, position, level, permissionLevel, server);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored: Minecraft would also tell operators when the source's
        // shouldInformAdmins is true.
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        // Sent as given; Minecraft colours failure messages red.
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }
}
