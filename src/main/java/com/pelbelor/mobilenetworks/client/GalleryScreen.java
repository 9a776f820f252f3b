/*
 * Phone gallery that lists locally stored photos in pages of nine and shows one photo full size.
 * From there a photo can be deleted or, when the screen is opened with a consumer, its bytes
 * handed back to the caller. File reads run through PhotoLibrary.work with callbacks. An epoch
 * counter, bumped whenever thumbnails are cleared, makes callbacks started earlier discard their
 * results. Thumbnails are cached as local GramClient textures and released when evicted, on page
 * change and when the screen is removed.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.photos.PhotoFiles;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

final class GalleryScreen extends PhoneAppScreen {
    private final Consumer<byte[]> chosen;
    private List<PhotoFiles.Photo> photos = List.of();
    /**
     * Access-ordered map, so iteration starts at the least recently shown photo; photo() evicts
     * from that end once more than 18 thumbnails are held.
     */
    private final LinkedHashMap<String,String> thumbnails = new LinkedHashMap<>(24, .75F, true);
    /**
     * loading caps concurrent reads at three and stops the same photo being requested twice;
     * unreadable stops a failed photo being retried until the next clearImages.
     */
    private final Set<String> loading = new HashSet<>(), unreadable = new HashSet<>();
    private int page, selected = -1, epoch;
    private boolean confirming;

    GalleryScreen(Screen parent, Consumer<byte[]> chosen) { super(UiText.tr("Galeria"), parent); this.chosen = chosen; }

    @Override
    protected void initFixed() { clearWidgets(); load(); }

    private void load() {
        int expected = epoch;
        PhotoLibrary.work(() -> PhotoLibrary.files().list(), list -> {
            if (epoch == expected) {
                photos = list;
                // Clamps the page to the last one after the list changes: with 10 photos and page
                // 2, it becomes (10-1)/9 = 1, and an empty list gives page 0.
                page = Math.min(page, Math.max(0, (photos.size()-1)/9));
            }
        }, m -> error = m);
    }

    private void photo(GuiGraphics g, PhotoFiles.Photo photo, int x, int y, int size) {
        String local = thumbnails.get(photo.id());
        if (local == null && !unreadable.contains(photo.id()) && loading.size() < 3 && loading.add(photo.id())) {
            int expected = epoch;
            PhotoLibrary.work(() -> PhotoLibrary.files().read(photo.id()), bytes -> {
                loading.remove(photo.id());
                if (expected != epoch) return;
                // After storing, the least recently used entries are removed and their textures
                // released until 18 remain.
                thumbnails.put(photo.id(), GramClient.local(bytes));
                while (thumbnails.size() > 18) GramClient.releaseLocal(thumbnails.remove(thumbnails.keySet().iterator().next()));
            }, message -> { loading.remove(photo.id()); if (expected == epoch) { unreadable.add(photo.id()); error = message; } });
        }
        GramClient.image(g, local == null ? "" : local, x, y, size);
    }

    @Override
    void content(GuiGraphics g, float partial) {
        if (photos.isEmpty()) { paragraph(g, UiText.tr("No hay fotos"), sx()+20, top()+50, sw()-40, MUTED); return; }
        if (selected >= 0 && selected < photos.size()) {
            // The photo is drawn square, as wide as the screen minus 20 but no taller than the
            // body minus 104, which leaves room for the counter and buttons.
            PhotoFiles.Photo item = photos.get(selected); int size = Math.min(sw()-20, bottom()-top()-104);
            photo(g, item, sx()+(sw()-size)/2, top()+12, size); text(g, (selected+1)+" / "+photos.size(), sx()+12, top()+size+22, sw()-24, MUTED);
            icon(g, GramIcons.Icon.BACK, sx()+8, bottom()-40, 30, 30, UiText.tr("Anterior"), () -> selected = Math.max(0, selected-1));
            icon(g, GramIcons.Icon.NEXT, sx()+44, bottom()-40, 30, 30, UiText.tr("Siguiente"), () -> selected = Math.min(photos.size()-1, selected+1));
            if (chosen != null) icon(g, GramIcons.Icon.CHECK, sx()+sw()-80, bottom()-40, 30, 30, UiText.tr("Elegir foto"), () -> {
                // Reads the full file, then restores the parent screen before running the
                // consumer, so the consumer acts on the parent.
                busy = true; PhotoLibrary.work(() -> PhotoLibrary.files().read(item.id()), bytes -> { busy = false; minecraft.setScreen(parent); chosen.accept(bytes); }, m -> { busy = false; error = m; });
            });
            icon(g, GramIcons.Icon.TRASH, sx()+sw()-40, bottom()-40, 30, 30, UiText.tr("Eliminar foto"), () -> confirming = true);
            if (confirming) {
                // Taps registered for the body earlier in this frame are cleared before the white
                // overlay and its two commands are drawn over it.
                clearBodyTaps(); g.fill(sx(), top(), sx()+sw(), bottom(), 0xF7FFFFFF);
                paragraph(g, UiText.tr("Eliminar esta foto de la galeria?"), sx()+16, top()+30, sw()-32, INK);
                // After a successful delete, the detail view and the prompt close and the list is
                // reloaded.
                command(g, sx()+16, top()+70, sw()-32, UiText.tr("Eliminar"), () -> { busy = true; PhotoLibrary.work(() -> { PhotoLibrary.files().delete(item.id()); return true; }, v -> { busy = false; selected = -1; confirming = false; load(); }, m -> { busy = false; error = m; }); });
                command(g, sx()+16, top()+106, sw()-32, UiText.tr("Cancelar"), () -> confirming = false);
            }
            return;
        }
        // Splits the body width minus 24 into three square cells, with 4 units between columns and
        // 6 between rows.
        int cell = (sw()-24)/3;
        for (int i = 0; i < 9 && page*9+i < photos.size(); i++) {
            int index = page*9+i; int x = sx()+8+(i%3)*(cell+4), y = top()+10+(i/3)*(cell+6);
            photo(g, photos.get(index), x, y, cell);
            tap(x, y, cell, cell, UiText.tr("Ver foto"), () -> selected = index);
        }
        icon(g, GramIcons.Icon.BACK, sx()+8, bottom()-36, 32, 30, UiText.tr("Pagina anterior"), () -> { page = Math.max(0, page-1); clearImages(); });
        // Rounds the page count up: 10 photos show 2 pages, and an empty gallery still shows 1.
        text(g, (page+1)+" / "+Math.max(1,(photos.size()+8)/9), sx()+50, bottom()-25, sw()-100, MUTED);
        icon(g, GramIcons.Icon.NEXT, sx()+sw()-40, bottom()-36, 32, 30, UiText.tr("Pagina siguiente"), () -> { page = Math.min((photos.size()-1)/9, page+1); clearImages(); });
    }

    private void clearImages() { epoch++; thumbnails.values().forEach(GramClient::releaseLocal); thumbnails.clear(); loading.clear(); unreadable.clear(); }
    /**
     * Escape steps back one level at a time: first the delete prompt, then the detail view, and
     * only then the whole screen.
     */
    @Override public void onClose() { if (confirming) { confirming = false; return; } if (selected >= 0) { selected = -1; return; } super.onClose(); }
    @Override public void removed() { clearImages(); }
}
