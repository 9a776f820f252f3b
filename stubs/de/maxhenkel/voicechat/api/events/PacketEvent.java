// Stand-in for Simple Voice Chat's PacketEvent (host stub): a packet on its way from a sender to a receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

public abstract class PacketEvent<T> extends Event {
    private final VoicechatServerApi api;
    private final VoicechatConnection sender, receiver;
    private final T packet;

    protected PacketEvent(VoicechatServerApi api, VoicechatConnection sender, VoicechatConnection receiver, T packet) {
        this.api = api;
        this.sender = sender;
        this.receiver = receiver;
        this.packet = packet;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }

    /** Null for packets the server or a plugin sends. */
    public VoicechatConnection getSenderConnection() {
        return sender;
    }

    /** Null for microphone packets. */
    public VoicechatConnection getReceiverConnection() {
        return receiver;
    }

    public T getPacket() {
        return packet;
    }
}
