// Stand-in for the host (NeoForge): a chat line from a player; cancelling it stops the broadcast.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;

    /**
     * Holds no message text, unlike NeoForge's event, which also carries the raw and formatted
     * message.
     */
    public ServerChatEvent(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
