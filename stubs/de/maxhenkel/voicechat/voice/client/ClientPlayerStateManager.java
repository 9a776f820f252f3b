// Stand-in for Simple Voice Chat's ClientPlayerStateManager (host stub): tells the voice server the local player's state.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.VoicechatClient;

public final class ClientPlayerStateManager {
    private boolean disabled;

    /** Sends the config's disabled flag as the local player's own state. */
    public void syncOwnState() {
        // This only stores the flag, and no state packet is sent.
        disabled = VoicechatClient.CLIENT_CONFIG.disabled.get();
    }

    /** The disabled state last synced. */
    public boolean isDisabled() {
        return disabled;
    }
}
