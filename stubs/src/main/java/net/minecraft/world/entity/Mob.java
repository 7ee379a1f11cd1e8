// Stand-in for Minecraft's Mob: stands where it was placed.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

public class Mob extends Entity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Does nothing here, while Minecraft flags the mob so it never despawns.
     */
    public void setPersistenceRequired() {
    }

    public Object finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason, Object groupData) {
        return groupData;
    }
}
