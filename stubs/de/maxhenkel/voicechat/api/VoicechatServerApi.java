// Stand-in for Simple Voice Chat's VoicechatServerApi (host stub): connections and sending sound packets.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** The connection of an online player, or null. */
    VoicechatConnection getConnectionOf(UUID player);

    void sendStaticSoundPacketTo(VoicechatConnection receiver, StaticSoundPacket packet);

    void sendLocationalSoundPacketTo(VoicechatConnection receiver, LocationalSoundPacket packet);
}
