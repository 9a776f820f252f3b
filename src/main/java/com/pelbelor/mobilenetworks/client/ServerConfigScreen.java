/*
 * Server-block screen drawn entirely from the OpenServerPayload it holds, with tabs for linked
 * networks, linkable networks and registered players. Widgets are cleared and rebuilt on init, on
 * tab switch, on scroll and on payload update. renderText draws the row labels every frame using
 * the same indexing as rebuild (firstIndex, visibleRows and 24 px steps from y + 96), so text
 * lines up with each row's buttons. Linking, unlinking and opening a player only send packets and
 * change nothing locally; the lists change only when update delivers a new payload. Picking up the
 * block goes through a ConfirmScreen and a "PACK" query.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ServerConfigScreen extends NoBlurScreen {
    private ModNetwork.OpenServerPayload payload;
    private Tab tab = Tab.LINKED;
    /**
     * Rows counted back from the end of the list (see firstIndex), kept within 0 to totalRows
     * minus visibleRows.
     */
    private int scroll;
    /**
     * Error text from a failed PACK reply, drawn above the bottom buttons while non-empty.
     */
    private String actionError = "";

    public ServerConfigScreen(ModNetwork.OpenServerPayload payload) {
        super(Component.translatable("screen.mobilenetworks.server"));
        this.payload = payload;
    }

    public boolean matches(BlockPos pos) {
        return payload.pos().equals(pos);
    }

    public void update(ModNetwork.OpenServerPayload payload) {
        this.payload = payload;
        // The new payload may have fewer rows; e.g. 3 rows with 5 visible clamps scroll to 0.
        scroll = Math.min(scroll, Math.max(0, totalRows() - visibleRows()));
        rebuild();
    }

    @Override
    protected void init() {
        rebuild();
    }

    private void rebuild() {
        // Clearing first keeps repeated rebuilds from stacking duplicate buttons.
        clearWidgets();
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        // Three tab buttons share the width minus 48 px of margins and gaps, and the third takes
        // the remainder; e.g. w = 350 gives widths 100, 100 and 102.
        int tabWidth = (w - 48) / 3;

        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Mandar SMS")), button ->
                minecraft.setScreen(new MessagesScreen(this, payload.pos())))
                .bounds(x + 18, y + panelHeight() - 32, (w - 42) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Romper")), button -> confirmPack())
                .bounds(x + 24 + (w - 42) / 2, y + panelHeight() - 32, (w - 42) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + w - 34, y + 12, 22, 20).build());

        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Vinculadas")), button -> switchTab(Tab.LINKED))
                .bounds(x + 18, y + 48, tabWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Añadir")), button -> switchTab(Tab.ADD))
                .bounds(x + 24 + tabWidth, y + 48, tabWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal(UiText.tr("Jugadores")), button -> switchTab(Tab.PLAYERS))
                .bounds(x + 30 + tabWidth * 2, y + 48, w - 48 - tabWidth * 2, 20).build());
        // Arrows appear only when the list overflows. "^" raises scroll, which moves the window
        // back toward earlier rows because scroll counts from the end.
        if (totalRows() > visibleRows()) {
            addRenderableWidget(Button.builder(Component.literal("^"), button -> scroll(1))
                    .bounds(x + w - 34, y + 76, 22, 18).build());
            addRenderableWidget(Button.builder(Component.literal("v"), button -> scroll(-1))
                    .bounds(x + w - 34, y + panelHeight() - 66, 22, 18).build());
        }

        // The start row and 24 px step must match renderText, or the labels drift away from their
        // buttons.
        int rowY = y + 96;
        if (tab == Tab.LINKED) {
            int end = Math.min(payload.controlledNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.controlledNetworks().get(i);
                // Network settings open ServerNetworkScreen directly, while players go through a
                // server request in openPlayer.
                addRenderableWidget(Button.builder(Component.literal(UiText.tr("Cfg")), button ->
                        minecraft.setScreen(new ServerNetworkScreen(payload.pos(), network)))
                        .bounds(x + w - 104, rowY - 2, 38, 18).build());
                addRenderableWidget(Button.builder(Component.literal("-"), button -> unlinkNetwork(network))
                        .bounds(x + w - 60, rowY - 2, 28, 18).build());
                rowY += 24;
            }
        } else if (tab == Tab.ADD) {
            int end = Math.min(payload.availableNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.availableNetworks().get(i);
                addRenderableWidget(Button.builder(Component.literal("+"), button -> linkNetwork(network))
                        .bounds(x + w - 60, rowY - 2, 28, 18).build());
                rowY += 24;
            }
        } else {
            int end = Math.min(payload.players().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.RegisteredPlayer player = payload.players().get(i);
                addRenderableWidget(Button.builder(Component.literal(UiText.tr("Cfg")), button -> openPlayer(player))
                        .bounds(x + w - 62, rowY - 2, 38, 18).build());
                rowY += 24;
            }
        }
    }

    private void switchTab(Tab next) {
        tab = next;
        // Scroll 0 means the last page, so a new tab opens showing its final rows.
        scroll = 0;
        rebuild();
    }

    private void confirmPack() {
        minecraft.setScreen(new ConfirmScreen(accepted -> {
            if (!accepted) {
                minecraft.setScreen(this);
                return;
            }
            MessagesClient.query(payload.pos().asLong(), "PACK", "", 0, r -> {
                // On success all screens close; on failure the error is kept and this screen is
                // shown again.
                if (r.error().isEmpty()) minecraft.setScreen(null);
                else { actionError = r.error(); minecraft.setScreen(this); }
            });
        }, Component.literal(UiText.tr("Recoger servidor")), Component.literal(UiText.tr("El bloque pasara al inventario conservando su contrasena, redes y perfiles. Deja un hueco libre.")),
                Component.literal(UiText.tr("Romper y recoger")), Component.literal(UiText.tr("Cancelar"))));
    }

    private void linkNetwork(MobileNetworkData.ServerNetwork network) {
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(payload.pos(), network.id(), 5, ""));
    }

    private void unlinkNetwork(MobileNetworkData.ServerNetwork network) {
        ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(payload.pos(), network.id(), 6, ""));
    }

    private void openPlayer(MobileNetworkData.RegisteredPlayer player) {
        // Only sends a request to the server; this screen opens nothing itself.
        ModNetwork.sendToServer(new ModNetwork.ServerPlayerRequestPayload(payload.pos(), player.id()));
    }

    private void scroll(int delta) {
        int max = Math.max(0, totalRows() - visibleRows());
        // With 10 rows and 4 visible, scroll stays within 0 to 6.
        scroll = Math.max(0, Math.min(max, scroll + delta));
        rebuild();
    }

    private int totalRows() {
        return switch (tab) {
            case LINKED -> payload.controlledNetworks().size();
            case ADD -> payload.availableNetworks().size();
            case PLAYERS -> payload.players().size();
        };
    }

    // The list is anchored at its end; scroll counts rows back from the last page.
    private int firstIndex() {
        // With 10 rows and 4 visible, scroll 0 starts at index 6 (rows 6 to 9) and scroll 6 starts
        // at index 0.
        return Math.max(0, totalRows() - visibleRows() - scroll);
    }

    private int visibleRows() {
        // 162 px are reserved for header and footer, with 24 px per row and at least one row; e.g.
        // panel height 350 gives (350 - 162) / 24 = 7 rows.
        return Math.max(1, (panelHeight() - 162) / 24);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel is drawn first so widgets appear over it, and the text last so it sits on top
        // of everything.
        renderPanel(guiGraphics);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderText(guiGraphics);
    }

    private void renderPanel(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        // Dims the whole screen, then draws an outer frame and an inner panel inset by 8 px.
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF151A22);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xFF222A34);
    }

    private void renderText(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        guiGraphics.drawCenteredString(font, UiText.tr("Servidor"), x + w / 2, y + 18, 0xFFEAF7FF);
        guiGraphics.drawCenteredString(font, payload.pos().getX() + ", " + payload.pos().getY() + ", " + payload.pos().getZ(),
                x + w / 2, y + 34, 0xFFB7C1D0);
        guiGraphics.drawString(font, tab.title, x + 18, y + 78, 0xFF8DFFC7, false);
        // The error is cut to the panel width minus 36 px of margins so it stays inside the frame.
        if (!actionError.isEmpty()) guiGraphics.drawString(font, font.plainSubstrByWidth(UiText.system(actionError), w - 36),
                x + 18, y + panelHeight() - 47, 0xFFFF9D9D, false);

        // An empty list shows its tab's empty text instead of rows.
        if (totalRows() == 0) {
            guiGraphics.drawCenteredString(font, tab.emptyText, x + w / 2, y + 122, 0xFFB7C1D0);
            return;
        }
        int rowY = y + 96;
        if (tab == Tab.LINKED) {
            int end = Math.min(payload.controlledNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.controlledNetworks().get(i);
                String state = network.enabled() ? "ON" : "OFF";
                guiGraphics.drawString(font, clip(network.name(), 19) + " " + network.tier().label() + " " + state,
                        x + 24, rowY, network.enabled() ? 0xFFE4EAF2 : 0xFF8B94A3, false);
                rowY += 24;
            }
        } else if (tab == Tab.ADD) {
            int end = Math.min(payload.availableNetworks().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.ServerNetwork network = payload.availableNetworks().get(i);
                guiGraphics.drawString(font, clip(network.name(), 26), x + 24, rowY, 0xFFE4EAF2, false);
                rowY += 24;
            }
        } else {
            int end = Math.min(payload.players().size(), firstIndex() + visibleRows());
            for (int i = firstIndex(); i < end; i++) {
                MobileNetworkData.RegisteredPlayer player = payload.players().get(i);
                String role = player.administrator() ? " [Admin]" : "";
                guiGraphics.drawString(font, clip(player.name() + role, 28), x + 24, rowY,
                        player.administrator() ? 0xFF8DFFC7 : 0xFFE4EAF2, false);
                rowY += 24;
            }
        }
    }

    private String clip(String text, int max) {
        // Keeps the result at max characters; e.g. max 19 on a 25-character name gives the first
        // 18 characters plus ".". max must be at least 1.
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    private int panelWidth() {
        // The width is clamped to 330..390, so it stays 330 even in a window narrower than that.
        return Math.min(390, Math.max(330, width - 24));
    }

    private int panelHeight() {
        return Math.min(350, Math.max(280, height - 24));
    }

    private int panelX() {
        return (width - panelWidth()) / 2;
    }

    private int panelY() {
        return (height - panelHeight()) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running in single-player while this screen is open.
        return false;
    }

    /**
     * Titles and empty texts are resolved through UiText.tr once, when the enum is first
     * initialized, not on each frame.
     */
    private enum Tab {
        LINKED(UiText.tr("Redes vinculadas"), UiText.tr("No hay redes vinculadas")),
        ADD(UiText.tr("Redes disponibles"), UiText.tr("No hay redes disponibles")),
        PLAYERS(UiText.tr("Jugadores y numero"), UiText.tr("No hay jugadores registrados"));

        private final String title;
        private final String emptyText;
        Tab(String title, String emptyText) {
            this.title = title;
            this.emptyText = emptyText;
        }
    }
}
