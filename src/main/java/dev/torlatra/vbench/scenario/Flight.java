/*
 * Scenario that takes the first online player, switches them to creative flight, and teleports
 * them every tick along a fixed heading at a fixed altitude. setup must run before tick, because
 * it picks the player and the start point. During settle ticks the player is held in place, and
 * only measuring ticks move them forward. finish reports the route and the counts of loaded chunks
 * and entities at the end.
 */
package dev.torlatra.vbench.scenario;

import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Flies the first online player in creative mode in a straight line over a dimension.
 */
public final class Flight implements Scenario {
    private final ServerLevel level;
    private final int seconds;
    private final double speed; // blocks per second
    private final double altitude;
    private final double headingDeg;

    private ServerPlayer player;
    /**
     * x0,z0 keep the start point for progress and finish; x,z is the current position.
     */
    private double x0, z0, x, z;
    private float yaw;

    public Flight(ServerLevel level, int seconds, double speed, double altitude, double headingDeg) {
        this.level = level;
        this.seconds = seconds;
        this.speed = speed;
        this.altitude = altitude;
        this.headingDeg = headingDeg;
    }

    @Override public String label() {
        // A speed of 32.5 is cut to 32 in the label, for example "flight_overworld_32bps_60s".
        return "flight_" + level.dimension().location().getPath() + "_" + (int) speed + "bps_" + seconds + "s";
    }

    /**
     * 100 ticks is five seconds at 20 ticks per second.
     */
    @Override public int settleTicks() { return 100; }

    @Override
    public void setup(MinecraftServer server) {
        List<ServerPlayer> ps = server.getPlayerList().getPlayers();
        if (ps.isEmpty()) throw new IllegalStateException("flight needs a player online");
        this.player = ps.get(0);
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        this.x0 = x = player.getX();
        this.z0 = z = player.getZ();
        // Minecraft yaw → horizontal direction: (-sin(yaw), cos(yaw)). Solve for this heading.
        this.yaw = (float) (headingDeg - 90.0);
        player.teleportTo(level, x, altitude, z, yaw, 10.0f);
    }

    @Override
    public boolean tick(MinecraftServer server, boolean measuring, int tick) {
        if (measuring) {
            // At 20 ticks per second, 40 blocks per second moves 2 blocks per tick, split between
            // x and z by the heading's cosine and sine.
            double step = speed / 20.0;
            double r = Math.toRadians(headingDeg);
            x += Math.cos(r) * step;
            z += Math.sin(r) * step;
        }
        player.teleportTo(level, x, altitude, z, yaw, 10.0f); // also during settle: hold position and altitude
        // only end on a tick that actually flew: a close during settle would report distance 0
        return measuring && tick >= seconds * 20;
    }

    @Override public String progress() {
        // Straight-line distance from the start point, which equals the path length because the
        // heading never changes.
        return String.format("flight: %.0f blocks travelled", Math.hypot(x - x0, z - z0));
    }

    @Override
    public void finish(MinecraftServer server, Map<String, Object> into) {
        // The entity count is -1 when the spliterator cannot tell its exact size.
        into.put("flight", Map.of(
                "dimension", level.dimension().location().toString(),
                "speed_bps", speed, "seconds", seconds, "altitude", altitude, "heading_deg", headingDeg,
                "start", ((int) x0) + "," + ((int) z0), "end", ((int) x) + "," + ((int) z),
                "loaded_chunks_at_end", level.getChunkSource().getLoadedChunksCount(),
                "entities_at_end", level.getAllEntities().spliterator().getExactSizeIfKnown()));
    }
}
