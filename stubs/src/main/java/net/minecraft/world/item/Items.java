// Stand-in for Minecraft's Items: a few registered items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM, "air", new Item());
    public static final Item STONE = Registry.register(BuiltInRegistries.ITEM, "stone", new Item());

    private Items() {
    }
}
