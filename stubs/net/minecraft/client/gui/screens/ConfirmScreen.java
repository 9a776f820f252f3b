// Stand-in for Minecraft's ConfirmScreen (host stub): a title, a wrapped message and yes/no buttons that answer the callback.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        // The buttons always start at height / 6 + 96. Minecraft uses that only as the highest
        // start and moves them below the wrapped message when the message runs longer.
        int y = height / 6 + 96;
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : font.split(message, width - 50)) {
            graphics.drawCenteredString(font, line.text(), width / 2, y, 0xFFFFFFFF);
            y += font.lineHeight;
        }
    }

    /** Escape answers no. */
    @Override
    public void onClose() {
        callback.accept(false);
    }
}
