/*
 * Opens the photo gallery store under the game directory and runs slow photo work off the client
 * thread. work() submits a task to GramClient.IMAGE_WORKER and hands its result, or an error
 * message, back through Minecraft.getInstance().execute. The success and error callbacks therefore
 * run on the client thread, except when the submission itself is rejected.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.photos.PhotoFiles;

import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

final class PhotoLibrary {
    static PhotoFiles files() {
        // Builds a new PhotoFiles on each call, always rooted at mobilenetworks/gallery in the
        // game directory.
        return new PhotoFiles(Minecraft.getInstance().gameDirectory.toPath().resolve("mobilenetworks/gallery"));
    }

    static <T> void work(Task<T> work, Consumer<T> success, Consumer<String> error) {
        try {
            GramClient.IMAGE_WORKER.execute(() -> {
                try {
                    T value = work.run();
                    Minecraft.getInstance().execute(() -> success.accept(value));
                } catch (Exception e) {
                    // An exception with no message is shown as a generic photo-processing message.
                    Minecraft.getInstance().execute(() -> error.accept(e.getMessage() == null
                            ? UiText.tr("No se ha podido procesar la foto.") : e.getMessage()));
                }
            });
        } catch (RejectedExecutionException ex) {
            // When the worker refuses the task, the error callback runs at once on the caller's
            // thread and the task never runs.
            error.accept(UiText.tr("Espera a que termine la foto anterior."));
        }
    }

    private PhotoLibrary() {
    }

    @FunctionalInterface
    interface Task<T> {
        T run() throws Exception;
    }
}
