/*
 * Admin editor for one billing plan, used both to create a plan (a null plan gets a random UUID as
 * its id) and to edit an existing one. The draft lives in fields across four tabs, and tab changes
 * and cycling buttons call rebuild, so build redraws from those fields rather than from widgets.
 * Saving packs the draft into a BillingModel.Plan and sends SAVE_PLAN with the revision the screen
 * was opened with. Deleting goes through a confirmation and sends DELETE_PLAN. The Included tab
 * pages through registered players with VIEW queries and records the chosen player UUID strings.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class PlanAdminScreen extends AdminPanelScreen {
    private final BlockPos pos;
    private final String network;
    private final String id;
    private final long revision;
    private List<MobileNetworkData.RegisteredPlayer> players;
    private int page;
    private String name = "";
    private String description = "";
    private BillingModel.Mineral first = BillingModel.Mineral.IRON;
    private BillingModel.Mineral second = BillingModel.Mineral.COPPER;
    private int qty1;
    private int qty2;
    /**
     * -1 means unlimited, as the Limits tab labels say, so a new plan starts with unlimited
     * messages and minutes.
     */
    private int messages = -1;
    private int minutes = -1;
    private int tab;
    private int offset;
    private SignalTier tier = SignalTier.DEFAULT;
    /**
     * Holds player UUIDs as strings. The linked set keeps insertion order and ignores adding the
     * same player twice.
     */
    private final Set<String> included = new LinkedHashSet<>();

    PlanAdminScreen(BlockPos pos, String network, BillingModel.Plan plan, long revision, List<MobileNetworkData.RegisteredPlayer> players, Screen parent) {
        super(BillingText.tr("Plan", "Plan"), parent);
        this.pos = pos;
        this.network = network;
        this.revision = revision;
        this.players = players;
        id = plan == null ? UUID.randomUUID().toString() : plan.id();
        if (plan != null) {
            name = plan.title();
            description = plan.description();
            tier = plan.tier();
            messages = plan.messages();
            minutes = plan.minutes();
            included.addAll(plan.included());
            // Only the first two price entries are read. Missing entries leave the IRON/COPPER
            // defaults with quantity 0.
            if (!plan.price().isEmpty()) {
                first = plan.price().getFirst().material();
                qty1 = plan.price().getFirst().quantity();
            }
            if (plan.price().size() > 1) {
                second = plan.price().get(1).material();
                qty2 = plan.price().get(1).quantity();
            }
        }
    }

    @Override
    protected void build() {
        // Switching tab resets offset, so the player list starts from its top.
        tabs(new String[]{BillingText.tr("Details", "Datos"), BillingText.tr("Price", "Precio"), BillingText.tr("Limits", "Limites"), BillingText.tr("Included", "Incluidos")}, tab, v -> {
            tab = v;
            offset = 0;
            rebuild();
        });
        var y = body() + 23;
        if (tab == 0) {
            field(BillingText.tr("Title", "Titulo"), name, y, 48, v -> name = v);
            field(BillingText.tr("Description", "Descripcion"), description, y + 46, 500, v -> description = v);
            button(BillingText.tr("Delete plan", "Eliminar plan"), px() + 18, foot(), pw() - 176, this::delete);
        } else if (tab == 1) {
            var half = (pw() - 42) / 2;
            button(BillingText.mineral(first), px() + 18, y, half, () -> {
                // Cycles to the next mineral and wraps through the modulo: with N constants,
                // ordinal N-1 becomes 0.
                first = BillingModel.Mineral.values()[(first.ordinal() + 1) % BillingModel.Mineral.values().length];
                rebuild();
            });
            button(BillingText.mineral(second), px() + 24 + half, y, half, () -> {
                second = BillingModel.Mineral.values()[(second.ordinal() + 1) % BillingModel.Mineral.values().length];
                rebuild();
            });
            number(BillingText.tr("First quantity (0 = none)", "Primera cantidad (0 = nada)"), qty1, y + 47, v -> qty1 = v);
            number(BillingText.tr("Second quantity (0 = none)", "Segunda cantidad (0 = nada)"), qty2, y + 92, v -> qty2 = v);
        } else if (tab == 2) {
            number(BillingText.tr("Messages (-1 = unlimited)", "Mensajes (-1 = ilimitados)"), messages, y, v -> messages = v);
            number(BillingText.tr("Minutes (-1 = unlimited)", "Minutos (-1 = ilimitados)"), minutes, y + 46, v -> minutes = v);
            button(BillingText.tr("Maximum signal: ", "Senal maxima: ") + tier.label(), px() + 18, y + 78, pw() - 36, () -> {
                tier = SignalTier.nextConfigurable(tier);
                rebuild();
            });
        } else {
            // The row count is the body height minus 42 pixels for the paging buttons, divided by
            // 28 pixels per row, with a minimum of 1. For example, a foot-body gap of 210 gives
            // (210-42)/28 = 6 rows.
            var rows = Math.max(1, (foot() - body() - 42) / 28);
            // Keeps the last page full: with 10 players and 6 rows, offset is at most 4. The "v"
            // button can push offset past this, and the next build pulls it back.
            offset = Math.min(offset, Math.max(0, players.size() - rows));
            for (var i = offset; i < Math.min(players.size(), offset + rows); i++) {
                var player = players.get(i);
                var who = player.id().toString();
                // A checkbox toggle edits included directly without a rebuild. Players who are not
                // in the loaded list keep whatever membership they already had.
                check(player.name(), included.contains(who), body() + 10 + (i - offset) * 28, v -> {
                    if (v) {
                        included.add(who);
                    } else {
                        included.remove(who);
                    }
                });
            }
            button("^", px() + 18, foot() - 30, 30, () -> {
                offset = Math.max(0, offset - rows);
                rebuild();
            });
            button("v", px() + 52, foot() - 30, 30, () -> {
                offset += rows;
                rebuild();
            });
            // "<" and ">" fetch another server page through peoplePage, while "^" and "v" only
            // scroll within the list already loaded.
            button("<", px() + 92, foot() - 30, 30, () -> peoplePage(Math.max(0, page - 1)));
            button(">", px() + 126, foot() - 30, 30, () -> peoplePage(page + 1));
        }
        save(() -> {
            try {
                // Both costs are always sent, even when a quantity is 0. If building the plan
                // throws IllegalArgumentException, its message is shown and nothing is sent.
                var plan = new BillingModel.Plan(id, name, description, List.of(new BillingModel.Cost(first, qty1), new BillingModel.Cost(second, qty2)), messages, minutes, tier, included);
                send("SAVE_PLAN", BillingNetwork.JSON.toJsonTree(plan).getAsJsonObject());
            } catch (IllegalArgumentException e) {
                error = e.getMessage();
            }
        });
    }

    /**
     * Sets busy and rebuilds before querying, so the screen reflects the pending state. On success
     * the screen closes; otherwise the server error is shown after another rebuild.
     */
    private void send(String action, JsonObject j) {
        busy = true;
        rebuild();
        BillingClient.query(pos.asLong(), action, network, "", revision, j, r -> {
            busy = false;
            error = r.error();
            if (error.isEmpty()) {
                onClose();
            } else {
                rebuild();
            }
        });
    }

    private void peoplePage(int next) {
        var j = new JsonObject();
        j.addProperty("page", next);
        BillingClient.query(pos.asLong(), "VIEW", network, "", 0L, j, r -> {
            // A page is taken only if it has players or is page 0. So pressing ">" past the last
            // page keeps the current page, list and offset.
            if (r.error().isEmpty() && (!r.players().isEmpty() || next == 0)) {
                page = next;
                players = r.players();
                offset = 0;
                rebuild();
            } else {
                error = r.error();
            }
        });
    }

    private void delete() {
        // ConfirmScreen replaces this screen, and its callback reopens this one first, so the
        // rebuild and onClose inside send act on this screen.
        minecraft.setScreen(new ConfirmScreen(yes -> {
            minecraft.setScreen(this);
            if (yes) {
                var j = new JsonObject();
                j.addProperty("id", id);
                send("DELETE_PLAN", j);
            }
        }, Component.literal(BillingText.tr("Delete plan", "Eliminar plan")), Component.literal(name), Component.literal(BillingText.tr("Delete", "Eliminar")), Component.literal(BillingText.tr("Cancel", "Cancelar"))));
    }
}
