// Stand-in for Minecraft's Mob: wanders around where it was placed.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

public class Mob extends Entity {
    private boolean persistenceRequired;
    private double homeX, homeZ;
    private boolean homeSet;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public Object finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason, Object groupData) {
        homeX = getX();
        homeZ = getZ();
        homeSet = true;
        return groupData;
    }

    /** A step of a random walk that stays within 4 blocks of home. */
    @Override
    public void tick() {
        if (!homeSet) {
            finalizeSpawn(null, null, MobSpawnType.NATURAL, null);
        }
        if (level().isClientSide || isPassenger() || tickCount % 10 != 0) return;
        int r = (getId() * 31 + tickCount) & 3;
        double nx = getX() + (r == 0 ? 0.5 : r == 1 ? -0.5 : 0);
        double nz = getZ() + (r == 2 ? 0.5 : r == 3 ? -0.5 : 0);
        if (Math.abs(nx - homeX) <= 4 && Math.abs(nz - homeZ) <= 4) setPos(nx, getY(), nz);
    }
}
