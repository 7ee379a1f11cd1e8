// Stand-in for Minecraft's EntityType: a factory, a size and whether commands may summon it.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6f, 1.8f, false);
    /**
     * Each mob type here builds a plain Mob (the armor stand a plain Entity), while Minecraft
     * builds each type's own class, so instanceof checks on those classes fail here.
     */
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, 0.6f, 1.95f, true);
    public static final EntityType<Mob> CHICKEN = register("chicken", Mob::new, 0.4f, 0.7f, true);
    public static final EntityType<Mob> SHEEP = register("sheep", Mob::new, 0.9f, 1.3f, true);
    public static final EntityType<Mob> IRON_GOLEM = register("iron_golem", Mob::new, 1.4f, 2.7f, true);
    public static final EntityType<WaterAnimal> SQUID = register("squid", WaterAnimal::new, 0.8f, 0.8f, true);
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", Mob::new, 16f, 8f, true);
    public static final EntityType<Mob> WITHER = register("wither", Mob::new, 0.9f, 3.5f, true);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25f, 0.25f, true);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5f, 0.5f, true);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt::new, 0.98f, 0.98f, true);
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand", Entity::new, 0.5f, 1.975f, true);

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width, height;
    private final boolean canSummon;

    public EntityType(EntityFactory<T> factory, float width, float height, boolean canSummon) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.canSummon = canSummon;
    }

    public static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width, float height, boolean canSummon) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(factory, width, height, canSummon));
    }

    /** A new entity of this type, or null for a type that cannot be made this way. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public boolean canSummon() {
        return canSummon;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return tag.contains(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
