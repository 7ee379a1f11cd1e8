// Stand-in for Minecraft's CompoundTag: saved data; here nothing is kept.
package net.minecraft.nbt;

public class CompoundTag {
}
