// Stand-in for the host (Minecraft): an entity with an id, a position and a view direction.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private final Level level;
    private Vec3 position = new Vec3(0.5, 64, 0.5);
    private float yRot;
    private float xRot;
    private boolean removed;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public abstract Component getName();

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position().x();
    }

    public double getY() {
        return position().y();
    }

    public double getZ() {
        return position().z();
    }

    public double getEyeY() {
        return getY() + 1.62;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    /**
     * Every entity here gets standing-player dimensions: 0.6 wide, 1.8 tall, with the eye at 1.62.
     * The game uses each entity type's size for its current pose.
     */
    public AABB getBoundingBox() {
        return new AABB(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + 1.8, getZ() + 0.3);
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void turn(double yaw, double pitch) {
        yRot += (float) yaw * 0.15F;
        xRot = Math.max(-90.0F, Math.min(90.0F, xRot + (float) pitch * 0.15F));
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
    }

    public void sendSystemMessage(Component message) {
    }
}
