/*
 * Lets the user choose a square part of a picture for a profile photo. On first init the source
 * BufferedImage is converted to a NativeImage through PhotoLibrary.work and registered as a
 * dynamic texture, and the chosen region is drawn scaled into a square preview. Dragging pans the
 * crop centre, held as fractions of the source size, and the scroll wheel or the two icons change
 * zoom between 1 and 4. "Usar foto" passes the centre and zoom to AvatarImages.crop in the
 * background, returns to the parent and hands the bytes to the callback. removed() frees the
 * texture and sets disposed so that late results are dropped.
 */
package com.pelbelor.mobilenetworks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.pelbelor.mobilenetworks.photos.AvatarImages;

import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

final class AvatarCropScreen extends PhoneAppScreen {
	private final BufferedImage source;
	private final Consumer<byte[]> chosen;
	private ResourceLocation texture;
	/**
	 * At zoom 1 the crop spans the whole shorter side; cx and cy are the crop centre as fractions
	 * 0 to 1 of the source width and height.
	 */
	private double zoom = 1, cx = .5, cy = .5;
	private boolean dragging, disposed;
	/**
	 * Each load bumps generation, and a conversion that finishes with an older token or after
	 * disposal closes its image instead of registering it.
	 */
	private int generation;

	AvatarCropScreen(Screen parent, BufferedImage source, Consumer<byte[]> chosen) {
		super(UiText.tr("Recortar 1:1"), parent);
		this.source = source;
		this.chosen = chosen;
	}

	@Override
	protected void initFixed() {
		disposed = false;
		clearWidgets();
		// The texture survives re-inits such as a resize, so the conversion runs only once unless
		// removed() has released it.
		if (texture != null) return;
		busy = true;
		int token = ++generation;
		PhotoLibrary.work(() -> {
			NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
			for (int y = 0; y < source.getHeight(); y++)
				for (int x = 0; x < source.getWidth(); x++) {
					int c = source.getRGB(x, y);
					// getRGB gives 0xAARRGGBB, while setPixelRGBA takes the red and blue bytes the
					// other way round, so they are swapped and alpha is forced opaque; 0x80112233
					// becomes 0xff332211.
					image.setPixelRGBA(x, y, 0xff000000 | (c & 0xff) << 16
							| (c & 0xff00) | ((c >>> 16) & 0xff));
				}
			return image;
		}, image -> {
			if (disposed || token != generation) {
				image.close();
				return;
			}
			texture = minecraft.getTextureManager().register("sms_crop",
					new DynamicTexture(image));
			busy = false;
		}, m -> {
			if (token == generation) {
				busy = false;
				error = m;
			}
		});
	}

	/**
	 * The preview square fits the phone width less 24 and the height between top and bottom less
	 * 100, and is never smaller than 40px.
	 */
	private int side() { return Math.max(40, Math.min(sw() - 24, bottom() - top() - 100)); }
	/**
	 * For an 800x600 source at zoom 2 the crop is 300 source pixels across.
	 */
	private double cropSide() { return Math.min(source.getWidth(), source.getHeight()) / zoom; }
	private double cropLeft() {
		// The crop is kept inside the source: with width 800, crop 300 and cx 0.5 the left edge is
		// 400-150=250, within 0 to 500.
		return Math.clamp(cx * source.getWidth() - cropSide() / 2,
				0, source.getWidth() - cropSide());
	}
	private double cropTop() {
		return Math.clamp(cy * source.getHeight() - cropSide() / 2,
				0, source.getHeight() - cropSide());
	}

	@Override
	void content(GuiGraphics g, float partial) {
		int size = side(), x = sx() + (sw() - size) / 2, y = top() + 12;
		g.fill(x, y, x + size, y + size, LINE);
		if (texture != null) {
			g.flush();
			// The crop rectangle is given in source pixels and the texture size is the source
			// size, so the crop region is stretched onto the size-by-size square.
			g.blit(texture, x, y, size, size, (float) cropLeft(), (float) cropTop(),
					(int) cropSide(), (int) cropSide(), source.getWidth(), source.getHeight());
		}
		MessageAvatars.mask(g, x, y, size, 0xbbffffff);
		g.renderOutline(x, y, size, size, LINE);
		text(g, String.format(Locale.ROOT, "%.1fx", zoom),
				sx() + sw() / 2 - 13, y + size + 15, 40, INK);
		icon(g, GramIcons.Icon.BACK, sx() + 12, y + size + 6, 30, 30, UiText.tr("Alejar"),
				() -> zoom = Math.max(1, zoom - .25));
		icon(g, GramIcons.Icon.PLUS, sx() + sw() - 42, y + size + 6, 30, 30, UiText.tr("Acercar"),
				() -> zoom = Math.min(4, zoom + .25));
		command(g, sx() + 12, bottom() - 34, sw() - 24, UiText.tr("Usar foto"), () -> {
			busy = true;
			// The centre and zoom are copied so that panning during the crop does not change the
			// result.
			double x0 = cx, y0 = cy, z = zoom;
			PhotoLibrary.work(() -> AvatarImages.crop(source, x0, y0, z), bytes -> {
				busy = false;
				// busy is cleared before the disposed check so the flag never stays set.
				if (disposed) return;
				minecraft.setScreen(parent);
				chosen.accept(bytes);
			}, m -> {
				busy = false;
				error = m;
			});
		});
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		if (super.mouseClicked(x, y, button)) return true;
		// Only a left press inside the preview square starts a drag, and the check goes through
		// fixed() like the layout does.
		if (button == 0 && inside(fixed(x), fixed(y),
				sx() + (sw() - side()) / 2, top() + 12, side(), side())) {
			dragging = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		if (dragging) {
			// The drag is converted from screen pixels to source pixels, and moving with the
			// cursor pans the crop the opposite way. It starts from the clamped cropLeft() and
			// cropTop(), so a centre that went past an edge snaps back first.
			cx = (cropLeft() + cropSide() / 2 - fixed(dx) * cropSide() / side()) / source.getWidth();
			cy = (cropTop() + cropSide() / 2 - fixed(dy) * cropSide() / side()) / source.getHeight();
			cx = Math.clamp(cx, 0, 1);
			cy = Math.clamp(cy, 0, 1);
			return true;
		}
		return super.mouseDragged(x, y, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		dragging = false;
		return super.mouseReleased(x, y, button);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		// One wheel notch changes zoom by 0.25, the same step as the icons, wherever the cursor
		// is.
		zoom = Math.clamp(zoom + dy * .25, 1, 4);
		return true;
	}

	@Override
	public void removed() {
		disposed = true;
		// The texture is released and cleared so that a later initFixed converts the image again.
		if (texture != null) minecraft.getTextureManager().release(texture);
		texture = null;
	}
}
