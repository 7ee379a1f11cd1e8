// Stand-in for Minecraft's TickingBlockEntity: one block entity's ticker.
package net.minecraft.world.level.block.entity;

public interface TickingBlockEntity {
    void tick();

    boolean isRemoved();
}
