/*
 * Edits one roaming tariff on a player's line across three tabs: coverage, message pricing and
 * call pricing. The form is seeded from the line's roaming map and held in the screen's own
 * fields. Each edit records a key in `changed`. Tab switches and cycling buttons call rebuild so
 * labels show the new state. Save builds a Tariff, serializes it to JSON and sends it as a
 * "TARIFF" query with the line's revision; when no network is named, the list of changed keys goes
 * with it. An empty error in the reply closes the screen; any other reply rebuilds it to show the
 * error.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

final class RoamingAdminScreen extends AdminPanelScreen {
    private final BlockPos pos;
    private final String player;
    private final String network;
    /**
     * Revision of the line as it was read when the screen opened; it is sent unchanged with the
     * save query.
     */
    private final long revision;
    private SignalTier tier;
    private int freeMessages;
    private int freeMinutes;
    private int messageBatch;
    private int minuteBatch;
    private int messageQuantity;
    private int minuteQuantity;
    private int tab;
    private BillingModel.Mineral messageMaterial;
    private BillingModel.Mineral minuteMaterial;
    /**
     * Keys of the tariff fields edited on this screen. They reach the server only when network is
     * empty, as the "fields" array on the JSON.
     */
    private final Set<String> changed = new HashSet<>();

    RoamingAdminScreen(BlockPos pos, String player, String network, String title, BillingModel.Line line, Screen parent) {
        super(title, parent);
        this.pos = pos;
        this.player = player;
        this.network = network;
        this.revision = line.revision;
        // With no network named, the first roaming entry in the map's iteration order seeds the
        // form, or defaults if the map is empty; with a network named, that network's entry is
        // used, or defaults.
        BillingModel.Tariff source = network.isEmpty()
                ? line.roaming.values().stream().findFirst().orElse(BillingModel.Tariff.defaults())
                : line.roaming.getOrDefault(network, BillingModel.Tariff.defaults());
        this.tier = source.tier();
        this.freeMessages = source.freeMessages();
        this.freeMinutes = source.freeMinutes();
        this.messageBatch = source.messageBatch();
        this.minuteBatch = source.minuteBatch();
        // Only the first Cost of each price list is edited. An empty list shows as IRON with
        // quantity 0, and save always sends a one-element list.
        this.messageMaterial = source.messagePrice().isEmpty() ? BillingModel.Mineral.IRON : source.messagePrice().getFirst().material();
        this.messageQuantity = source.messagePrice().isEmpty() ? 0 : source.messagePrice().getFirst().quantity();
        this.minuteMaterial = source.minutePrice().isEmpty() ? BillingModel.Mineral.IRON : source.minutePrice().getFirst().material();
        this.minuteQuantity = source.minutePrice().isEmpty() ? 0 : source.minutePrice().getFirst().quantity();
    }

    @Override protected void build() {
        tabs(new String[] {BillingText.tr("Coverage", "Cobertura"), BillingText.tr("Messages", "Mensajes"), BillingText.tr("Calls", "Llamadas")}, tab, v -> {
            tab = v;
            rebuild();
        });
        int y = body() + 24;
        if (tab == 0) {
            button(BillingText.tr("Maximum signal: ", "Senal maxima: ") + tier.label(), px() + 18, y, pw() - 36, () -> {
                tier = SignalTier.nextConfigurable(tier);
                changed.add("tier");
                rebuild();
            });
            number(BillingText.tr("Free messages per cycle", "Mensajes gratis por ciclo"), freeMessages, y + 48, v -> {
                freeMessages = v;
                changed.add("freeMessages");
            });
            number(BillingText.tr("Free minutes per cycle", "Minutos gratis por ciclo"), freeMinutes, y + 91, v -> {
                freeMinutes = v;
                changed.add("freeMinutes");
            });
        } else {
            boolean messages = tab == 1;
            // The material is captured when the widgets are built, so the click handler reads this
            // snapshot. The rebuild after each click is what lets the next click advance again
            // instead of computing the same value.
            BillingModel.Mineral material = messages ? messageMaterial : minuteMaterial;
            button(BillingText.mineral(material), px() + 18, y, pw() - 36, () -> {
                // Ordinal plus one, modulo the number of minerals, wraps the last mineral back to
                // the first.
                BillingModel.Mineral next = BillingModel.Mineral.values()[(material.ordinal() + 1) % BillingModel.Mineral.values().length];
                if (messages) messageMaterial = next; else minuteMaterial = next;
                // Material and quantity both belong to one price list, so either edit marks the
                // whole "messagePrice" or "minutePrice" key.
                changed.add(messages ? "messagePrice" : "minutePrice");
                rebuild();
            });
            number(BillingText.tr("Mineral quantity (0 = free)", "Cantidad de mineral (0 = gratis)"), messages ? messageQuantity : minuteQuantity, y + 48, v -> {
                if (messages) messageQuantity = v; else minuteQuantity = v;
                changed.add(messages ? "messagePrice" : "minutePrice");
            });
            number(messages ? BillingText.tr("Charge every X messages", "Cobrar cada X mensajes") : BillingText.tr("Charge every X minutes", "Cobrar cada X minutos"), messages ? messageBatch : minuteBatch, y + 91, v -> {
                if (messages) messageBatch = v; else minuteBatch = v;
                changed.add(messages ? "messageBatch" : "minuteBatch");
            });
        }
        save(() -> {
            try {
                // If building or serializing the tariff throws IllegalArgumentException, its
                // message becomes the error and no query is sent.
                BillingModel.Tariff tariff = new BillingModel.Tariff(tier, freeMessages, freeMinutes, messageBatch, minuteBatch,
                        List.of(new BillingModel.Cost(messageMaterial, messageQuantity)), List.of(new BillingModel.Cost(minuteMaterial, minuteQuantity)));
                JsonObject j = BillingNetwork.JSON.toJsonTree(tariff).getAsJsonObject();
                if (network.isEmpty()) j.add("fields", BillingNetwork.JSON.toJsonTree(changed));
                // busy is raised and the panel rebuilt before the query goes out; the reply
                // callback clears it again.
                busy = true;
                rebuild();
                BillingClient.query(pos.asLong(), "TARIFF", network, player, revision, j, r -> {
                    busy = false;
                    error = r.error();
                    if (error.isEmpty()) onClose(); else rebuild();
                });
            } catch (IllegalArgumentException ex) {
                error = ex.getMessage();
            }
        });
    }
}
