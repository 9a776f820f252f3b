// Stand-in for Simple Voice Chat's VoicechatConnection (host stub): a player's voice connection.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    boolean isConnected();
}
