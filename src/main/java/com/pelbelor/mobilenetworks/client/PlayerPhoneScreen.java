/*
 * Popup for one player's phone number and call limit, built from an OpenServerPlayerPayload. Each
 * save button sends a PlayerPhoneConfigPayload to the server with the action "number" or "limit"
 * and a string value. update swaps in a fresh payload and rebuilds the widgets, and matches tells
 * whether a player id belongs to the shown player. Closing opens a ServerPlayerScreen for the
 * current payload.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class PlayerPhoneScreen extends FixedScaleScreen {
    private ModNetwork.OpenServerPlayerPayload payload;
    private EditBox number;
    private EditBox minutes;

    public PlayerPhoneScreen(ModNetwork.OpenServerPlayerPayload payload) {
        super(Component.literal(UiText.tr("Numero y llamadas")));
        this.payload = payload;
    }

    boolean matches(UUID id) {
        return payload.player().id().equals(id);
    }

    void update(ModNetwork.OpenServerPlayerPayload payload) {
        this.payload = payload;
        // Widgets are cleared before initFixed, so the refreshed values replace the edit boxes and
        // buttons instead of duplicating them; any unsaved typing is lost.
        clearWidgets();
        initFixed();
    }

    @Override
    protected void initFixed() {
        // The panel is 330 by 260 pixels and centred. renderFixed repeats the same calculation, so
        // the widgets line up with the drawn background.
        var x = (width - 330) / 2;
        var y = (height - 260) / 2;
        number = new EditBox(font, x + 18, y + 76, 196, 20, Component.literal(UiText.tr("Numero")));
        number.setMaxLength(9);
        number.setFilter(value -> value.matches("[0-9]{0,9}"));
        number.setValue(payload.player().phoneNumber());
        addRenderableWidget(number);
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Guardar")),
            b -> send("number", number.getValue())).bounds(x + 222, y + 76, 90, 20).build());

        minutes = new EditBox(font, x + 18, y + 132, 112, 20, Component.literal(UiText.tr("Minutos")));
        minutes.setMaxLength(6);
        minutes.setFilter(value -> value.matches("[0-9]{0,6}"));
        // An unlimited plan shows an empty box. Otherwise the seconds are shown as whole minutes
        // rounded down, so 150 seconds shows as 2.
        minutes.setValue(payload.callPlan().unlimited() ? ""
            : Integer.toString(payload.callPlan().limitSeconds() / 60));
        addRenderableWidget(minutes);
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Guardar")),
                b -> {
                    // An empty box sends nothing. Minutes are converted to seconds, so 15 is sent
                    // as "900". The six-digit filter caps input at 999999, and 59999940 seconds
                    // still fits in an int.
                    if (!minutes.getValue().isEmpty()) {
                        send("limit", Integer.toString(Integer.parseInt(minutes.getValue()) * 60));
                    }
                })
            .bounds(x + 138, y + 132, 80, 20).build());
        // Unlimited is sent as the limit value "-1".
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Ilimitado")),
                b -> send("limit", "-1"))
            .bounds(x + 226, y + 132, 86, 20).build());
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Volver")),
                b -> onClose())
            .bounds(x + 18, y + 220, 294, 22).build());
    }

    private void send(String action, String value) {
        ModNetwork.sendToServer(new PhoneCalls.PlayerPhoneConfigPayload(
            payload.pos(), payload.player().id(), action, value));
    }

    @Override
    protected void renderFixed(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var x = (width - 330) / 2;
        var y = (height - 260) / 2;
        g.fill(0, 0, width, height, 0x99000000);
        g.fill(x, y, x + 330, y + 260, 0xFF25282B);
        g.drawCenteredString(font, payload.player().name(), x + 165, y + 18, 0xFFFFFFFF);
        g.drawString(font, UiText.tr("Numero de telefono"), x + 18, y + 60, 0xFFD8E8DE, false);
        g.drawString(font, UiText.tr("Limite de llamadas (minutos)"), x + 18, y + 116, 0xFFD8E8DE, false);
        // Shows the remaining call time from remainingMillis, formatted by CallClient.format,
        // unless the plan is unlimited.
        var available = payload.callPlan().unlimited() ? UiText.tr("Ilimitadas")
            : CallClient.format(payload.callPlan().remainingMillis());
        g.drawString(font, UiText.tr("Disponible: ") + available, x + 18, y + 171, -1, false);
        g.drawString(font, UiText.tr("Renovacion conjunta con los mensajes"), x + 18, y + 192, 0xFFB4B8B6, false);
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Closing reopens the player screen built from the latest payload rather than returning to
        // a stored parent.
        minecraft.setScreen(new ServerPlayerScreen(payload));
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
