// Stand-in for Minecraft's Fluids: empty and water.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only empty and water; Minecraft also registers flowing water, lava and flowing lava.
 */
public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid() {
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.AIR.defaultBlockState();
        }
    });

    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid() {
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.WATER.defaultBlockState();
        }
    });

    private Fluids() {
    }
}
