/*
 * Base for phone-styled app screens, drawn as a centred 2:3 frame with a header, a white body and
 * an optional error banner. renderFixed() redraws it all each frame in a fixed order: header with
 * back icon, title and status(), then the subclass's content() and the widgets, each clipped to
 * the body, then the error banner and tooltip. Click targets live only for one frame:
 * renderFixed() clears them, and tap(), icon() and command() register them while drawing.
 * mouseClicked() tests them against the mouse converted by fixed(). While busy, no targets are
 * registered and other clicks are swallowed.
 */
package com.pelbelor.mobilenetworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

abstract class PhoneAppScreen extends FixedScaleScreen {
    static final int INK = 0xFF20252C, MUTED = 0xFF717984;
    static final int LINE = 0xFFE2E5EA, BLUE = 0xFF197BC3;
    final Screen parent;
    /**
     * Shown as a wrapped banner at the bottom of the body whenever non-empty.
     */
    String error = "";
    boolean busy;
    /**
     * Refilled during every renderFixed(), so a target exists only if the last frame drew it.
     */
    private final List<Tap> taps = new ArrayList<>();
    private String tooltip = "";
    /**
     * Mouse position as passed to renderFixed(); tap() tests it to choose the tooltip.
     */
    int mx;
    int my;

    PhoneAppScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    int pw() {
        // Width is the smallest of 292, width - 12 and two thirds of height - 12. For a 480 x 270
        // screen that is 172 wide, and ph() gives 258 tall, exactly height - 12.
        return Math.min(292, Math.min(width - 12, (height - 12) * 2 / 3));
    }

    int ph() {
        return pw() * 3 / 2;
    }

    int px() {
        return (width - pw()) / 2;
    }

    int py() {
        return (height - ph()) / 2;
    }

    int sx() {
        return px() + 10;
    }

    int sy() {
        return py() + 10;
    }

    int sw() {
        return pw() - 20;
    }

    int top() {
        return sy() + 30;
    }

    int bottom() {
        return py() + ph() - 14;
    }

    /**
     * Maps a raw mouse coordinate into the space the taps use by multiplying by GUI scale / 2; at
     * scale 4 a value of 100 becomes 200.
     */
    double fixed(double v) {
        return v * minecraft.getWindow().getGuiScale() / 2.0;
    }

    @Override
    protected void renderFixed(GuiGraphics g, int x, int y, float partial) {
        // The mouse, targets and tooltip are reset first, so nothing from the previous frame can
        // be clicked or shown.
        mx = x;
        my = y;
        taps.clear();
        tooltip = "";
        g.fill(0, 0, width, height, 0x77000000);
        g.fill(px(), py(), px() + pw(), py() + ph(), 0xFF101217);
        g.fill(px() + 4, py() + 4, px() + pw() - 4, py() + ph() - 4, 0xFF34373D);
        g.fill(sx(), sy(), sx() + sw(), bottom(), 0xFFFFFFFF);
        g.flush();
        icon(g, GramIcons.Icon.BACK, sx() + 2, sy(), 24, 24, UiText.tr("Volver"), this::onClose);
        text(g, title.getString(), sx() + 30, sy() + 8, sw() - 112, INK);
        status(g);
        g.fill(sx(), top() - 1, sx() + sw(), top(), LINE);
        beginClip(g, sx(), top(), sx() + sw(), bottom());
        content(g, partial);
        endClip(g);
        // Widgets are clipped to widgetBottom() rather than bottom(), so a subclass can override
        // it to keep widgets out of a strip at the foot of the body.
        beginClip(g, sx(), top(), sx() + sw(), widgetBottom());
        renderWidgets(g, mx, my, partial);
        endClip(g);
        if (!error.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(Component.literal(UiText.system(error)), sw() - 16);
            // The banner grows upward from the body's bottom edge by the number of wrapped lines.
            int yy = bottom() - lines.size() * 10 - 8;
            g.fill(sx(), yy - 4, sx() + sw(), bottom(), 0xFFFFEDEE);
            paragraph(g, UiText.system(error), sx() + 8, yy, sw() - 16, 0xFFA33242);
        }
        g.fill(px() + pw() / 2 - 20, py() + ph() - 7, px() + pw() / 2 + 20, py() + ph() - 5, 0xFFA0A4AE);
        if (!tooltip.isEmpty()) {
            g.renderTooltip(font, Component.literal(tooltip), mx, my);
        }
    }

    abstract void content(GuiGraphics g, float partial);

    int widgetBottom() {
        return bottom();
    }

    void status(GuiGraphics g) {}

