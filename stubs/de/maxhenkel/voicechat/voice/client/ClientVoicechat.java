// Stand-in for Simple Voice Chat's client voice connection (host stub): the audio channels the client is playing, by id.
package de.maxhenkel.voicechat.voice.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class ClientVoicechat {
    private final Set<UUID> audioChannels = new HashSet<>();

    /** Channels opened by received audio (see VoicechatHost.clientReceive); live set. */
    public Set<UUID> getAudioChannels() {
        return audioChannels;
    }

    public void closeAudioChannel(UUID id) {
        audioChannels.remove(id);
    }
}
