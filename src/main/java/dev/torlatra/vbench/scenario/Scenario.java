package dev.torlatra.vbench.scenario;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * A measurable workload, driven tick by tick; {@code tick} returns true once the scenario is complete.
 */
public interface Scenario {
    /**
     * Implementations build it from their parameters, for example the dimension path and radius.
     */
    String label();

    /** Settle ticks before measurement starts. */
    default int settleTicks() { return 0; }

    /** If true, the start of measurement waits (after {@link #settleTicks()}) until the server goes quiet. */
    default boolean settleUntilQuiet() { return false; }

    /** Called once before measurement to prepare the scenario. */
    void setup(MinecraftServer server) throws Exception;

    /**
     * Advance one server tick. {@code measuring} is true once settling is done;
     * return true when the scenario has finished.
     */
    boolean tick(MinecraftServer server, boolean measuring, int tick);

    /** Optional human-readable progress line. */
    default String progress() { return ""; }

    /** Optional scenario-specific summary fields to merge into the report. */
    default void finish(MinecraftServer server, Map<String, Object> into) {}
}
