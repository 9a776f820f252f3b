/*
 * Shows an editing panel for one server network at a block position, built from the network
 * snapshot given to the constructor. Each edit goes to the server as a ServerNetworkActionPayload
 * tagged with a number: 0 carries the name box text, 3 the app name text, 2 a signal tier name,
 * and 4 the negated enabled flag. Tier changes are sent on each click, while the two names are
 * sent only by the done button. Toggling the network sends its message and leaves at once. Leaving
 * goes through back(), which returns to the server configuration screen when the cached payload is
 * for the same position.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ServerNetworkScreen extends NoBlurScreen {
    private final BlockPos pos;
    private final MobileNetworkData.ServerNetwork network;
    /**
     * Starts at the snapshot's tier and then follows local clicks, so the button label stays in
     * step without waiting for a fresh snapshot.
     */
    private SignalTier tier;
    private Button tierButton;

    private EditBox nameBox;
    private EditBox appBox;

    public ServerNetworkScreen(BlockPos pos, MobileNetworkData.ServerNetwork network) {
        super(Component.literal(UiText.tr("Config red")));
        this.pos = pos;
        this.network = network;
        this.tier = network.tier();
    }

    @Override
    protected void init() {
        rebuild();
    }

    /**
     * Clears and re-adds every widget at positions taken from the current panel geometry, so it
     * can run again on each init.
     */
    private void rebuild() {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        clearWidgets();

        addRenderableWidget(Button.builder(Component.literal("<"), button -> back())
                .bounds(x + 14, y + 12, 28, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + w - 34, y + 12, 22, 20)
                .build());

        // A rebuild, such as after a resize, keeps the text typed so far.
        String name = nameBox == null ? network.name() : nameBox.getValue();
        String appName = appBox == null ? network.appName() : appBox.getValue();
        // Nombre de red
        nameBox = new EditBox(font, x + 22, y + 70, w - 44, 20,
                Component.literal(UiText.tr("Nombre")));
        nameBox.setMaxLength(24);
        nameBox.setValue(name);
        addRenderableWidget(nameBox);

        // Nombre de app
        appBox = new EditBox(font, x + 22, y + 112, w - 44, 20,
                Component.literal(UiText.tr("Nombre de app")));
        appBox.setMaxLength(24);
        appBox.setValue(appName);
        addRenderableWidget(appBox);

        // Intensidad + encender/apagar
        tierButton = addRenderableWidget(Button.builder(
                Component.literal(UiText.tr("Int: ") + tier.label()), button -> cycleTier())
                .bounds(x + 22, y + 146, (w - 50) / 2, 20)
                .build());
        // The label follows the enabled flag of the constructor's snapshot, not any later server
        // state.
        addRenderableWidget(Button.builder(
                Component.literal(network.enabled() ? UiText.tr("Apagar red") : UiText.tr("Encender red")),
                button -> toggleNetwork())
                .bounds(x + 28 + (w - 50) / 2, y + 146, (w - 50) / 2, 20)
                .build());

        // Hecho
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Hecho")), button -> save())
                .bounds(x + 22, y + panelHeight() - 42, w - 44, 22)
                .build());

        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Eliminar red")),
                        button -> minecraft.setScreen(new DeleteNetworkScreen(pos, network, this)))
                .bounds(x + 22, y + 176, w - 44, 20)
                .build());
    }

    /**
     * Sends the name first with action 0, then the app name with action 3, and then leaves. Tier
     * and enabled state are not part of this save because they were already sent when clicked.
     */
    private void save() {
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(
                pos, network.id(), 0, nameBox.getValue()));
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(
                pos, network.id(), 3, appBox.getValue()));
        back();
    }

    private void cycleTier() {
        // Asks SignalTier for the configurable tier after the current one and stores it. It then
        // relabels the button in place and sends the tier's enum name with action 2, without
        // rebuilding the widgets.
        SignalTier next = SignalTier.nextConfigurable(tier);
        tier = next;
        tierButton.setMessage(Component.literal(UiText.tr("Int: ") + tier.label()));
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(
                pos, network.id(), 2, next.name()));
    }

    private void toggleNetwork() {
        // Sends the opposite of the snapshot's enabled flag as the text "true" or "false".
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(
                pos, network.id(), 4, Boolean.toString(!network.enabled())));
        back();
    }

    /**
     * The cached server payload is reused only if it belongs to this block position; otherwise the
     * screen just closes.
     */
    private void back() {
        if (ClientNetworkHandlers.lastServerPayload != null
                && ClientNetworkHandlers.lastServerPayload.pos().equals(pos)) {
            minecraft.setScreen(new ServerConfigScreen(ClientNetworkHandlers.lastServerPayload));
        } else {
            onClose();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPanel(guiGraphics);
        // The panel is drawn before super.render so the widgets sit on top of it, and the text
        // labels are drawn last over both.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, UiText.tr("Config red"), x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, clip(network.name(), 28), x + w / 2, y + 38, 0xFF8DFFC7);
        guiGraphics.drawString(font, UiText.tr("Nombre"), x + 22, y + 58, 0xFFB7C1D0, false);
        guiGraphics.drawString(font, UiText.tr("Nombre de app"), x + 22, y + 100, 0xFFB7C1D0, false);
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

    /**
     * Keeps at most max characters: longer text is cut to max - 1 characters plus a trailing dot.
     * For example, a 30-character name clipped to 28 becomes 27 characters and ".".
     */
    private String clip(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    /**
     * Width is width - 24 clamped to 290..340. A 400-wide window gives 340, and a 300-wide one
     * gives 290, which leaves only 5 pixels on each side.
     */
    private int panelWidth() { return Math.min(340, Math.max(290, width - 24)); }
    private int panelHeight() { return 260; }
    private int panelX() { return (width - panelWidth()) / 2; }
    private int panelY() { return (height - panelHeight()) / 2; }

    @Override
    public boolean isPauseScreen() { return false; }
}
