// Stand-in for Minecraft's PauseScreen (host stub): the game menu that Escape opens when no screen is shown; it has no buttons here.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * showPauseMenu is ignored, unlike Minecraft.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }
}
