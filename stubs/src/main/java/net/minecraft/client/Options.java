// Stand-in for Minecraft's client Options.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(4);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(4);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(60);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public int getEffectiveRenderDistance() {
        // Ignores any server-side limit, which Minecraft's Options applies to this value.
        return renderDistance.get();
    }
}
