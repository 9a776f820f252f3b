/*
 * Collects a password for a protected server block in one of two modes, chosen by the payload's
 * setup flag. Setup shows a password box, a confirm box and a create button, while the other mode
 * shows a single box for entering. Both boxes mask their text on screen. Submit sends the
 * position, the mode, the password and the confirm value in one ServerPasswordPayload, and the
 * screen stays open afterwards. Layout and drawing go through the parent's fixed-scale hooks,
 * initFixed and renderFixed.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public class ServerPasswordScreen extends FixedScaleScreen {
    private final ModNetwork.OpenServerPasswordPayload payload;
    private EditBox passwordBox;
    private EditBox confirmBox;

    public ServerPasswordScreen(ModNetwork.OpenServerPasswordPayload payload) {
        super(Component.literal(payload.setup() ? UiText.tr("Crear contraseña") : UiText.tr("Contraseña")));
        this.payload = payload;
    }

    @Override
    protected void initFixed() {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();

        // Clearing first lets initFixed run again, as on a resize, without stacking duplicate
        // widgets. The new boxes start empty.
        clearWidgets();

        passwordBox = new EditBox(font, x + 22, y + 72, w - 44, 20,
                Component.literal(UiText.tr("Contraseña")));
        passwordBox.setMaxLength(32);
        passwordBox.setHint(Component.literal(UiText.tr("Contraseña")));
        maskPassword(passwordBox);
        addRenderableWidget(passwordBox);

        if (payload.setup()) {
            confirmBox = new EditBox(font, x + 22, y + 112, w - 44, 20,
                    Component.literal(UiText.tr("Confirmar")));
            confirmBox.setMaxLength(32);
            confirmBox.setHint(Component.literal(UiText.tr("Confirmar")));
            maskPassword(confirmBox);
            addRenderableWidget(confirmBox);
        }

        addRenderableWidget(Button.builder(Component.literal(payload.setup() ? UiText.tr("Crear") : UiText.tr("Entrar")),
                        button -> submit())
                .bounds(x + 22, y + panelHeight() - 42, w - 44, 22)
                .build());
    }

    /**
     * Only the drawn text is replaced, with one asterisk per character; getValue still returns the
     * real text, which is what submit sends.
     */
    private void maskPassword(EditBox box) {
        box.setFormatter((value, cursor) -> FormattedCharSequence.forward(
                "*".repeat(value.length()), Style.EMPTY));
    }

    private void submit() {
        String password = passwordBox == null ? "" : passwordBox.getValue();
        // Outside setup mode confirmBox is never created, so the password is sent as its own
        // confirmation.
        String confirm = confirmBox == null ? password : confirmBox.getValue();
        ModNetwork.sendToServer(new ModNetwork.ServerPasswordPayload(
                payload.pos(), payload.setup(), password, confirm));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter submits from either box and is consumed before the focused
        // box sees it.
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            submit();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderFixed(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(guiGraphics);
        // Widgets are drawn here explicitly, after the panel and before the labels, so the boxes
        // sit over the panel background.
        renderWidgets(guiGraphics, mouseX, mouseY, partialTick);
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, payload.setup() ? UiText.tr("Crear contraseña") : UiText.tr("Servidor protegido"),
                x + w / 2, y + 22, 0xFFEAF7FF);
        guiGraphics.drawString(font, UiText.tr("Contraseña"), x + 22, y + 60, 0xFFB7C1D0, false);
        if (payload.setup()) {
            guiGraphics.drawString(font, UiText.tr("Confirmar"), x + 22, y + 100, 0xFFB7C1D0, false);
        }
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF25282B);
    }

    /**
     * There is no lower bound: the panel is 280 wide or 24 pixels narrower than the screen,
     * whichever is less.
     */
    private int panelWidth() { return Math.min(280, width - 24); }
    /**
     * Setup mode is 40 pixels taller to fit the confirm row at y + 112.
     */
    private int panelHeight() { return payload.setup() ? 190 : 150; }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }

    @Override
    public boolean isPauseScreen() { return false; }
}
