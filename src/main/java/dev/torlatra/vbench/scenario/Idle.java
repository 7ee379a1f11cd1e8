package dev.torlatra.vbench.scenario;

import net.minecraft.server.MinecraftServer;

/**
 * No driver action: just measure whatever the server is doing.
 */
public final class Idle implements Scenario {
    private final String label;
    private final int seconds;
    /**
     * Volatile so that a stop requested from another thread is seen by the server thread.
     */
    private volatile boolean stopRequested;

    /** Runs until `seconds` elapses (if positive) or {@link #requestStop()} is called, whichever comes first. */
    public Idle(String label, int seconds) {
        this.label = label;
        this.seconds = seconds;
    }

    @Override public String label() { return label; }

    @Override public void setup(MinecraftServer server) {}

    /**
     * Only timed runs wait for the server to go quiet before measuring.
     */
    @Override public boolean settleUntilQuiet() { return seconds > 0; }

    /** Request the idle test to stop. Safe to call from any thread; the server thread will see it on its next tick. */
    public void requestStop() { stopRequested = true; }

    @Override
    public boolean tick(MinecraftServer server, boolean measuring, int tick) {
        // With seconds ≤ 0, only requestStop ends the run.
        return stopRequested || (seconds > 0 && tick >= seconds * 20);
    }
}
