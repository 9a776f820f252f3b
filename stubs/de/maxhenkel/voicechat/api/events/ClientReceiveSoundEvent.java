// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent (host stub): decoded audio the local client is about to play; null audio plays nothing.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public abstract sealed class ClientReceiveSoundEvent extends Event {
    private final UUID id;
    private short[] rawAudio;

    private ClientReceiveSoundEvent(UUID id, short[] rawAudio) {
        this.id = id;
        this.rawAudio = rawAudio;
    }

    /** The channel id of the audio (for static packets, the id the sender set). */
    public UUID getId() {
        return id;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    public void setRawAudio(short[] audio) {
        rawAudio = audio;
    }

    public static final class EntitySound extends ClientReceiveSoundEvent {
        public EntitySound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }

    public static final class LocationalSound extends ClientReceiveSoundEvent {
        public LocationalSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }

    public static final class StaticSound extends ClientReceiveSoundEvent {
        public StaticSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }
}
