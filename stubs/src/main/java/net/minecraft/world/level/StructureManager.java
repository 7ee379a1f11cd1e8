// Stand-in for Minecraft's StructureManager: the level's structure starts.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }
}