    void signal(GuiGraphics g) {
        // Without a link, the label reads as no network and all four bars are empty; bar i is 3 +
        // 3 i px tall and is filled when i is below the tier's bar count.
        String label = GramClient.online() ? GramClient.link.tier().label() : UiText.tr("Sin red");
        text(g, label, sx() + sw() - 82, sy() + 8, 54, INK);
        int bars = GramClient.online() ? GramClient.link.tier().phoneBarCount() : 0;
        for (int i = 0; i < 4; i++) {
            g.fill(sx() + sw() - 25 + i * 5, sy() + 19 - 3 - i * 3, sx() + sw() - 22 + i * 5, sy() + 19,
                    i < bars ? INK : LINE);
        }
        // The "R" mark needs both the roaming flag and at least one bar.
        if (BillingClient.roaming && bars > 0) {
            g.drawString(font, "R", sx() + sw() - 33, sy() + 2, INK, false);
        }
    }

    void text(GuiGraphics g, String text, int x, int y, int w, int color) {
        // Text only ever shrinks to fit w and never grows; Math.max(1, ...) keeps empty text from
        // dividing by zero.
        float scale = Math.min(1.0f, (float) w / Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(x, y, 0.0f);
        g.pose().scale(scale, scale, 1.0f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    int paragraph(GuiGraphics g, String text, int x, int y, int w, int color) {
        // Lines are 11 px apart, w has a floor of 16, and the return value is the y below the last
        // line so callers can stack paragraphs.
        for (var line : font.split(Component.literal(text), Math.max(16, w))) {
            g.drawString(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    void tap(int x, int y, int w, int h, String label, Runnable action) {
        if (busy) {
            return;
        }
        // Targets in the header row (y == sy()) are left whole; any other target is trimmed to the
        // body. A target 10 px above top() with h = 26 becomes one at top() with h = 16, and one
        // wholly outside is dropped.
        if (y != sy()) {
            int end = Math.min(y + h, bottom());
            y = Math.max(y, top());
            h = end - y;
            if (h <= 0) {
                return;
            }
        }
        taps.add(new Tap(x, y, w, h, action));
        if (inside(mx, my, x, y, w, h)) {
            tooltip = label;
        }
    }

    void icon(GuiGraphics g, GramIcons.Icon icon, int x, int y, int w, int h, String label, Runnable action) {
        // Drawn and clickable when above the body top or when its bottom edge is within bottom().
        if (y < top() || y + h <= bottom()) {
            GramIcons.draw(g, icon, x + w / 2, y + h / 2, busy ? MUTED : INK, false);
            tap(x, y, w, h, label, action);
        }
    }

    void command(GuiGraphics g, int x, int y, int w, String label, Runnable action) {
        g.fill(x, y, x + w, y + 26, 0xFFF0F3F7);
        text(g, label, x + 8, y + 9, w - 16, busy ? MUTED : INK);
        tap(x, y, w, 26, label, action);
    }

    /**
     * Each edit is pushed straight to update through the responder; the box is added as a widget,
     * so it is drawn by renderWidgets under the widget clip.
     */
    EditBox field(String label, String value, int y, int max, Consumer<String> update) {
        var box = new EditBox(font, sx() + 12, y, sw() - 24, 20, Component.literal(label));
        box.setBordered(false);
        box.setTextShadow(false);
        box.setTextColor(INK);
        box.setMaxLength(max);
        box.setValue(value);
        box.setResponder(update);
        addRenderableWidget(box);
        return box;
    }

    void fieldBackground(GuiGraphics g, String label, int y) {
        g.drawString(font, label, sx() + 12, y - 14, MUTED, false);
        g.fill(sx() + 8, y - 4, sx() + sw() - 8, y + 22, 0xFFF1F3F7);
    }

    void clearBodyTaps() {
        // Keeps header targets, which lie above top(), and drops those in the body.
        taps.removeIf(t -> t.y >= top());
    }

    static boolean inside(double x, double y, int l, int t, int w, int h) {
        return x >= l && x < l + w && y >= t && y < t + h;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (button == 0) {
            // Walks a copy so an action may change taps, in reverse so the target registered last,
            // which was drawn on top, wins.
            for (var tap : List.copyOf(taps).reversed()) {
                if (inside(fixed(x), fixed(y), tap.x, tap.y, tap.w, tap.h)) {
                    tap.action.run();
                    return true;
                }
            }
        }
        // While busy, clicks that hit no target reach no widget and return false.
        return !busy && super.mouseClicked(x, y, button);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * One clickable rectangle in the same coordinates as the mouse values after fixed().
     */
    private record Tap(int x, int y, int w, int h, Runnable action) {
    }
}
