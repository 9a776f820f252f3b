// Stand-in for Simple Voice Chat's LocationalSoundPacketEvent (host stub): fired before a locational sound packet reaches its receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public final class LocationalSoundPacketEvent extends SoundPacketEvent<LocationalSoundPacket> {
    public LocationalSoundPacketEvent(VoicechatServerApi api, VoicechatConnection sender, VoicechatConnection receiver, LocationalSoundPacket packet, String source) {
        super(api, sender, receiver, packet, source);
    }
}
