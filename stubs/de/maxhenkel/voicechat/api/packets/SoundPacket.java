// Stand-in for Simple Voice Chat's sound packets (host stub): what the server delivers to a player.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public sealed interface SoundPacket permits StaticSoundPacket, LocationalSoundPacket, EntitySoundPacket {
    UUID sender();

    byte[] opusEncodedData();
}
