// Stand-in for Minecraft's PlacedFeature: a configured feature, placed once in some chunks.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Placed in one chunk out of {@code rarity}, at a random column, at the surface or, for an
 * underground feature, at a random depth.
 */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, int rarity, boolean underground) {
    public boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        if (random.nextInt(rarity) != 0) return false;
        int x = origin.getX() + 2 + random.nextInt(12), z = origin.getZ() + 2 + random.nextInt(12);
        int y = underground ? -50 + random.nextInt(90) : context.getLevel().getHeight(x, z);
        return feature.value().place(context.getLevel(), random, new BlockPos(x, y, z));
    }
}
