// Stand-in for Simple Voice Chat's ClientManager (host stub): the local voice client and its player state.
package de.maxhenkel.voicechat.voice.client;

public final class ClientManager {
    private static final ClientVoicechat CLIENT = new ClientVoicechat();
    private static final ClientPlayerStateManager STATE = new ClientPlayerStateManager();

    private ClientManager() {
    }

    public static ClientVoicechat getClient() {
        return CLIENT;
    }

    public static ClientPlayerStateManager getPlayerStateManager() {
        return STATE;
    }
}
