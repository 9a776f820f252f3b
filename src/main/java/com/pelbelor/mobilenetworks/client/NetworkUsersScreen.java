/*
 * Shows one mobile network's settings: a rename box, tier and unlink buttons when not in server
 * context, and the list of users, each with an allow or deny button. Every button only sends a
 * payload to the server and changes nothing here. The screen changes only when update() swaps in a
 * new payload. Both init() and update() call rebuild(), which recreates all widgets from the
 * current payload. rebuild() and renderText() lay out user rows with the same start, step and
 * cutoff, so each toggle button sits next to the name drawn for it.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class NetworkUsersScreen extends NoBlurScreen {
    /**
     * The only source of what the screen shows. It is replaced wholesale by update(), never edited
     * in place.
     */
    private ModNetwork.OpenUsersPayload payload;
    private EditBox nameBox;

    public NetworkUsersScreen(ModNetwork.OpenUsersPayload payload) {
        super(Component.translatable("screen.mobilenetworks.network_users"));
        this.payload = payload;
    }

    /**
     * Compares only the network id, not the position, so any payload for the same network counts
     * as a match.
     */
    public boolean matches(String networkId) {
        return payload.networkId().equals(networkId);
    }

    /**
     * rebuild() resets the name box from the new payload, so any text typed but not yet confirmed
     * is lost.
     */
    public void update(ModNetwork.OpenUsersPayload payload) {
        this.payload = payload;
        rebuild();
    }

    @Override
    protected void init() {
        rebuild();
    }

    private void rebuild() {
        // rebuild() runs on both init() and update(), so old widgets must be removed first or each
        // refresh would stack duplicates.
        clearWidgets();
        int x = panelX();
        int y = panelY();
        int w = panelWidth();

        addRenderableWidget(Button.builder(Component.literal("<"), button -> backToConfig())
                .bounds(x + 14, y + 12, 28, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + w - 34, y + 12, 22, 20)
                .build());
        // Width w - 88 ends the box at x + w - 70, leaving an 8 px gap before the OK button at x +
        // w - 62.
        nameBox = new EditBox(font, x + 18, y + 66, w - 88, 20, Component.literal(UiText.tr("Nombre")));
        nameBox.setMaxLength(24);
        nameBox.setValue(payload.networkName());
        addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.literal("OK"), button -> renameNetwork())
                .bounds(x + w - 62, y + 66, 44, 20)
                .build());
        // In server context these two buttons are not created. Otherwise each gets (w - 44) / 2;
        // with w = 340 that is 148, placing them at x + 18 and x + 172 with 6 px between.
        if (!payload.serverContext()) {
            addRenderableWidget(Button.builder(Component.literal(UiText.tr("Int: ") + payload.tier().label()),
                            button -> cycleTier())
                    .bounds(x + 18, y + 96, (w - 44) / 2, 20)
                    .build());
            addRenderableWidget(Button.builder(Component.literal(UiText.tr("Desvincular")),
                            button -> unlinkNetwork())
                    .bounds(x + 24 + (w - 44) / 2, y + 96, (w - 44) / 2, 20)
                    .build());
        }

        // A row is added while rowY stays at or under y + panelHeight() - 36. With a panel height
        // of 300 the cutoff is y + 264, so rows land at 148, 172, 196, 220 and 244, and at most
        // five users get buttons. renderText uses the same numbers.
        int rowY = y + 148;
        for (MobileNetworkData.UserPermission user : payload.users()) {
            if (rowY > y + panelHeight() - 36) {
                break;
            }
            // "-" marks a user who is currently allowed and "+" one who is not; toggle() asks for
            // the opposite state.
            addRenderableWidget(Button.builder(Component.literal(user.allowed() ? "-" : "+"),
                            button -> toggle(user))
                    .bounds(x + w - 50, rowY - 4, 28, 18)
                    .build());
            rowY += 24;
        }
    }

    // Config action codes: 0 = rename, 1 = unlink, 2 = set tier
    private void renameNetwork() {
        // The name is trimmed, and a blank result sends nothing.
        String name = nameBox == null ? "" : nameBox.getValue().trim();
        if (!name.isBlank()) {
            ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(payload.pos(), payload.networkId(),
                    0, name, true));
        }
    }

    private void unlinkNetwork() {
        ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(payload.pos(), payload.networkId(),
                1, "", true));
    }

    private void cycleTier() {
        SignalTier next = SignalTier.nextConfigurable(payload.tier());
        ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(payload.pos(), payload.networkId(),
                2, next.name(), true));
    }

    /**
     * Sends the negated flag but leaves the payload alone, so the row changes only when a fresh
     * payload arrives through update().
     */
    private void toggle(MobileNetworkData.UserPermission user) {
        ModNetwork.sendToServer(new ModNetwork.ToggleNetworkUserPayload(payload.pos(), payload.networkId(),
                user.id(), !user.allowed()));
    }

    /**
     * Picks the return screen from cached payloads that must match this block position. The server
     * admin screen is used only in server context; otherwise the antenna config screen; if neither
     * matches, the screen closes.
     */
    private void backToConfig() {
        if (payload.serverContext()
                && ClientNetworkHandlers.lastServerPayload != null
                && ClientNetworkHandlers.lastServerPayload.pos().equals(payload.pos())) {
            minecraft.setScreen(new ServerAdminScreen(ClientNetworkHandlers.lastServerPayload));
        } else if (ClientNetworkHandlers.lastAntennaPayload != null
                && ClientNetworkHandlers.lastAntennaPayload.pos().equals(payload.pos())) {
            minecraft.setScreen(new AntennaConfigScreen(ClientNetworkHandlers.lastAntennaPayload));
        } else {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel is filled first, widgets drawn over it, then the labels on top.
        renderPanel(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderText(guiGraphics);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF18202A);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222B36);
    }

    private void renderText(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, UiText.tr("Config red"), x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, clip(payload.networkName(), 28), x + w / 2, y + 38, 0xFF8DFFC7);
        guiGraphics.drawString(font, UiText.tr("Nombre"), x + 18, y + 56, 0xFFB7C1D0, false);
        guiGraphics.drawString(font, UiText.tr("Usuarios permitidos"), x + 18, y + 128, 0xFF8DFFC7, false);

        // With no users, a notice is drawn in place of the list and no rows follow.
        if (payload.users().isEmpty()) {
            guiGraphics.drawCenteredString(font, UiText.tr("No hay jugadores online"), x + w / 2, y + 164, 0xFFB7C1D0);
            return;
        }

        int rowY = y + 148;
        for (MobileNetworkData.UserPermission user : payload.users()) {
            if (rowY > y + panelHeight() - 36) {
                break;
            }
            int color = user.allowed() ? 0xFF8DFFC7 : 0xFFE4EAF2;
            guiGraphics.drawString(font, clip(user.name(), 28), x + 24, rowY, color, false);
            rowY += 24;
        }
    }

    /**
     * Longer text is cut to max - 1 characters plus "."; a 30-character name with max 28 becomes
     * 27 characters and a dot.
     */
    private String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    private int panelWidth() {
        // width - 24 is clamped to 280..340. A 400 px screen gives 340; a 250 px screen gives 280,
        // which is wider than the screen, so panelX() becomes -15.
        return Math.min(340, Math.max(280, width - 24));
    }

    private int panelHeight() {
        // Same clamp for height, between 300 and 360.
        return Math.min(360, Math.max(300, height - 24));
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
