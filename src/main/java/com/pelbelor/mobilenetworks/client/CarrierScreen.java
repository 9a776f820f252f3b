/*
 * Shows one phone line's carrier account, either as mineral income with a withdraw action or, when
 * income is false, as the line's plan usage with a browsable plan list. Data comes from
 * BillingClient as a BillingNetwork.View; reload requests it on init and then every five seconds
 * from tick. Each reply or action response replaces view only when it carries no error, so the
 * last good data stays on screen. In the line view, showingPlans switches between the account
 * summary and the plan list, and subscribing passes through PlanConfirmationScreen before a
 * SUBSCRIBE query is sent.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class CarrierScreen extends PhoneAppScreen {
    private final boolean income;
    private BillingNetwork.View view;
    private boolean showingPlans;
    private int offset;
    private long nextRefresh;

    CarrierScreen(Screen parent, boolean income) {
        // With income false the title is read from ClientNetworkHandlers.selectedAppName at
        // construction time.
        super(income ? BillingText.tr("Income", "Ingresos") : ClientNetworkHandlers.selectedAppName, parent);
        this.income = income;
    }

    @Override protected void initFixed() {
        reload();
    }

    private void reload() {
        // The response always clears busy, and nextRefresh counts from when the request goes out,
        // not from when it answers.
        BillingClient.view(Long.MIN_VALUE, "", "", r -> {
            busy = false;
            error = BillingText.error(r.error());
            if (error.isEmpty()) view = r;
        });
        nextRefresh = System.currentTimeMillis() + 5000;
    }

    @Override void status(GuiGraphics g) { signal(g); }

    @Override public void tick() {
        // Auto refresh is held off while busy is set, as it is during a withdraw or subscribe
        // request.
        if (!busy && System.currentTimeMillis() >= nextRefresh) reload();
    }

    @Override void content(GuiGraphics g, float partial) {
        // Only a loading line is shown until the first error-free view arrives.
        if (view == null) {
            paragraph(g, BillingText.tr("Loading...", "Cargando..."), sx() + 12, top() + 20, sw() - 24, MUTED);
            return;
        }
        int y = top() + 14;
        if (income) {
            // One 30-unit row per mineral; a mineral missing from the balance map shows as 0.
            for (BillingModel.Mineral m : BillingModel.Mineral.values()) {
                text(g, BillingText.mineral(m), sx() + 12, y, sw() - 100, INK);
                text(g, Long.toString(view.balance().getOrDefault(m, 0L)), sx() + sw() - 82, y, 70, BLUE);
                y += 30;
            }
            command(g, sx() + 10, bottom() - 34, sw() - 20, BillingText.tr("Withdraw materials", "Retirar materiales"), () -> {
                busy = true;
                BillingClient.query(Long.MIN_VALUE, "WITHDRAW", "", "", 0, new JsonObject(), r -> {
                    busy = false;
                    error = BillingText.error(r.error());
                    if (error.isEmpty()) view = r;
                });
            });
            return;
        }
        BillingModel.Subscription sub = view.line().subscription;
        BillingModel.Operator op = view.operator();
        // current stays null when there is no operator, no subscription, or the subscribed id is
        // not among the operator's plans.
        BillingModel.Plan current = op == null || sub == null ? null : op.plans.get(sub.plan);
        if (!showingPlans) {
            text(g, view.number(), sx() + 12, y, sw() - 24, INK);
            y += 22;
            text(g, current == null ? BillingText.tr("No contracted plan", "Sin plan contratado") : current.title(), sx() + 12, y, sw() - 24, INK);
            y += 22;
            if (sub != null && sub.suspended) {
                text(g, BillingText.tr("Line suspended", "Linea suspendida"), sx() + 12, y, sw() - 24, 0xFFA33242);
                y += 20;
            }
            if (current != null) {
                // A negative plan limit means unlimited and is passed on as -1; otherwise usage is
                // subtracted and floored at 0, e.g. 100 messages with 30 used leaves 70. Minutes
                // are compared in milliseconds, so a 10-minute plan with 150000 ms used leaves
                // 450000 ms, shown as 7 whole minutes.
                int messages = current.messages() < 0 ? -1 : Math.max(0, current.messages() - sub.messages);
                long remaining = current.minutes() < 0 ? -1 : Math.max(0, current.minutes() * 60000L - sub.callMillis);
                bar(g, BillingText.tr("Messages remaining", "Mensajes restantes"), messages, current.messages(), y);
                y += 39;
                bar(g, BillingText.tr("Minutes remaining", "Minutos restantes"), remaining < 0 ? -1 : (int) (remaining / 60000), current.minutes(), y);
                y += 39;
                if (sub.complimentary) {
                    text(g, BillingText.tr("Complimentary plan", "Plan incluido gratis"), sx() + 12, y, sw() - 24, BLUE);
                    y += 20;
                }
                // An empty pending id means no plan change is queued; an id the operator no longer
                // lists shows as -.
                if (!sub.pending.isEmpty()) {
                    BillingModel.Plan next = op.plans.get(sub.pending);
                    y = paragraph(g, BillingText.tr("Next plan: ", "Proximo plan: ") + (next == null ? "-" : next.title()), sx() + 12, y, sw() - 24, MUTED) + 8;
                }
                renewal(g, sub, y);
            }
            command(g, sx() + 10, bottom() - 34, sw() - 20, BillingText.tr("View plans", "Consultar planes"), () -> {
                // Opening the plan list always starts at the first card.
                showingPlans = true;
                offset = 0;
            });
            return;
        }
        if (sub != null) {
            renewal(g, sub, y);
            y += 27;
        }
        // Plans are listed in the iteration order of the operator's plan map.
        List<BillingModel.Plan> choices = op == null ? List.of() : new ArrayList<>(op.plans.values());
        if (choices.isEmpty()) paragraph(g, BillingText.tr("No plans available", "No hay planes disponibles"), sx() + 12, y, sw() - 24, MUTED);
        int available = bottom() - y - 34;
        // Each plan card is 112 units tall and at least one is shown. The offset is clamped every
        // frame, e.g. 5 plans with 2 rows allow offsets 0 to 3, and this is what bounds the down
        // button below.
        int rows = Math.max(1, available / 112);
        offset = Math.max(0, Math.min(offset, Math.max(0, choices.size() - rows)));
        for (int i = offset; i < Math.min(choices.size(), offset + rows); i++) {
            BillingModel.Plan plan = choices.get(i);
            int yy = y + (i - offset) * 112;
            text(g, plan.title(), sx() + 12, yy, sw() - 24, INK);
            text(g, plan.tier().label() + " | " + price(plan), sx() + 12, yy + 15, sw() - 24, BLUE);
            String limits = (plan.messages() < 0 ? BillingText.tr("Unlimited messages", "Mensajes ilimitados") : plan.messages() + BillingText.tr(" messages", " mensajes")) + " | " + (plan.minutes() < 0 ? BillingText.tr("Unlimited minutes", "Minutos ilimitados") : plan.minutes() + BillingText.tr(" minutes", " minutos"));
            text(g, limits, sx() + 12, yy + 30, sw() - 24, MUTED);
            // The description is clipped to a 24-unit band so long text cannot run into the
            // button.
            beginClip(g, sx(), yy + 42, sx() + sw(), yy + 66);
            paragraph(g, plan.description(), sx() + 12, yy + 43, sw() - 24, MUTED);
            endClip(g);
            // The contracted, unsuspended plan gets a greyed label instead of a button; a
            // suspended current plan offers Reactivate, and a queued plan still opens the
            // confirmation.
            boolean active = sub != null && !sub.suspended && sub.plan.equals(plan.id());
            boolean pending = sub != null && sub.pending.equals(plan.id());
            if (active) {
                g.fill(sx() + 10, yy + 73, sx() + sw() - 10, yy + 99, 0xFFCED3D9);
                text(g, BillingText.tr("Contracted", "Contratado"), sx() + 18, yy + 82, sw() - 36, MUTED);
            } else command(g, sx() + 10, yy + 73, sw() - 20, pending ? BillingText.tr("Pending renewal", "Pendiente de renovacion") : sub != null && sub.suspended && sub.plan.equals(plan.id()) ? BillingText.tr("Reactivate", "Reactivar") : BillingText.tr("Subscribe", "Contratar"), () -> confirm(plan));
        }
        icon(g, GramIcons.Icon.BACK, sx() + 8, bottom() - 29, 26, 24, BillingText.tr("Account", "Cuenta"), () -> showingPlans = false);
        command(g, sx() + 42, bottom() - 29, 50, "^", () -> offset = Math.max(0, offset - rows));
        // This increments without an upper bound; the clamp above pulls it back on the next frame.
        command(g, sx() + 98, bottom() - 29, 50, "v", () -> offset += rows);
    }

    private String price(BillingModel.Plan plan) {
        // Free when the player's UUID is in the plan's included list or the plan has no price
        // items; otherwise the items are joined with " + " as quantity and mineral name.
        boolean free = plan.included().contains(minecraft.player.getUUID().toString()) || plan.price().isEmpty();
        if (free) return BillingText.tr("Free", "Gratis");
        return String.join(" + ", plan.price().stream().map(c -> c.quantity() + " " + BillingText.mineral(c.material())).toList());
    }

    private void renewal(GuiGraphics g, BillingModel.Subscription sub, int y) {
        // Time to renewal in game ticks, floored at 0, is split at 24000 ticks per day and 1000
        // per hour; e.g. 30000 ticks reads 1d 6h.
        long ticks = Math.max(0, sub.renewal - view.time());
        text(g, BillingText.tr("Next cycle: ", "Proximo ciclo: ") + ticks / 24000 + "d " + (ticks % 24000 / 1000) + "h", sx() + 12, y, sw() - 24, MUTED);
    }

    private void bar(GuiGraphics g, String label, int remaining, int total, int y) {
        String value = remaining < 0 ? BillingText.tr("Unlimited", "Ilimitado") : Integer.toString(remaining);
        int vw = Math.min(sw() / 3, font.width(value));
        text(g, label, sx() + 12, y, sw() - 34 - vw, INK);
        text(g, value, sx() + sw() - 12 - vw, y, vw, BLUE);
        int w = sw() - 24;
        g.fill(sx() + 12, y + 17, sx() + 12 + w, y + 21, LINE);
        // A total below 0 means unlimited and fills the whole bar, and a total of 0 draws none.
        // The long cast keeps w*remaining from overflowing; e.g. w 200 with 70 of 100 remaining
        // fills 140.
        int fill = total < 0 ? w : total == 0 ? 0 : (int) ((long) w * remaining / total);
        g.fill(sx() + 12, y + 17, sx() + 12 + Math.min(w, fill), y + 21, BLUE);
    }

    private void confirm(BillingModel.Plan plan) {
        BillingModel.Subscription sub = view.line().subscription;
        BillingModel.Plan current = sub == null ? null : view.operator().plans.get(sub.plan);
        // Only an active, unsuspended subscription counts as a replacement, which adds the
        // next-renewal note and, when leaving a free plan for a paid one, a cost warning.
        boolean replacing = sub != null && !sub.suspended;
        String message = plan.title() + "\n" + price(plan) + "\n" + plan.description();
        message += "\n\n" + BillingText.tr("Maximum signal: ", "Senal maxima: ") + plan.tier().label()
                + "\n" + BillingText.tr("Messages: ", "Mensajes: ") + (plan.messages() < 0 ? BillingText.tr("Unlimited", "Ilimitados") : plan.messages())
                + "\n" + BillingText.tr("Minutes: ", "Minutos: ") + (plan.minutes() < 0 ? BillingText.tr("Unlimited", "Ilimitados") : plan.minutes())
                + "\n" + BillingText.tr("Billing period: ", "Periodo de facturacion: ") + view.cycleDays() + BillingText.tr(" Minecraft days", " dias de Minecraft");
        if (replacing && current != null && current.free(minecraft.player.getUUID().toString()) && !plan.free(minecraft.player.getUUID().toString())) {
            message += "\n" + BillingText.tr("Your current plan ", "Tu plan actual ") + current.title() + BillingText.tr(" is complimentary. Switching to ", " es gratuito. Al cambiar a ") + plan.title() + BillingText.tr(" costs ", " pagaras ") + price(plan) + ".";
        }
        if (replacing) message += "\n" + BillingText.tr("The change takes effect at the next renewal.", "El cambio se aplicara en la proxima renovacion.");
        minecraft.setScreen(new PlanConfirmationScreen(this, plan.title(), message, () -> {
            JsonObject j = new JsonObject();
            j.addProperty("id", plan.id());
            j.addProperty("confirm", true);
            busy = true;
            // The operator's revision is sent along with the plan id and confirm flag; a
            // successful reply replaces view.
            BillingClient.query(Long.MIN_VALUE, "SUBSCRIBE", "", "", view.operator().revision, j, r -> {
                busy = false;
                error = BillingText.error(r.error());
                if (error.isEmpty()) view = r;
            });
        }));
    }
}
