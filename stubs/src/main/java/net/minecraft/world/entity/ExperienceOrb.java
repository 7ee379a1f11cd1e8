// Stand-in for Minecraft's ExperienceOrb: expires after 6000 ticks.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (tickCount >= 6000) discard();
    }
}
