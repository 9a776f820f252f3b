// Stand-in for Minecraft's StringSplitter (host stub): greedy word wrap with the Font's fixed advance.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int advance;

    public StringSplitter(int advance) {
        this.advance = advance;
    }

    /**
     * The style argument is ignored here, while Minecraft's applies it to each line.
     */
    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        if (text.isEmpty()) return lines;
        for (int[] range : lineRanges(text, maxWidth)) lines.add(Component.literal(text.substring(range[0], range[1])));
        return lines;
    }

    /**
     * The [begin, end) ranges of the wrapped lines, at least one. A newline always ends a line;
     * otherwise a line breaks at its last space that fits (the space belongs to no line), or inside
     * a word too long for a line.
     */
    public List<int[]> lineRanges(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / advance);
        List<int[]> lines = new ArrayList<>();
        int begin = 0;
        while (true) {
            int newline = text.indexOf('\n', begin);
            int limit = newline < 0 ? text.length() : newline;
            if (limit - begin <= perLine) {
                lines.add(new int[]{begin, limit});
                if (newline < 0) return lines;
                begin = newline + 1;
                continue;
            }
            int overflow = begin + perLine;
            int space = text.lastIndexOf(' ', overflow);
            if (space > begin) {
                lines.add(new int[]{begin, space});
                begin = space + 1;
            } else {
                lines.add(new int[]{begin, overflow});
                begin = overflow;
            }
        }
    }
}
