// Stand-in for Minecraft's PauseScreen: while it is open a singleplayer game is paused.
package net.minecraft.client.gui.screens;

public class PauseScreen extends Screen {
}
