/*
 * Phone screen that gets image bytes in one of up to three ways: taking a photo, picking from the
 * gallery, or, when importAllowed is set, importing a file from a typed path. Every route ends in
 * accept, which returns to the parent screen and then hands the bytes to the chosen callback. The
 * typed path is kept in the path field so it survives widget rebuilds.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.photos.PhotoFiles;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

final class PhotoSourceScreen extends PhoneAppScreen {

    private final Consumer<byte[]> chosen;
    private final boolean importAllowed;
    private EditBox pathBox;
    private String path = "";

    PhotoSourceScreen(Screen parent, Consumer<byte[]> chosen, boolean importAllowed) {
        super(UiText.tr("Anadir foto"), parent);
        this.chosen = chosen;
        this.importAllowed = importAllowed;
    }

    @Override
    protected void initFixed() {
        // Widgets are cleared first so that re-initialising does not stack a second path box, and
        // the new box is seeded from the stored path.
        clearWidgets();
        if (importAllowed) {
            pathBox = field(UiText.tr("Ruta de imagen"), path, top() + 141, 1024,
                v -> path = v);
        }
    }

    private void accept(byte[] bytes) {
        // The parent is restored before the callback runs, so a callback that opens its own screen
        // is not overwritten by this return.
        minecraft.setScreen(parent);
        chosen.accept(bytes);
    }

    @Override
    void content(GuiGraphics g, float partial) {
        command(g, sx() + 12, top() + 18, sw() - 24, UiText.tr("Tomar foto"),
            () -> CameraSession.start(this, this::accept));
        command(g, sx() + 12, top() + 57, sw() - 24, UiText.tr("Elegir de la galeria"),
            () -> minecraft.setScreen(new GalleryScreen(this, this::accept)));
        if (importAllowed) {
            fieldBackground(g, UiText.tr("Ruta de imagen (PNG / JPEG)"), top() + 141);
            command(g, sx() + 12, top() + 176, sw() - 24, UiText.tr("Importar"), () -> {
                // busy is set and the old error is cleared before the background work starts. Both
                // callbacks reset busy, and the success callback then leaves through accept.
                busy = true;
                error = "";
                PhotoLibrary.work(
                    () -> PhotoFiles.importImage(Path.of(path.trim().replace("\"", ""))),
                    bytes -> {
                        busy = false;
                        accept(bytes);
                    },
                    message -> {
                        busy = false;
                        error = message;
                    });
            });
        }
    }
}
