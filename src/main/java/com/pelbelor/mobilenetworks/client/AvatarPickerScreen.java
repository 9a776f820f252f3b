/*
 * Offers three ways to get a profile photo: the camera, the gallery, or a local path or URL typed
 * into the field. Each one goes through prepare(), which decodes the picture with
 * PhotoLibrary.work and opens AvatarCropScreen with this screen as its parent. The crop result
 * comes back to accept(), which returns to this screen's parent before passing the bytes on.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.photos.AvatarImages;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class AvatarPickerScreen extends PhoneAppScreen {
	private final Consumer<byte[]> chosen;
	/**
	 * Keeps the typed text across re-inits, since the field is created again on every initFixed.
	 */
	private String input = "";
	private EditBox field;
	private boolean disposed;

	AvatarPickerScreen(Screen parent, Consumer<byte[]> chosen) {
		super(UiText.tr("Foto de perfil"), parent);
		this.chosen = chosen;
	}

	@Override
	protected void initFixed() {
		disposed = false;
		clearWidgets();
		field = field(UiText.tr("Ruta local o URL"), input, top() + 115, 2048,
				v -> input = v);
	}

	private void accept(byte[] bytes) {
		minecraft.setScreen(parent);
		chosen.accept(bytes);
	}

	private void prepare(PhotoLibrary.Task<BufferedImage> task) {
		busy = true;
		error = "";
		PhotoLibrary.work(task, image -> {
			busy = false;
			// If this screen was left before decoding finished, the image is flushed and no crop
			// screen opens.
			if (disposed) {
				image.flush();
				return;
			}
			minecraft.setScreen(new AvatarCropScreen(this, image, this::accept));
		}, m -> {
			busy = false;
			if (!disposed) error = m;
		});
	}

	@Override
	void content(GuiGraphics g, float partial) {
		command(g, sx() + 12, top() + 12, sw() - 24, UiText.tr("Tomar foto"),
				() -> CameraSession.start(this, bytes ->
				prepare(() -> AvatarImages.decode(bytes))));
		command(g, sx() + 12, top() + 48, sw() - 24, UiText.tr("Elegir de la galeria"), () ->
				minecraft.setScreen(new GalleryScreen(this,
						bytes -> prepare(() -> AvatarImages.decode(bytes)))));
		fieldBackground(g, UiText.tr("Ruta local o URL de imagen"), top() + 115);
		command(g, sx() + 12, top() + 151, sw() - 24, UiText.tr("Importar imagen"), () -> {
			String value = input.trim();
			prepare(() -> !value.startsWith("https://") && !value.startsWith("http://")
					? AvatarImages.file(value) : AvatarImages.url(value));
		});
	}

	@Override
	public void removed() {
		// Opening the camera, gallery or crop screen also calls removed(), and initFixed clears
		// the flag again when this screen comes back.
		disposed = true;
	}
}
