// Stand-in for Simple Voice Chat's MicrophonePacket (host stub): a player's encoded microphone audio.
package de.maxhenkel.voicechat.api.packets;

public record MicrophonePacket(byte[] opusEncodedData) {
    public StaticSoundPacket.Builder staticSoundPacketBuilder() {
        return new StaticSoundPacket.Builder(opusEncodedData);
    }

    public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
        return new LocationalSoundPacket.Builder(opusEncodedData);
    }
}
