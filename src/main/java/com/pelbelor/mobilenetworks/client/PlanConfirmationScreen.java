/*
 * Phone screen that shows a scrollable message with Cancel and Continue buttons. Continue returns
 * to the parent and then runs accept, while Cancel only closes.
 */
package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class PlanConfirmationScreen extends PhoneAppScreen {
    private final String message;
    private final Runnable accept;
    private int scroll;
    private int maxScroll;

    PlanConfirmationScreen(Screen parent, String title, String message, Runnable accept) {
        super(title, parent);
        this.message = message;
        this.accept = accept;
    }

    @Override
    protected void initFixed() {
    }

    @Override
    void status(GuiGraphics g) {
        signal(g);
    }

    @Override
    void content(GuiGraphics g, float partial) {
        beginClip(g, sx(), top(), sx()+sw(), bottom() - 42);
        var end = paragraph(g, message, sx() + 12, top() + 12 - scroll, sw() - 24, INK);
        // maxScroll is how far the text's unscrolled bottom (end + scroll) runs past bottom()-48.
        // For example, text ending at bottom()-20 with scroll 0 gives 28.
        maxScroll = Math.max(0, end + scroll - (bottom() - 48));
        // Scroll is re-clamped every frame because maxScroll is known only after the paragraph is
        // drawn.
        scroll = Math.min(scroll, maxScroll);
        endClip(g);
        var half = (sw() - 26) / 2;
        command(g, sx() + 10, bottom() - 34, half, BillingText.tr("Cancel", "Cancelar"), this::onClose);
        command(g, sx() + 16 + half, bottom() - 34, half, BillingText.tr("Continue", "Continuar"), () -> {
            minecraft.setScreen(parent);
            accept.run();
        });
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Each wheel step of dy 1 moves 24 pixels, clamped to 0..maxScroll, and the event is
        // always consumed.
        scroll = Math.clamp(scroll - (int)(dy * 24), 0, maxScroll);
        return true;
    }
}
