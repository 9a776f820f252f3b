// Stand-in for Minecraft's Checkbox (host stub): a box and its label; a click toggles it and reports the new value.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Minecraft's checkbox is a button, so it also toggles on Enter or Space and draws sprites. This
 * stub extends the plain widget, so it toggles only on a left click and draws an outlined box that
 * is filled when selected.
 */
public class Checkbox extends AbstractWidget {
    private static final int BOX = 17;
    private final Font font;
    private final OnValueChange onValueChange;
    private boolean selected;

    private Checkbox(int x, int y, Component message, Font font, boolean selected, OnValueChange onValueChange) {
        super(x, y, BOX + 4 + font.width(message), BOX, message);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onClick(double x, double y) {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.renderOutline(getX(), getY(), BOX, BOX, 0xFFFFFFFF);
        if (selected) graphics.fill(getX() + 4, getY() + 4, getX() + BOX - 4, getY() + BOX - 4, 0xFFFFFFFF);
        graphics.drawString(font, getMessage(), getX() + BOX + 4, getY() + (BOX - 8) / 2, 0xFFE0E0E0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x, y;
        private boolean selected;
        private OnValueChange onValueChange;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, message, font, selected, onValueChange);
        }
    }
}
