// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft.world.item;

public record ItemStack(Item item, int count) {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    public Item getItem() {
        return item;
    }
}
