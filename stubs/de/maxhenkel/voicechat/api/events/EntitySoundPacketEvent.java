// Stand-in for Simple Voice Chat's EntitySoundPacketEvent (host stub): fired before a entity sound packet reaches its receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public final class EntitySoundPacketEvent extends SoundPacketEvent<EntitySoundPacket> {
    public EntitySoundPacketEvent(VoicechatServerApi api, VoicechatConnection sender, VoicechatConnection receiver, EntitySoundPacket packet, String source) {
        super(api, sender, receiver, packet, source);
    }
}
