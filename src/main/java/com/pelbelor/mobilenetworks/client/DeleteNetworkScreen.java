/*
 * Confirmation dialog for deleting a server-controlled network: the player must type the word
 * delete before the delete button becomes active, and confirming sends a network action to the
 * server for this block position and network id. Cancel and close both return to the parent
 * screen, and sending does not close the dialog itself.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class DeleteNetworkScreen extends FixedScaleScreen {
    private final BlockPos pos;
    private final MobileNetworkData.ServerNetwork network;
    private final Screen parent;
    private EditBox confirmation;

    public DeleteNetworkScreen(BlockPos pos, MobileNetworkData.ServerNetwork network, Screen parent) {
        super(Component.literal(UiText.tr("Eliminar red")));
        this.pos = pos;
        this.network = network;
        this.parent = parent;
    }

    @Override
    protected void initFixed() {
        // Centers a 310 by 184 panel in fixed-scale units; widget and text offsets are measured
        // from its corner, and renderFixed repeats the same computation so both stay aligned.
        int x = (width-310)/2, y = (height-184)/2;
        confirmation = new EditBox(font, x+16, y+99, 278, 20, Component.literal(UiText.tr("Confirmacion")));
        // Six characters is exactly the length of "delete", so no longer text can be typed.
        confirmation.setMaxLength(6);
        addRenderableWidget(confirmation);
        Button delete = addRenderableWidget(Button.builder(Component.literal(UiText.tr("Eliminar")), b -> {
            // The click handler checks the text again even though the responder only activates the
            // button on an exact match.
            if (!confirmation.getValue().equals("delete")) return;
            // Sends action code 7 along with the typed confirmation text.
            ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(
                    pos, network.id(), 7, confirmation.getValue()));
        }).bounds(x+161,y+142,133,22).build());
        delete.active = false;
        confirmation.setResponder(value -> delete.active = value.equals("delete"));
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Cancelar")), b -> onClose())
                .bounds(x+16,y+142,133,22).build());
        setInitialFocus(confirmation);
    }

    @Override
    protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = (width-310)/2, y = (height-184)/2;
        g.fill(0,0,width,height,0x99000000);
        g.fill(x,y,x+310,y+184,0xFF25282B);
        g.drawCenteredString(font, UiText.tr("Eliminar ") + network.name(), x+155, y+18, 0xFFF2CECE);
        g.drawString(font, UiText.tr("Se eliminara de todas las antenas."), x+16, y+46, 0xFFFFFFFF, false);
        g.drawString(font, UiText.tr("Escribe delete en minusculas:"), x+16, y+79, 0xFFFFFFFF, false);
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
    @Override
    public boolean isPauseScreen() { return false; }
}
