/*
 * Edits one server network's operator settings across five tabs: network, plans, billing cycle,
 * people and SMS. initFixed() starts two independent async queries, the billing view and the SMS
 * profile list, and each callback stores its result and calls rebuild(). Until the operator model
 * arrives, build() shows only a loading label. Edits change local fields and the operator object
 * in memory. The save action packs them into one SAVE_OPERATOR request carrying the operator's
 * revision, and a successful reply replaces both view and operator. Plans are edited on
 * PlanAdminScreen and are left out of this save.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.billing.BillingModel;
import com.pelbelor.mobilenetworks.messages.MessageModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

final class OperatorAdminScreen extends AdminPanelScreen {
    private final BlockPos pos;
    private final MobileNetworkData.ServerNetwork network;
    /**
     * Latest billing view from the server; it supplies the player list and current cycle length.
     */
    private BillingNetwork.View view;
    /**
     * Null until the first view succeeds; build() treats null as still loading.
     */
    private BillingModel.Operator op;
    /**
     * Taken from the network at construction and sent to the server only by saveOperator().
     */
    private String name, appName;
    private SignalTier tier;
    private boolean enabled;
    /**
     * Stays empty until the LIST query succeeds, so the SMS picker has nothing to cycle through
     * before then.
     */
    private List<MessageModel.Profile> profiles = List.of();
    /**
     * tab is the selected tab index 0..4, offset is the first visible row of the current list, and
     * page is the people page last accepted from the server.
     */
    private int tab, offset, page;

    OperatorAdminScreen(BlockPos pos, MobileNetworkData.ServerNetwork network, Screen parent) {
        super(network.name(), parent);
        this.pos = pos;
        this.network = network;
        this.name = network.name();
        this.appName = network.appName();
        this.tier = network.tier();
        this.enabled = network.enabled();
    }

    @Override
    protected void initFixed() {
        super.initFixed();
        refresh();
    }

    /**
     * The two replies may arrive in either order, and each rebuilds on its own. If the view fails,
     * op keeps its old value, which is still null on first load, and the error is shown.
     */
    private void refresh() {
        BillingClient.view(pos.asLong(), network.id(), "", r -> {
            error = r.error();
            if (!error.isEmpty()) {
                return;
            }
            view = r;
            // A view without an operator gets a new default operator so the tabs have something to
            // edit.
            op = r.operator() == null ? new BillingModel.Operator() : r.operator();
            rebuild();
        });
        MessagesClient.query(pos.asLong(), "LIST", "", 0, r -> {
            if (r.error().isEmpty()) {
                profiles = r.profiles();
                rebuild();
            }
        });
    }

    @Override
    protected void build() {
        tabs(new String[]{BillingText.tr("Network", "Red"), BillingText.tr("Plans", "Planes"),
                BillingText.tr("Billing", "Cobros"), BillingText.tr("People", "Personas"), "SMS"},
                tab, v -> {
                    // offset resets on a tab switch because each tab scrolls a different list.
                    tab = v;
                    offset = 0;
                    rebuild();
                });
        if (op == null) {
            label(BillingText.tr("Loading...", "Cargando..."), px() + 18, body() + 16, pw() - 36);
            return;
        }
        int y = body() + 20;
        if (tab == 0) {
            field(BillingText.tr("Network name", "Nombre de red"), name, y, 24, v -> name = v);
            field(BillingText.tr("Operator app name", "Nombre de la app"), appName, y + 42, 24, v -> appName = v);
            button(tier.label(), px() + 18, y + 73, 100, () -> {
                tier = SignalTier.nextConfigurable(tier);
                rebuild();
            });
            check(BillingText.tr("Network enabled", "Red activa"), enabled, y + 104, v -> enabled = v);
            button(BillingText.tr("Delete network", "Eliminar red"), px() + 18, foot(),
                    pw() - 176, () -> minecraft.setScreen(new DeleteNetworkScreen(pos, network, this)));
        } else if (tab == 1) {
            // Rows of 28 px fit the space between body and footer less 48, with at least one. With
            // a 216 px gap that gives (216 - 48) / 28 = 6.
            int rows = Math.max(1, (foot() - body() - 48) / 28);
            var plans = new ArrayList<>(op.plans.values());
            // Clamps so the last screen is full: with 10 plans and 6 rows the offset cannot pass
            // 4, so "v" from 0 sets 6 and the next build pulls it back to 4.
            offset = Math.min(offset, Math.max(0, plans.size() - rows));
            for (int i = offset; i < Math.min(plans.size(), offset + rows); i++) {
                var plan = plans.get(i);
                int row = body() + 8 + (i - offset) * 28;
                label(plan.title() + "  " + plan.tier().label(), px() + 18, row + 6, pw() - 110);
                button(">", px() + pw() - 74, row, 54, () -> minecraft.setScreen(new PlanAdminScreen(pos,
                        network.id(), plan, op.revision, view.players(), this)));
            }
            button("^", px() + 18, foot() - 30, 30, () -> { offset = Math.max(0, offset - rows); rebuild(); });
            button("v", px() + 52, foot() - 30, 30, () -> { offset += rows; rebuild(); });
            // A null plan opens PlanAdminScreen for a new plan; the current revision and player
            // list go with it.
            button("+", px() + 18, foot(), pw() - 36, () -> minecraft.setScreen(new PlanAdminScreen(pos,
                    network.id(), null, op.revision, view.players(), this)));
            // Returning here skips save(), so the plans tab has no operator save button.
            return;
        } else if (tab == 2) {
            number(BillingText.tr("Minecraft days (0 = default)", "Dias de Minecraft (0 = general)"),
                    op.cycleDays, y, v -> op.cycleDays = v);
            // Shows the server's cycle length from the view, which changes only after a save
            // succeeds, not as the number field is edited.
            label(BillingText.tr("Current period: ", "Periodo actual: ") + view.cycleDays()
                    + BillingText.tr(" days", " dias"), px() + 18, y + 37, pw() - 36);
        } else if (tab == 3) {
            int rows = Math.max(1, (foot() - body() - 45) / 28);
            offset = Math.min(offset, Math.max(0, view.players().size() - rows));
            for (int i = offset; i < Math.min(view.players().size(), offset + rows); i++) {
                var player = view.players().get(i);
                int row = body() + 8 + (i - offset) * 28;
                String id = player.id().toString();
                // Beneficiaries are kept as player UUID strings; checking adds an id only if
                // absent, and unchecking removes it.
                boolean selected = op.beneficiaries.contains(id);
                check(player.name(), selected, row, v -> {
                    if (v && !op.beneficiaries.contains(id)) {
                        op.beneficiaries.add(id);
                    } else if (!v) {
                        op.beneficiaries.remove(id);
                    }
                });
                // Only players flagged as administrator get this button, and pressing it makes
                // that player the operator's administrator.
                if (player.administrator()) {
                    button(op.administrator.equals(id) ? BillingText.tr("Remainder", "Resto") : "Admin",
                            px() + pw() - 124, row, 104, () -> { op.administrator = id; rebuild(); });
                }
            }
            button("^", px() + 18, foot() - 30, 30, () -> {
                offset = Math.max(0, offset - rows);
                rebuild();
            });
            button("v", px() + 52, foot() - 30, 30, () -> {
                offset += rows;
                rebuild();
            });
            // No upper page bound is kept here; peoplePage() refuses pages that come back empty.
            button("<", px() + 92, foot() - 30, 30, () -> peoplePage(Math.max(0, page - 1)));
            button(">", px() + 126, foot() - 30, 30, () -> peoplePage(page + 1));
        } else {
            check(BillingText.tr("SMS on payment failure", "SMS por impago"), op.failureSms, body() + 8,
                    v -> op.failureSms = v);
            String selected = profiles.stream().filter(p -> p.id().equals(op.smsProfile)).map(MessageModel.Profile::name)
                    .findFirst().orElse(BillingText.tr("Select profile", "Seleccionar perfil"));
            button(selected, px() + 18, body() + 42, pw() - 36, () -> {
                if (profiles.isEmpty()) {
                    error = BillingText.tr("Create an SMS profile first.", "Crea primero un perfil SMS.");
                    return;
                }
                // Moves to the profile after the current one, wrapping round. With 3 profiles and
                // the third selected, index 3 % 3 gives the first; if none matches, index stays 0
                // and the first is chosen.
                int index = 0;
                for (int i = 0; i < profiles.size(); i++) {
                    if (profiles.get(i).id().equals(op.smsProfile)) {
                        index = i + 1;
                    }
                }
                op.smsProfile = profiles.get(index % profiles.size()).id();
                rebuild();
            });
            field(BillingText.tr("Payment failure message", "Mensaje de impago"), op.smsText,
                    body() + 99, 1000, v -> op.smsText = v);
        }
        // Reached by the network, billing, people and SMS tabs.
        save(this::saveOperator);
    }

    private void saveOperator() {
        // With failure SMS enabled, saving stops unless op.smsProfile names a profile that is
        // loaded.
        if (op.failureSms && profiles.stream().noneMatch(p -> p.id().equals(op.smsProfile))) {
            error = BillingText.tr("Select an SMS profile and enter a message.",
                    "Selecciona un perfil SMS e introduce un mensaje.");
            return;
        }
        // The operator is serialized to JSON and its plans are removed, so this request does not
        // carry plan data; the network fields are then added beside the operator's.
        var j = BillingNetwork.JSON.toJsonTree(op).getAsJsonObject();
        j.remove("plans");
        j.addProperty("name", name);
        j.addProperty("appName", appName);
        j.addProperty("tier", tier.name());
        j.addProperty("enabled", enabled);
        // busy is set before the request and cleared in its callback whatever the result.
        busy = true;
        rebuild();
        // On error, view and op keep the local edits, so the user can retry.
        BillingClient.query(pos.asLong(), "SAVE_OPERATOR", network.id(), "", op.revision, j, r -> {
            busy = false;
            error = r.error();
            if (error.isEmpty()) {
                view = r;
                op = r.operator();
            }
            rebuild();
        });
    }

    private void peoplePage(int next) {
        var j = new JsonObject();
        j.addProperty("page", next);
        BillingClient.query(pos.asLong(), "VIEW", network.id(), "", 0L, j, r -> {
            // An empty page is accepted only for page 0. Asking past the last page keeps the
            // current page and view and just copies the reply's error, which may be empty.
            if (r.error().isEmpty() && (!r.players().isEmpty() || next == 0)) {
                page = next;
                view = r;
                offset = 0;
                rebuild();
            } else {
                error = r.error();
            }
        });
    }
}
