// Stand-in for the host (Minecraft): a player on the server. What the server sends a player (chat lines and
// payloads not handled by the local client) is kept in lists that a run can read.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final List<Component> messages = new ArrayList<>();
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    public final MinecraftServer server;
    private final ClientInformation information = new ClientInformation("en_us");

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Operator level: 0 for a plain player; the launcher makes the local player an operator. */
    public int permissionLevel;

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Always reports en_us, while the game reports the client's setting.
     */
    public ClientInformation clientInformation() {
        return information;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getGameProfile().getName() + "]";
    }
}
