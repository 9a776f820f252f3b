// Stand-in for Minecraft's EditBox (host stub): one line of text with a cursor; the focused box takes typed characters and editing keys.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft's edit box, this stub has no text selection, no clipboard or Ctrl shortcuts and
 * no editable flag, and it draws no cursor. It keeps only the value, the cursor position and the
 * scroll worked out from the cursor.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = value -> true;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Ignored when the filter rejects it; otherwise cut to the maximum length, with the cursor at the end. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    /** Inserts at the cursor; text past the maximum length is dropped, and the filter may refuse the result. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        text.chars().filter(c -> StringUtil.isAllowedChatCharacter((char) c)).forEach(c -> allowed.append((char) c));
        String inserted = allowed.toString();
        inserted = inserted.substring(0, Math.min(inserted.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursor) + inserted + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += inserted.length();
        changed();
    }

    private void delete(int from, int to) {
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /**
     * Minecraft also requires the box to be editable before it takes input, but this stub checks
     * only that it is visible and focused.
     */
    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!canConsumeInput() || !StringUtil.isAllowedChatCharacter(character)) return false;
        insertText(Character.toString(character));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            // With Ctrl held, Minecraft deletes whole words. Here the modifiers are ignored, so
            // Backspace and Delete always remove one character.
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) delete(cursor - 1, cursor); }
            case GLFW.GLFW_KEY_DELETE -> { if (cursor < value.length()) delete(cursor, cursor + 1); }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click inside puts the cursor at the clicked character. */
    @Override
    public void onClick(double x, double y) {
        int left = getX() + (bordered ? 4 : 0);
        cursor = Math.clamp(Math.round((x - left) / Font.ADVANCE) + firstVisible(), 0, value.length());
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    /** The first character shown: the text scrolls left as far as needed to keep the cursor in view. */
    private int firstVisible() {
        int start = 0;
        while (start < cursor && font.width(value.substring(start, cursor)) > innerWidth()) start++;
        return start;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX() + (bordered ? 4 : 0), y = bordered ? getY() + (height - 8) / 2 : getY();
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, x, y, 0xFF707070, textShadow);
            return;
        }
        int start = firstVisible();
        String shown = font.plainSubstrByWidth(value.substring(start), innerWidth());
        // Minecraft also draws the blinking cursor and any selection highlight, but this stub
        // draws only the visible text through the formatter.
        graphics.drawString(font, formatter.apply(shown, start), x, y, textColor, textShadow);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
