/*
 * Admin screen for one registered player, with tabs for per-network access, roaming tariffs, and
 * the player's number and administrator flag. Data comes from a BillingClient.view call made on
 * each init and after every successful send; until it arrives, build shows only a loading label.
 * Writes pass the line revision from the last view. Access and roaming edits open child screens
 * that have this screen as their parent.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

public final class PlayerAdminScreen extends AdminPanelScreen {
    private final BlockPos pos;
    private final MobileNetworkData.RegisteredPlayer player;
    private BillingNetwork.View view;
    private int tab;
    private int offset;
    private String number;
    private boolean administrator;

    public PlayerAdminScreen(BlockPos pos, MobileNetworkData.RegisteredPlayer player, Screen parent) {
        super(player.name(), parent);
        this.pos = pos;
        this.player = player;
        // Seeded from the registration record so the Player tab has values before the view
        // arrives; refresh then replaces number with the server's value.
        number = player.phoneNumber(); administrator = player.administrator();
    }

    @Override protected void initFixed() { super.initFixed(); refresh(); }
    /**
     * Only a reply without an error replaces view and number and rebuilds. On error, the earlier
     * view stays in place.
     */
    private void refresh() { BillingClient.view(pos.asLong(), "", player.id().toString(), r -> { error = r.error(); if (error.isEmpty()) { view = r; number = r.number(); rebuild(); } }); }

    @Override protected void build() {
        tabs(new String[]{BillingText.tr("Networks", "Redes"), "Roaming", BillingText.tr("Player", "Jugador")}, tab, v -> { tab = v; offset = 0; rebuild(); });
        if (view == null) { label(BillingText.tr("Loading...", "Cargando..."), px() + 18, body() + 16, pw() - 36); return; }
        var y = body() + 10;
        if (tab == 2) {
            // The filter allows only up to nine digits, matching the field length of 9.
            field(BillingText.tr("Phone number", "Numero de telefono"), number, y + 22, 9, v -> number = v).setFilter(v -> v.matches("[0-9]{0,9}"));
            check(BillingText.tr("Administrator", "Administrador"), administrator, y + 58, v -> administrator = v);
            save(() -> { var j = new JsonObject(); j.addProperty("number", number); j.addProperty("administrator", administrator); send("PLAYER", "", j); });
            return;
        }
        // The Roaming tab lists only networks whose access is ROAMING. A network missing from the
        // access map counts as BLOCKED.
        var networks = view.networks().stream().filter(n -> tab != 1 || view.line().access.getOrDefault(n.id(), BillingModel.Access.BLOCKED) == BillingModel.Access.ROAMING).toList();
        // Rows are 30 pixels tall, and offset is clamped so scrolling down stops at the last full
        // page.
        var rows = Math.max(1, (foot() - y - 42) / 30); offset = Math.min(offset, Math.max(0, networks.size() - rows));
        for (var i = offset; i < Math.min(networks.size(), offset + rows); i++) {
            var n = networks.get(i); var yy = y + (i - offset) * 30; var access = view.line().access.getOrDefault(n.id(), BillingModel.Access.BLOCKED);
            label(n.name(), px() + 18, yy + 7, pw() - 162);
            if (tab == 0) button(BillingText.access(access) + " v", px() + pw() - 140, yy, 120, () -> minecraft.setScreen(new NetworkAccessScreen(pos, player.id().toString(), n.id(), n.name(), view.line().revision, access, this)));
            else button(view.line().roaming.getOrDefault(n.id(), BillingModel.Tariff.defaults()).tier().label() + " >", px() + pw() - 140, yy, 120, () -> minecraft.setScreen(new RoamingAdminScreen(pos, player.id().toString(), n.id(), n.name(), view.line(), this)));
        }
        button("^", px() + 18, foot() - 30, 30, () -> { offset = Math.max(0, offset - rows); rebuild(); });
        button("v", px() + 52, foot() - 30, 30, () -> { offset += rows; rebuild(); });
        // The all-networks button opens RoamingAdminScreen with an empty network id.
        if (tab == 1) button(BillingText.tr("All roaming networks", "Todas las redes roaming"), px() + 18, foot(), pw() - 36, () -> minecraft.setScreen(new RoamingAdminScreen(pos, player.id().toString(), "", BillingText.tr("All roaming networks", "Todas las redes roaming"), view.line(), this)));
        else label(BillingText.tr("Primary: ", "Primaria: ") + view.networks().stream().filter(n -> n.id().equals(view.line().primary)).map(MobileNetworkData.ServerNetwork::name).findFirst().orElse("-"), px() + 18, foot() + 5, pw() - 36);
    }

    /**
     * Unlike PlanAdminScreen, a successful send re-fetches the view instead of closing, so the
     * screen shows the server's updated state and revision.
     */
    private void send(String action, String network, JsonObject j) { busy = true; rebuild(); BillingClient.query(pos.asLong(), action, network, player.id().toString(), view.line().revision, j, r -> { busy = false; error = r.error(); if (error.isEmpty()) refresh(); else rebuild(); }); }
}
