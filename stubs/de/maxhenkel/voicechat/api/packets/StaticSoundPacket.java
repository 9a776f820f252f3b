// Stand-in for Simple Voice Chat's StaticSoundPacket (host stub): audio without a position.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public record StaticSoundPacket(UUID channelId, UUID sender, byte[] opusEncodedData) implements SoundPacket {
    public static final class Builder {
        private final byte[] data;
        private UUID channelId, sender;

        Builder(byte[] data) {
            this.data = data;
        }

        public Builder channelId(UUID id) {
            channelId = id;
            return this;
        }

        public Builder sender(UUID id) {
            sender = id;
            return this;
        }

        public StaticSoundPacket build() {
            return new StaticSoundPacket(channelId, sender, data);
        }
    }
}
