// Stand-in for Minecraft's MultilineTextField (host stub): text wrapped to a width, with a cursor, a selection and editing keys.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;

import org.lwjgl.glfw.GLFW;

public class MultilineTextField {
    private final Font font;
    private final int width;
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private List<StringView> lines = List.of(new StringView(0, 0));
    private Runnable cursorListener = () -> { };
    private Consumer<String> valueListener = value -> { };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
    }

    public void setCharacterLimit(int limit) {
        characterLimit = limit;
    }

    public void setCursorListener(Runnable listener) {
        cursorListener = listener;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = selectCursor = value.length();
        changed();
    }

    public String value() {
        return value;
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public boolean hasSelection() {
        return cursor != selectCursor;
    }

    protected StringView getSelected() {
        return new StringView(Math.min(cursor, selectCursor), Math.max(cursor, selectCursor));
    }

    protected Iterable<StringView> iterateLines() {
        return lines;
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineAtCursor() {
        for (int i = lines.size() - 1; i > 0; i--) if (lines.get(i).beginIndex() <= cursor) return i;
        return 0;
    }

    /** Replaces the selection with text, dropping what would pass the character limit. */
    public void insertText(String text) {
        StringView selected = getSelected();
        int room = characterLimit - (value.length() - (selected.endIndex() - selected.beginIndex()));
        String inserted = text.substring(0, Math.clamp(room, 0, text.length()));
        value = value.substring(0, selected.beginIndex()) + inserted + value.substring(selected.endIndex());
        cursor = selectCursor = selected.beginIndex() + inserted.length();
        changed();
    }

    /** Moves the cursor to the character nearest to (x, y), y in lines of font.lineHeight pixels. */
    public void seekCursorToPoint(double x, double y) {
        StringView line = lines.get(Math.clamp((int) (y / font.lineHeight), 0, lines.size() - 1));
        // Assumes every character is Font.ADVANCE pixels wide, where Minecraft measures the line's
        // actual text width with the font.
        moveCursor(Math.clamp(line.beginIndex() + Math.round(x / Font.ADVANCE), line.beginIndex(), line.endIndex()));
    }

    /**
     * Handles only these keys. Minecraft's version also handles select-all, copy, cut and paste,
     * and Control word jumps, and it sets selecting from Shift itself; here the caller must call
     * setSelecting first.
     */
    public boolean keyPressed(int keyCode) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertText("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> erase(-1);
            case GLFW.GLFW_KEY_DELETE -> erase(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(Math.max(0, cursor - 1));
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(Math.min(value.length(), cursor + 1));
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                int line = Math.clamp(getLineAtCursor() + (keyCode == GLFW.GLFW_KEY_UP ? -1 : 1), 0, lines.size() - 1);
                int column = cursor - lines.get(getLineAtCursor()).beginIndex();
                moveCursor(Math.min(lines.get(line).beginIndex() + column, lines.get(line).endIndex()));
            }
            case GLFW.GLFW_KEY_HOME -> moveCursor(lines.get(getLineAtCursor()).beginIndex());
            case GLFW.GLFW_KEY_END -> moveCursor(lines.get(getLineAtCursor()).endIndex());
            default -> { return false; }
        }
        return true;
    }

    /** Deletes the selection, or one character before (-1) or after (1) the cursor. */
    private void erase(int direction) {
        if (!hasSelection()) {
            if (direction < 0 ? cursor == 0 : cursor == value.length()) return;
            selectCursor = cursor + direction;
        }
        insertText("");
    }

    private void moveCursor(int position) {
        cursor = position;
        if (!selecting) selectCursor = cursor;
        cursorListener.run();
    }

    private void changed() {
        List<StringView> wrapped = new ArrayList<>();
        for (int[] range : font.getSplitter().lineRanges(value, width)) wrapped.add(new StringView(range[0], range[1]));
        lines = wrapped;
        valueListener.accept(value);
        cursorListener.run();
    }

    public record StringView(int beginIndex, int endIndex) {
    }
}
