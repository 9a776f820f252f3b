/*
 * Base for screens laid out in a fixed coordinate space equal to the window's pixel size divided
 * by 2, whatever GUI scale the user picked. init sets that width and height before calling
 * initFixed. render scales the pose so these units map back to GUI units, and mouse events are
 * converted the other way, so subclasses work only in fixed units and draw their widgets through
 * renderWidgets.
 */
package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

abstract class FixedScaleScreen extends NoBlurScreen {
    protected FixedScaleScreen(Component title) { super(title); }
    /**
     * Ratio from fixed units to GUI units; at GUI scale 3 it is 2/3, so a 1920-pixel window is 960
     * fixed units wide and draws as 640 GUI units.
     */
    private double factor() { return 2.0D / minecraft.getWindow().getGuiScale(); }
    @Override
    protected final void init() {
        // Adding 1 rounds odd sizes up; a window 1081 pixels high gives 541.
        width = (minecraft.getWindow().getWidth()+1)/2;
        height = (minecraft.getWindow().getHeight()+1)/2;
        initFixed();
    }
    protected abstract void initFixed();
    protected abstract void renderFixed(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
    protected final void renderWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    /**
     * Converts the fixed-unit box to GUI units, flooring the top-left and ceiling the bottom-right
     * so partial pixels stay inside. The flush makes already queued drawing render before the
     * scissor changes. Pair every call with endClip.
     */
    protected final void beginClip(GuiGraphics graphics, int left, int top, int right, int bottom) {
        double scale = factor();
        graphics.flush();
        graphics.enableScissor((int) Math.floor(left*scale), (int) Math.floor(top*scale),
                (int) Math.ceil(right*scale), (int) Math.ceil(bottom*scale));
    }
    protected final void endClip(GuiGraphics graphics) {
        graphics.flush();
        graphics.disableScissor();
    }
    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float factor = (float) factor();
        graphics.pose().pushPose();
        graphics.pose().scale(factor, factor, 1.0F);
        graphics.drawManaged(() -> renderFixed(graphics, (int) (mouseX/factor), (int) (mouseY/factor), partialTick));
        graphics.pose().popPose();
    }
    @Override
    public boolean mouseClicked(double x, double y, int button) { return super.mouseClicked(x/factor(), y/factor(), button); }
    @Override
    public boolean mouseReleased(double x, double y, int button) { return super.mouseReleased(x/factor(), y/factor(), button); }
    @Override
    public void mouseMoved(double x, double y) { super.mouseMoved(x/factor(), y/factor()); }
    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(x/factor(), y/factor(), button, dx/factor(), dy/factor());
    }
    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        return super.mouseScrolled(x/factor(), y/factor(), dx, dy);
    }
}
