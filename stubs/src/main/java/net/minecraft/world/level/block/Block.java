// Stand-in for Minecraft's Block: a block type with one default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each block has one fixed state, unlike Minecraft's property-based states, and isAir is false
 * unless a block overrides it.
 */
public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;

    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isAir() {
        return false;
    }
}
