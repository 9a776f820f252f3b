/*
 * Edits one player's settings on a server block from a snapshot payload: per-network access,
 * administrator role and a message plan limit, with a link to a separate phone screen. Each click
 * sends its own packet carrying the block position and the player id: ServerPlayerNetworkPayload,
 * ServerPlayerRolePayload or ServerPlayerPlanPayload. All labels are read from the payload, so
 * this screen does not change them after a click. The network list shows a window of rows chosen
 * by firstIndex and visibleRows. Both rebuild and render use that window, so each toggle button
 * lines up with the name drawn beside it.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class ServerPlayerScreen extends NoBlurScreen {
    private ModNetwork.OpenServerPlayerPayload payload;
    private EditBox limitBox;
    /**
     * Counts rows moved up from the end of the list: 0 shows the last rows, and larger values
     * reveal earlier ones.
     */
    private int scroll;

    public ServerPlayerScreen(ModNetwork.OpenServerPlayerPayload payload) {
        super(Component.literal(UiText.tr("Config jugador")));
        this.payload = payload;
    }

    @Override
    protected void init() {
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        int x = panelX();
        int y = panelY();
        int w = panelWidth();

        addRenderableWidget(Button.builder(Component.literal("<"), button -> back())
                .bounds(x + 14, y + 12, 28, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + w - 34, y + 12, 22, 20)
                .build());

        // The arrow buttons are added only when the list has more networks than fit in the window.
        if (payload.networks().size() > visibleRows()) {
            // "^" raises scroll, which lowers firstIndex and shows earlier networks; "v" does the
            // opposite.
            addRenderableWidget(Button.builder(Component.literal("^"), button -> scroll(1))
                    .bounds(x + w - 34, y + 60, 22, 18)
                    .build());
            addRenderableWidget(Button.builder(Component.literal("v"), button -> scroll(-1))
                    .bounds(x + w - 34, y + 174, 22, 18)
                    .build());
        }

        // The starting row and 24-pixel step must match render, or the buttons would drift away
        // from their names.
        int rowY = y + 82;
        int end = Math.min(payload.networks().size(), firstIndex() + visibleRows());
        for (int i = firstIndex(); i < end; i++) {
            MobileNetworkData.PlayerNetworkPermission permission = payload.networks().get(i);
            // Each button captures its own permission entry and is labelled with the change it
            // would make: allowed rows offer to forbid, the others to permit.
            addRenderableWidget(Button.builder(Component.literal(permission.allowed() ? UiText.tr("Prohibir") : UiText.tr("Permitir")),
                            button -> toggle(permission))
                    .bounds(x + w - 86, rowY - 3, 64, 18)
                    .build());
            rowY += 24;
        }

        // These rows are placed from the panel bottom while the list is placed from the top, so a
        // taller panel adds room between them.
        int roleY = y + panelHeight() - 126;
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Numero y llamadas")),
                        button -> minecraft.setScreen(new PlayerPhoneScreen(payload)))
                .bounds(x + 22, roleY - 26, w - 44, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Rol: ") + (payload.player().administrator() ? UiText.tr("Administrador") : UiText.tr("Usuario"))), button -> toggleRole())
                .bounds(x + 22, roleY, w - 44, 20)
                .build());

        int limitY = y + panelHeight() - 72;
        limitBox = new EditBox(font, x + 22, limitY, w - 174, 20, Component.literal(UiText.tr("Mensajes")));
        limitBox.setMaxLength(6);
        // An unlimited plan leaves the box blank, and saveLimit turns a blank box back into -1 if
        // it is sent unchanged.
        limitBox.setValue(payload.plan().unlimited() ? "" : Integer.toString(payload.plan().limit()));
        limitBox.setHint(Component.literal(UiText.tr("Mensajes")));
        addRenderableWidget(limitBox);

        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Ilimitado")), button -> setUnlimited())
                .bounds(x + w - 146, limitY, 70, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Hecho")), button -> saveLimit())
                .bounds(x + w - 70, limitY, 48, 20)
                .build());
    }

    /**
     * Sends the inverted allowed flag for that one network only.
     */
    private void toggle(MobileNetworkData.PlayerNetworkPermission permission) {
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerNetworkPayload(
                payload.pos(), payload.player().id(), permission.networkId(), !permission.allowed()));
    }

    /**
     * Sends -1, the same value saveLimit sends for a blank box.
     */
    private void setUnlimited() {
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerPlanPayload(
                payload.pos(), payload.player().id(), -1));
    }

    private void toggleRole() {
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerRolePayload(
                payload.pos(), payload.player().id(), !payload.player().administrator()));
    }

    /**
     * Sends whatever was parsed without closing or rebuilding the screen.
     */
    private void saveLimit() {
        // A blank entry sends -1 (unlimited), as the box shows it; an unparsable one sends 0.
        // charTyped keeps the box to digits, but six 9s still fit an int.
        int limit = -1;
        if (limitBox != null && !limitBox.getValue().isBlank()) {
            try {
                limit = Integer.parseInt(limitBox.getValue());
            } catch (NumberFormatException ignored) {
                limit = 0;
            }
        }
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerPlanPayload(
                payload.pos(), payload.player().id(), limit));
    }

    private void scroll(int delta) {
        // For example, 6 networks and 3 visible rows give a maximum of 3. Scroll is clamped into
        // 0..3 and the widgets are rebuilt for the new window.
        int max = Math.max(0, payload.networks().size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll + delta));
        rebuild();
    }

    private int firstIndex() {
        // With 6 networks and 3 rows, scroll 0 starts at index 3 and scroll 3 starts at index 0. A
        // list shorter than the window starts at 0.
        return Math.max(0, payload.networks().size() - visibleRows() - scroll);
    }

    private int visibleRows() {
        // Panel height is 320..350, so this gives 3 rows at 320 (82 / 24) and 4 rows at 350 (112 /
        // 24).
        return Math.max(1, Math.min(4, (panelHeight() - 238) / 24));
    }

    /**
     * Returns to the server configuration screen only when the cached server payload is for this
     * block; otherwise the screen closes.
     */
    private void back() {
        if (ClientNetworkHandlers.lastServerPayload != null
                && ClientNetworkHandlers.lastServerPayload.pos().equals(payload.pos())) {
            minecraft.setScreen(new ServerConfigScreen(ClientNetworkHandlers.lastServerPayload));
        } else {
            onClose();
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // While the limit box has focus, non-digit characters are swallowed by returning true, so
        // the box never receives them. Other characters pass through.
        if (limitBox != null && limitBox.isFocused() && !Character.isDigit(codePoint)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, UiText.tr("Config jugador"), x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, payload.player().name(), x + w / 2, y + 38, 0xFF8DFFC7);
        guiGraphics.drawString(font, UiText.tr("Redes"), x + 22, y + 62, 0xFF8DFFC7, false);

        int rowY = y + 82;
        int end = Math.min(payload.networks().size(), firstIndex() + visibleRows());
        for (int i = firstIndex(); i < end; i++) {
            MobileNetworkData.PlayerNetworkPermission permission = payload.networks().get(i);
            guiGraphics.drawString(font, clip(permission.networkName(), 26), x + 26, rowY,
                    permission.allowed() ? 0xFF8DFFC7 : 0xFFE4EAF2, false);
            rowY += 24;
        }

        guiGraphics.drawString(font, UiText.tr("Rol de acceso"), x + 22, y + panelHeight() - 146, 0xFF8DFFC7, false);
        guiGraphics.drawString(font, UiText.tr("Plan de mensajes"), x + 22, y + panelHeight() - 94, 0xFF8DFFC7, false);
        // A limited plan with remaining 5 and limit 20 reads "Actual: 5 de 20" before translation.
        String planText = payload.plan().unlimited()
                ? UiText.tr("Actual: ilimitado")
                : UiText.tr("Actual: ") + payload.plan().remaining() + UiText.tr(" de ") + payload.plan().limit();
        guiGraphics.drawString(font, planText, x + 22, y + panelHeight() - 46, 0xFFB7C1D0, false);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF151A22);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222A34);
    }

    private String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    private int panelWidth() { return Math.min(380, Math.max(320, width - 24)); }
    /**
     * Clamps height - 24 into 320..350, which keeps the list at three or four rows.
     */
    private int panelHeight() { return Math.min(350, Math.max(320, height - 24)); }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }

    @Override
    public boolean isPauseScreen() { return false; }
}
