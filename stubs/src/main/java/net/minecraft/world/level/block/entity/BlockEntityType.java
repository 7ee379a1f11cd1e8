// Stand-in for Minecraft's BlockEntityType: a factory and the blocks it is valid for.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pairs a factory with the blocks it is valid for; every type here builds a plain BlockEntity,
 * unlike Minecraft's own classes per type.
 */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BlockEntity> CHEST = register("chest", BlockEntity::new, Blocks.CHEST);
    public static final BlockEntityType<BlockEntity> FURNACE = register("furnace", BlockEntity::new, Blocks.FURNACE);
    public static final BlockEntityType<BlockEntity> HOPPER = register("hopper", BlockEntity::new, Blocks.HOPPER);
    /** Valid only for the moving piston, whose default state carries no block entity. */
    public static final BlockEntityType<BlockEntity> PISTON = register("piston", BlockEntity::new, Blocks.MOVING_PISTON);

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /**
         * Also receives the type, unlike Minecraft's supplier, which takes only position and
         * state.
         */
        T create(BlockEntityType<T> type, BlockPos pos, BlockState state);
    }

    private final BlockEntitySupplier<T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = validBlocks;
    }

    public static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntitySupplier<T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(factory, Set.of(blocks)));
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(this, pos, state);
    }

    public Set<Block> getValidBlocks() {
        return validBlocks;
    }
}
