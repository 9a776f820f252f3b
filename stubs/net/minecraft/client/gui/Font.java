// Stand-in for Minecraft's Font (host stub): every character advances 6 pixels and a line is 9 pixels high.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of text that is at most width pixels wide. */
    public String plainSubstrByWidth(String text, int width) {
        int chars = Math.max(0, width / ADVANCE);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /**
     * Styles are dropped here, while Minecraft's lines keep the styles of the text.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return splitter.splitLines(text.getString(), maxWidth, Style.EMPTY).stream()
                .map(line -> FormattedCharSequence.forward(line.getString(), Style.EMPTY)).toList();
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
