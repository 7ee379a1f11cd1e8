// Stand-in for Minecraft's Entity: position, tags, passengers and removal; no physics.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    private double x, y, z;
    private float yRot;
    private boolean removed, invulnerable;
    private final Set<String> tags = new HashSet<>();
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public int getId() {
        return id;
    }

    /** Used where the client mirrors an entity under the server's id. */
    public void setId(int id) {
        this.id = id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /**
     * Does nothing here, while Minecraft's Entity.tick runs baseTick (fire, water and portal
     * checks).
     */
    public void tick() {
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        if (removed) return;
        removed = true;
        stopRiding();
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
        if (level != null) level.onEntityRemoved(this);
    }

    public Set<String> getTags() {
        return tags;
    }

    /**
     * There is no cap here, while Minecraft refuses a new tag once an entity already has 1024.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** The stand-in has no gravity to turn off. */
    public void setNoGravity(boolean noGravity) {
    }

    /**
     * An entity that is already riding gets false here, while Minecraft's startRiding first
     * dismounts it from its old vehicle and also refuses a mount that would form a loop.
     */
    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    /** Writes the entity's data; what the game saves to disk (the stand-in keeps none). */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        return tag;
    }
}
