// Stand-in for Minecraft's GuiGraphics (host stub): draws nothing, but keeps each text and image drawn, with its place on screen after the pose.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    /** A text drawn at (x, y) in GUI units, its top left corner after the pose. */
    public record Text(String text, int x, int y) {
    }

    /** A texture drawn over the box (x, y, width, height) in GUI units after the pose. */
    public record Image(ResourceLocation texture, int x, int y, int width, int height) {
    }

    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<Image> images = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    public List<Text> texts() {
        return List.copyOf(texts);
    }

    public List<Image> images() {
        return List.copyOf(images);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void flush() {
    }

    public void drawManaged(Runnable draw) {
        draw.run();
    }

    /** Scissor boxes are in GUI units, not moved by the pose; nested boxes intersect. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] outer = scissors.peekLast();
        scissors.addLast(outer == null ? new int[]{x0, y0, x1, y1}
                : new int[]{Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    /**
     * The texture coordinates and texture size are ignored here; only the box on screen is kept.
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        int[] box = box(x, y, width, height);
        if (visible(box)) images.add(new Image(texture, box[0], box[1], box[2] - box[0], box[3] - box[1]));
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /**
     * The tooltip always sits at this offset here, while Minecraft's is moved to stay on screen.
     */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        drawString(font, text, mouseX + 12, mouseY - 12, 0xFFFFFFFF, true);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int[] box = box(x, y, font.width(text), font.lineHeight);
        if (!text.isEmpty() && visible(box)) texts.add(new Text(text, box[0], box[1]));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /** The box's corners after the pose, as {left, top, right, bottom} rounded to GUI units. */
    private int[] box(int x, int y, int width, int height) {
        Vector3f a = pose.last().pose().transformPosition(new Vector3f(x, y, 0));
        Vector3f b = pose.last().pose().transformPosition(new Vector3f(x + width, y + height, 0));
        return new int[]{Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
    }

    /** Whether any of the box shows inside the current scissor box. */
    private boolean visible(int[] box) {
        int[] clip = scissors.peekLast();
        return clip == null || box[0] < clip[2] && box[2] > clip[0] && box[1] < clip[3] && box[3] > clip[1];
    }
}
