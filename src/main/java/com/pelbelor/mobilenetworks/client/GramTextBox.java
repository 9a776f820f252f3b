package com.pelbelor.mobilenetworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

final class GramTextBox extends AbstractWidget {
    private final Font font;
    private final TextField field;
    /**
     * Pixel offset of the first visible text row; each wrapped line takes 10 pixels.
     */
    private int scroll;

    GramTextBox(Font font, int x, int y, int w, int h, int limit, String value, Consumer<String> changed) {
        super(x, y, w, h, Component.literal(UiText.tr("Texto")));
        this.font = font;
        // The wrap width leaves 5 pixels of padding on each side, matching the x offset used when
        // drawing and hit-testing.
        this.field = new TextField(font, w - 10);
        this.field.setCharacterLimit(limit);
        this.field.setCursorListener(() -> {
            int lineTop = this.field.getLineAtCursor() * 10;
            if (lineTop < this.scroll) this.scroll = lineTop;
            if (lineTop > this.scroll + this.height - 18) this.scroll = Math.max(0, lineTop - this.height + 18);
        });
        this.field.setValue(value);
        // Registered after setValue, so the initial text is not reported to changed.
        this.field.setValueListener(changed);
    }

    String value() {
        return field.value();
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (!isMouseOver(x, y) || button != 0) return false;
        // With Shift held, the click extends the selection instead of only moving the cursor.
        field.setSelecting(Screen.hasShiftDown());
        field.seekCursorToPoint(x - getX() - 5.0, (y - getY() - 5.0 + scroll) * 0.9);
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (!isFocused() || button != 0) return false;
        field.setSelecting(true);
        field.seekCursorToPoint(x - getX() - 5.0, (y - getY() - 5.0 + scroll) * 0.9);
        return true;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (!isMouseOver(x, y)) return false;
        // Each wheel step moves 20 pixels, clamped at max(0, lines*10 - height + 10); with 10
        // lines and height 60 the limit is 50.
        scroll = Math.clamp(scroll - (int) (dy * 20), 0, Math.max(0, field.getLineCount() * 10 - height + 10));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        return isFocused() && field.keyPressed(key);
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        if (isFocused() && StringUtil.isAllowedChatCharacter(ch)) {
            field.insertText(Character.toString(ch));
            return true;
        }
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFFF6F7F9);
        g.renderOutline(getX(), getY(), width, height, isFocused() ? 0xFF267DC1 : 0xFFD9DCE2);
        double scale = 2.0 / Minecraft.getInstance().getWindow().getGuiScale();
        // Buffered drawing is flushed before the scissor starts and again before it ends, so the
        // background and outline fall outside the clip and the text inside it.
        g.flush();
        g.enableScissor(
                (int) ((getX() + 2) * scale),
                (int) ((getY() + 2) * scale),
                (int) ((getX() + width - 2) * scale), (int) ((getY() + height - 2) * scale));
        int y = getY() + 5 - scroll;
        Range selection = field.selection();
        for (Range line : field.lines()) {
            if (y + 10 > getY() && y < getY() + height) {
                // Highlights only the part of the selection that overlaps this line. For a line
                // covering characters 10 to 30 and a selection from 15 to 40, the band runs from
                // the width of characters 10-15 to the width of characters 10-30.
                if (field.hasSelection() && selection.beginIndex() < line.endIndex() && selection.endIndex() > line.beginIndex()) {
                    int from = font.width(field.value().substring(line.beginIndex(), Math.max(line.beginIndex(), selection.beginIndex())));
                    int to = font.width(field.value().substring(line.beginIndex(), Math.min(line.endIndex(), selection.endIndex())));
                    g.fill(getX() + 5 + from, y, getX() + 5 + to, y + 10, 0xFFB8DDF8);
                }
                g.drawString(font, field.value().substring(line.beginIndex(), line.endIndex()), getX() + 5, y, 0xFF181B22, false);
                // The cursor blinks, shown for 500 ms and hidden for the next 500 ms.
                if (isFocused() && System.currentTimeMillis() / 500 % 2 == 0
                        && field.cursor() >= line.beginIndex() && field.cursor() <= line.endIndex()) {
                    int cx = getX() + 5 + font.width(field.value().substring(line.beginIndex(), field.cursor()));
                    g.fill(cx, y - 1, cx + 1, y + 9, 0xFF267DC1);
                }
            }
            y += 10;
        }
        g.flush();
        g.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(field.value()));
    }

    /**
     * Exposes the field's protected selection and line views as plain Range values the widget can
     * read.
     */
    private static final class TextField extends MultilineTextField {
        TextField(Font font, int width) {
            super(font, width);
        }

        Range selection() {
            StringView range = getSelected();
            return new Range(range.beginIndex(), range.endIndex());
        }

        List<Range> lines() {
            List<Range> result = new ArrayList<>();
            for (StringView line : iterateLines()) {
                result.add(new Range(line.beginIndex(), line.endIndex()));
            }
            return result;
        }
    }

    private record Range(int beginIndex, int endIndex) {}
}
