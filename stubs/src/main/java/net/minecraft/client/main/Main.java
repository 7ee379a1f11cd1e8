// Stand-in for Minecraft's client main: loads the mods on the client side and runs the headless game loop.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;

/** Arguments: {@code --gameDir DIR}, {@code --singleplayer} (a world on an integrated server), {@code --seed N} (0). */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods(Dist.CLIENT, ModLoader.gameDir(args), false);
        Minecraft minecraft = new Minecraft();
        minecraft.setScreen(new TitleScreen());
        if (ModLoader.flag(args, "--singleplayer")) {
            minecraft.startSingleplayer(Long.parseLong(net.minecraft.server.Main.option(args, "--seed", "0")));
        }
        minecraft.run();
    }
}
