// Stand-in for Minecraft's AbstractSliderButton (host stub): value 0..1 set by clicking or dragging along the slider.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Minecraft's slider also draws its track and a movable handle, but this stub's renderWidget draws
 * only the centred message text.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double x, double y) {
        setValueFromMouse(x);
    }

    @Override
    protected void onDrag(double x, double y, double dx, double dy) {
        setValueFromMouse(x);
    }

    /** The 8-pixel handle travels over width - 8, so its centre sits at x + 4 for 0. */
    private void setValueFromMouse(double x) {
        double next = Math.clamp((x - (getX() + 4)) / (width - 8), 0.0, 1.0);
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                getY() + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
