// Stand-in for Simple Voice Chat's SoundPacketEvent (host stub): a sound packet about to reach a receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

public abstract class SoundPacketEvent<T extends SoundPacket> extends PacketEvent<T> {
    private final String source;

    protected SoundPacketEvent(VoicechatServerApi api, VoicechatConnection sender, VoicechatConnection receiver, T packet, String source) {
        super(api, sender, receiver, packet);
        this.source = source;
    }

    /** "proximity" for speech the server relays, "plugin" for packets sent through the API. */
    public String getSource() {
        return source;
    }
}
