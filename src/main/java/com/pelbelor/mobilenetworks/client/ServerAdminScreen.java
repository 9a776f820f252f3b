/*
 * Server-block admin panel with four tabs: linked networks, linkable networks, registered players
 * and the billing period. It first shows the lists from the OpenServerPayload. Once a "VIEW" query
 * returns a BillingNetwork.View, that view's lists are used instead. refresh re-queries on fixed
 * init, on payload update, on each tab change and on each player page change. Network rows open an
 * operator screen or send link/unlink actions, and player rows open PlayerAdminScreen. The Billing
 * tab stores the cycle length through a "GENERAL" query, and picking up the block goes through a
 * confirm dialog and a "PACK" query.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;

import java.util.List;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ServerAdminScreen extends AdminPanelScreen {
    private ModNetwork.OpenServerPayload payload;
    private int tab;
    private int offset;
    private int page;
    /**
     * Starts at 1 and is overwritten with cycleDays by each successful VIEW reply.
     */
    private int days = 1;
    /**
     * Null until the first successful VIEW reply; until then build falls back to the payload's
     * lists.
     */
    private BillingNetwork.View view;

    public ServerAdminScreen(ModNetwork.OpenServerPayload payload) {
        super(BillingText.tr("Server", "Servidor"), null);
        this.payload = payload;
    }

    public boolean matches(BlockPos pos) {
        return payload.pos().equals(pos);
    }

    /**
     * Rebuilds at once. If a view has already arrived, its lists keep showing until the new VIEW
     * reply replaces them.
     */
    public void update(ModNetwork.OpenServerPayload payload) {
        this.payload = payload;
        refresh();
        rebuild();
    }

    @Override
    protected void initFixed() {
        super.initFixed();
        refresh();
    }

    /**
     * Only the player page is sent. An error reply sets error but keeps the previous view and does
     * not rebuild.
     */
    private void refresh() {
        JsonObject j = new JsonObject();
        j.addProperty("page", page);
        BillingClient.query(payload.pos().asLong(), "VIEW", "", "", 0L, j, r -> {
            if (!r.error().isEmpty()) {
                error = r.error();
                return;
            }
            view = r;
            days = r.cycleDays();
            rebuild();
        });
    }

    /**
     * Each row is 28 px after 42 px are reserved, with at least one row; e.g. foot minus body of
     * 210 gives (210 - 42) / 28 = 6 rows.
     */
    private int rows() {
        return Math.max(1, (foot() - body() - 42) / 28);
    }

    @Override
    protected void build() {
        tabs(new String[] {BillingText.tr("Networks", "Redes"), BillingText.tr("Link", "Vincular"), BillingText.tr("Players", "Jugadores"), BillingText.tr("Billing", "Cobros")}, tab, v -> {
            tab = v;
            offset = 0;
            refresh();
            rebuild();
        });
        int y = body() + 9;
        int w = pw() - 36;
        if (tab == 3) {
            // days changes only locally until Save sends it.
            number(BillingText.tr("Default period (Minecraft days)", "Periodo general (dias de Minecraft)"), days, y + 23, v -> days = v);
            save(() -> {
                JsonObject j = new JsonObject();
                j.addProperty("days", days);
                BillingClient.query(payload.pos().asLong(), "GENERAL", "", "", 0L, j, r -> {
                    error = r.error();
                    // After a successful save, refresh reloads the view so days shows the stored
                    // cycle length.
                    if (error.isEmpty()) refresh();
                });
            });
            return;
        }
        // Tab 0 lists controlled networks and tab 1 lists linkable ones; tab 2 uses the player
        // list below instead.
        List<MobileNetworkData.ServerNetwork> networks = tab == 0 ? view == null ? payload.controlledNetworks() : view.networks()
                : view == null ? payload.availableNetworks() : view.available();
        List<MobileNetworkData.RegisteredPlayer> players = view == null ? payload.players() : view.players();
        int size = tab == 2 ? players.size() : networks.size();
        // Clamps offset so the last page is full. With 10 items and 6 rows the highest offset is
        // 4, which also pulls back an overshoot from the "v" button.
        offset = Math.max(0, Math.min(offset, Math.max(0, size - rows())));
        for (int i = offset; i < Math.min(size, offset + rows()); i++) {
            int row = y + (i - offset) * 28;
            if (tab == 2) {
                MobileNetworkData.RegisteredPlayer player = players.get(i);
                label(player.name() + (player.administrator() ? " [Admin]" : ""), px() + 18, row + 6, w - 86);
                button(">", px() + pw() - 70, row, 50, () -> minecraft.setScreen(new PlayerAdminScreen(payload.pos(), player, this)));
            } else {
                MobileNetworkData.ServerNetwork network = networks.get(i);
                label(network.name() + "   " + network.tier().label(), px() + 18, row + 6, w - 128);
                if (tab == 0) {
                    button(">", px() + pw() - 110, row, 40, () -> minecraft.setScreen(new OperatorAdminScreen(payload.pos(), network, this)));
                    // "-" sends action 6 and "+" sends action 5, the same codes ServerConfigScreen
                    // uses to unlink and link.
                    button("-", px() + pw() - 64, row, 40, () -> ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(payload.pos(), network.id(), 6, "")));
                } else {
                    button("+", px() + pw() - 64, row, 40, () -> ModNetwork.sendToServer(new ModNetwork.ServerNetworkActionPayload(payload.pos(), network.id(), 5, "")));
                }
            }
        }
        if (size == 0) label(BillingText.tr("Nothing here yet", "Todavia no hay datos"), px() + 18, y + 12, w);
        button("^", px() + 18, foot() - 30, 30, () -> {
            offset = Math.max(0, offset - rows());
            rebuild();
        });
        button("v", px() + 52, foot() - 30, 30, () -> {
            offset += rows(); rebuild();
        });
        // Page buttons appear only on the Players tab. "<" stops at page 0, and ">" has no upper
        // bound here.
        if (tab == 2) {
            button("<", px() + 92, foot() - 30, 30, () -> {
                page = Math.max(0, page - 1);
                offset = 0;
                refresh();
            });
            button(">", px() + 126, foot() - 30, 30, () -> {
                page++;
                offset = 0;
                refresh();
            });
        }
        button(BillingText.tr("Send SMS", "Mandar SMS"), px() + 18, foot(), (w - 6) / 2, () -> minecraft.setScreen(new MessagesScreen(this, payload.pos())));
        button(BillingText.tr("Pick up", "Recoger"), px() + 24 + (w - 6) / 2, foot(), (w - 6) / 2, this::pack);
    }

    private void pack() {
        minecraft.setScreen(new ConfirmScreen(yes -> {
            if (!yes) { minecraft.setScreen(this); return; }
            MessagesClient.query(payload.pos().asLong(), "PACK", "", 0, r -> {
                error = r.error();
                // On success all screens close; on error this screen is reopened with the message.
                minecraft.setScreen(error.isEmpty() ? null : this);
            });
        }, Component.literal(BillingText.tr("Pick up Server", "Recoger servidor")),
                Component.literal(BillingText.tr("Preserve settings, profiles and linked networks. Leave an inventory slot free.", "Conserva ajustes, perfiles y redes. Deja un hueco libre en el inventario.")),
                Component.literal(BillingText.tr("Pick up", "Recoger")), Component.literal(BillingText.tr("Cancel", "Cancelar"))));
    }
}
