// Stand-in for Simple Voice Chat's settings screen (host stub): an empty screen that goes back to the screen it was opened from when closed.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VoiceChatSettingsScreen extends Screen {
    private final Screen parent;

    public VoiceChatSettingsScreen(Screen parent) {
        super(Component.literal("Voice Chat Settings"));
        this.parent = parent;
    }

    /** Closing goes back to the screen it was opened from. */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
