// Stand-in for Minecraft's Player: an entity with abilities.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Abilities abilities = new Abilities();

    /**
     * Minecraft's constructor also takes a position, rotation and profile.
     */
    public Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public Abilities getAbilities() {
        return abilities;
    }
}
