// Stand-in for Minecraft's BlockState: one state per block (no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner) {
        super(owner);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
