// Stand-in for Simple Voice Chat's MicrophonePacketEvent (host stub): a player's microphone audio reached the server.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public final class MicrophonePacketEvent extends PacketEvent<MicrophonePacket> {
    public MicrophonePacketEvent(VoicechatServerApi api, VoicechatConnection sender, MicrophonePacket packet) {
        super(api, sender, null, packet);
    }
}
