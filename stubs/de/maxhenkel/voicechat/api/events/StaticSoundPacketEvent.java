// Stand-in for Simple Voice Chat's StaticSoundPacketEvent (host stub): fired before a static sound packet reaches its receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public final class StaticSoundPacketEvent extends SoundPacketEvent<StaticSoundPacket> {
    public StaticSoundPacketEvent(VoicechatServerApi api, VoicechatConnection sender, VoicechatConnection receiver, StaticSoundPacket packet, String source) {
        super(api, sender, receiver, packet, source);
    }
}
