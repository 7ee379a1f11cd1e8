// Stand-in for Minecraft's Screen: a menu, with nothing drawn.
package net.minecraft.client.gui.screens;

public class Screen {
}
