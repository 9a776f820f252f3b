// Stand-in for Simple Voice Chat's ClientSoundEvent (host stub): the local player's microphone audio before it is sent.
package de.maxhenkel.voicechat.api.events;

public final class ClientSoundEvent extends Event {
    private short[] rawAudio;

    public ClientSoundEvent(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }
}
