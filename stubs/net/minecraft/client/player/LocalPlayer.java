// Stand-in for Minecraft's LocalPlayer (host stub). Client and server share one JVM here, so instead of being synced by
// packets the local player mirrors the server's player: same profile, and its inventory, position, view and life are the mirror's.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    private final Player mirror;

    public LocalPlayer(ClientLevel level, Player mirror) {
        super(level, mirror.getGameProfile());
        this.mirror = mirror;
    }

    @Override
    public Inventory getInventory() {
        return mirror.getInventory();
    }

    @Override
    public Vec3 position() {
        return mirror.position();
    }

    @Override
    public void setPos(double x, double y, double z) {
        mirror.setPos(x, y, z);
    }

    @Override
    public float getYRot() {
        return mirror.getYRot();
    }

    @Override
    public float getXRot() {
        return mirror.getXRot();
    }

    @Override
    public void turn(double yaw, double pitch) {
        mirror.turn(yaw, pitch);
    }

    @Override
    public boolean isAlive() {
        return mirror.isAlive();
    }
}
