// Stand-in for Simple Voice Chat's EntitySoundPacket (host stub): proximity audio heard from the sender's entity.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public record EntitySoundPacket(UUID sender, byte[] opusEncodedData, float distance) implements SoundPacket {
}
