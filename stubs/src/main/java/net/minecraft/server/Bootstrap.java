// Stand-in for Minecraft's Bootstrap: fills the built-in registries before anything reads them.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        Object[] touched = {Blocks.AIR, Fluids.EMPTY, Items.AIR, BlockEntityType.CHEST, EntityType.PLAYER, Feature.LAKE};
        if (touched.length == 0) throw new IllegalStateException();
    }
}
