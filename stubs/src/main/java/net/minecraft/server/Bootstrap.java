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

    /** Initialises the classes whose constants register themselves. */
    public static void bootStrap() {
        for (Class<?> c : new Class<?>[] {Blocks.class, Fluids.class, Items.class, BlockEntityType.class, EntityType.class, Feature.class}) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
