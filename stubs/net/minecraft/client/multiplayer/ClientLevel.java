// Stand-in for Minecraft's ClientLevel (host stub): the client's copy of a dimension. Client and server share one JVM
// here, so its clock reads the integrated server's overworld instead of being synced by packets.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public long getDayTime() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? dayTime : server.overworld().getDayTime();
    }
}
