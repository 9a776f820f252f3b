/*
 * Base screen whose renderBackground draws nothing, so each subclass paints its own backdrop
 * during render instead.
 */
package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class NoBlurScreen extends Screen {
    protected NoBlurScreen(Component title) {
        super(title);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}
