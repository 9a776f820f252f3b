// Stand-in for Simple Voice Chat's LocationalSoundPacket (host stub): audio heard from a position.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

import java.util.UUID;

public record LocationalSoundPacket(UUID channelId, UUID sender, byte[] opusEncodedData, Position position, float distance) implements SoundPacket {
    public static final class Builder {
        private final byte[] data;
        private UUID channelId, sender;
        private Position position;
        private float distance;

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

        public Builder position(Position pos) {
            position = pos;
            return this;
        }

        public Builder distance(float range) {
            distance = range;
            return this;
        }

        public LocationalSoundPacket build() {
            return new LocationalSoundPacket(channelId, sender, data, position, distance);
        }
    }
}
