// Stand-in for NeoForge's common Tags: the entity type tags the mod reads.
package net.neoforged.neoforge.common;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

public final class Tags {
    private Tags() {
    }

    public static final class EntityTypes {
        /** Open to additions, as a mod's data pack adds its bosses to the tag. */
        public static final TagKey<EntityType<?>> BOSSES = new TagKey<>(ResourceLocation.fromNamespaceAndPath("c", "bosses"),
                new HashSet<>(Set.of("minecraft:ender_dragon", "minecraft:wither")));

        private EntityTypes() {
        }
    }
}
