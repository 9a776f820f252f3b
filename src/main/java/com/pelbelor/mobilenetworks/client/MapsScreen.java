/*
 * Runs a phone Maps app that draws tiled world map imagery around a pannable, zoomable center,
 * labels places fetched from MapClient, and opens a side panel with a place's details or a form
 * for creating a place at the map center. tick() issues VIEW requests whenever nextView has
 * passed, and pan or zoom input moves that time closer through changed(). Each place action goes
 * through operate(), which shares the busy and error state with the base screen. publish() uploads
 * draft photos one at a time and then sends CREATE. The suspended flag keeps the draft intact
 * while a PhotoSourceScreen temporarily replaces this screen.
 */
package com.pelbelor.mobilenetworks.client;

import com.mojang.math.Axis;
import com.pelbelor.mobilenetworks.maps.MapModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

final class MapsScreen extends PhoneAppScreen {
    /**
     * Pairs a photo's raw bytes, which publish() uploads, with the handle from GramClient.local
     * that previews it in the form and is later passed to releaseLocal.
     */
    private record Draft(byte[] bytes, String local) {}
    private double centerX;
    private double centerZ;
    /**
     * Screen units per world block. Scrolling keeps it between 1/128 and 4, so at 0.5 one screen
     * unit spans two blocks.
     */
    private double zoom = 0.5D;
    /**
     * Ensures the center snaps to the player only on the first initFixed call that has a player,
     * so returning from the photo picker keeps the panned position.
     */
    private boolean centered;
    private boolean operator;
    private boolean loading;
    private boolean creating;
    private boolean selectable = true;
    /**
     * Set before opening PhotoSourceScreen so removed() skips clearing the draft and the DISCARD
     * request. initFixed clears it when this screen comes back.
     */
    private boolean suspended;
    private boolean confirmDelete;
    /**
     * Detects the offline-to-online edge in tick, so the view reloads at once and any stale error
     * is cleared.
     */
    private boolean wasOnline;
    private int scroll;
    private int infoScroll;
    private int photoIndex;
    private int angle;
    private int menuScroll;
    /**
     * Wall-clock millisecond time after which tick may send the next VIEW. Setting it to 0 forces
     * a load on the next tick.
     */
    private long nextView;
    private long seenEpoch;
    private List<MapModel.Place> places = List.of();
    private MapModel.Place detail;
    private MapModel.Kind kind = MapModel.Kind.PLACE;
    private MapModel.Rank rank = MapModel.Rank.CITY;
    private String name = "";
    private String shortText = "";
    private String description = "";
    private String menu = "";
    private final List<Draft> photos = new ArrayList<>();
    /**
     * Maps each form widget to its unscrolled offset below top(), so form() can move the widgets
     * as scroll changes and content() can hide them all at once.
     */
    private final Map<AbstractWidget, Integer> fields = new HashMap<>();
    /**
     * Set only by an unhandled left click on the map in mouseClicked, and cleared on any release,
     * so mouseDragged pans only after such a press.
     */
    private boolean drag;
    private double downX;
    private double downY;

    MapsScreen() {
        super("Maps", new PhoneScreen());
    }

    @Override
    protected void initFixed() {
        suspended = false;
        if (!centered && minecraft.player != null) {
            centerX = minecraft.player.getX();
            centerZ = minecraft.player.getZ();
            centered = true;
        }
        // Recreates the form widgets from the stored name, shortText and description strings, so
        // edits made before a re-init are kept.
        rebuild();
        GramClient.probe();
        // Forces a VIEW request on the next tick.
        nextView = 0L;
    }

    /**
     * Clears every widget and the offset map, then adds widgets only in creating mode. It always
     * adds the name field, and adds the short description field and the GramTextBox only when
     * selectable is set. Each widget's callback writes back into its String field, and its offset
     * is recorded for form(). Toggling selectable or adding a photo calls this again.
     */
    private void rebuild() {
        clearWidgets();
        fields.clear();
        if (!creating) return;
        EditBox nameField = field(UiText.tr("Nombre"), name, top() + 32 - scroll, 64, value -> name = value);
        fields.put(nameField, 32);
        if (selectable) {
            EditBox headline = field(UiText.tr("Descripcion corta"), shortText, top() + 222 - scroll, 80, value -> shortText = value);
            fields.put(headline, 222);
            var body = new GramTextBox(font, sx() + 12, top() + 344 - scroll, sw() - 24, 88, 1500,
                    description, value -> description = value);
            addRenderableWidget(body);
            fields.put(body, 344);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Going offline drops the loaded places and any open detail, and clears loading so a fresh
        // request can go out once the connection returns.
        if (!GramClient.online()) {
            wasOnline = false;
            loading = false;
            places = List.of();
            detail = null;
            return;
        }
        if (!wasOnline) {
            wasOnline = true;
            nextView = 0L;
            error = "";
        }
        // A change in MapClient.epoch makes the current view stale, so it is reloaded at once.
        if (MapClient.epoch != seenEpoch) {
            seenEpoch = MapClient.epoch;
            nextView = 0L;
        }
        // Nothing is requested while the form is open or a request is pending. Because loadView
        // pushes nextView 60 seconds ahead, an idle map refreshes about once a minute.
        if (!creating && !loading && System.currentTimeMillis() >= nextView) loadView();
    }

    /**
     * Sends VIEW with the center truncated to int and the zoom as text in the target slot. On
     * success it stores the operator flag and the place list. On error it keeps the old places and
     * shows the message. loading is cleared in both branches so tick can request again.
     */
    private void loadView() {
        loading = true;
        nextView = System.currentTimeMillis() + 60000L;
        MapClient.request("VIEW", 0, (int) centerX, (int) centerZ, Double.toString(zoom), null, response -> {
            loading = false;
            if (!response.error().isEmpty()) {
                error = response.error();
                return;
            }
            operator = response.operator();
            places = response.places();
            error = "";
        });
    }

    /**
     * Shared path for the DETAIL, ROTATE, DELETE, ADD_PHOTO and CREATE actions. It marks the
     * screen busy, clears the error and sends zero coordinates. success runs only when the reply
     * carries no error; otherwise the message is shown.
     */
    private void operate(String action, String target, MapModel.Place place, Consumer<MapModel.Reply> success) {
        busy = true;
        error = "";
        MapClient.request(action, 0, 0, 0, target, place, response -> {
            busy = false;
            if (!response.error().isEmpty()) {
                error = response.error();
                return;
            }
            success.accept(response);
        });
    }

    @Override
    void status(GuiGraphics g) {
        signal(g);
    }

    @Override
    void content(GuiGraphics g, float partial) {
        // Offline, the form widgets are hidden and only the retry command is offered, which probes
        // the connection again.
        if (!GramClient.online()) {
            fields.keySet().forEach(widget -> widget.visible = false);
            paragraph(g, UiText.tr("Sin internet"), sx() + 18, top() + 60, sw() - 36, INK);
            paragraph(g, UiText.tr("Necesitas una red con cobertura para usar Maps."), sx() + 18, top() + 86, sw() - 36, MUTED);
            command(g, sx() + 18, bottom() - 46, sw() - 36, UiText.tr("Reintentar"), GramClient::probe);
            return;
        }
        fields.keySet().forEach(widget -> widget.visible = creating);
        if (creating) {
            form(g);
            return;
        }
        // With a detail open, the map leaves 176 units for the info panel but keeps at least 70.
        // For example, a width of 300 gives a map 124 wide.
        int mapWidth = detail == null ? sw() : Math.max(70, sw() - 176);
        // Clipping keeps tiles that overhang the map edge from drawing under the info panel.
        beginClip(g, sx(), top(), sx() + mapWidth, bottom());
        map(g, mapWidth);
        endClip(g);
        if (detail != null) {
            info(g, mapWidth);
            return;
        }
        g.fill(sx() + 8, bottom() - 32, sx() + 97, bottom() - 9, 0xEFFFFFFF);
        text(g, scaleLabel(), sx() + 14, bottom() - 25, 78, MUTED);
        g.fill(sx() + sw() - 38, bottom() - 42, sx() + sw() - 6, bottom() - 10, 0xFFFFFFFF);
        // Opens the creation form. The new place takes the current map center, marked by the
        // crosshair drawn at the end of map().
        icon(g, GramIcons.Icon.PLUS, sx() + sw() - 38, bottom() - 42, 32, 32, UiText.tr("Anadir lugar"), () -> {
            creating = true;
            scroll = 0;
            rebuild();
        });
        g.fill(sx() + sw() - 38, top() + 8, sx() + sw() - 6, top() + 40, 0xFFFFFFFF);
        // Recenters on the player. changed() then schedules a reload for the new area.
        icon(g, GramIcons.Icon.PIN, sx() + sw() - 38, top() + 8, 32, 32, UiText.tr("Mi ubicacion"), () -> {
            centerX = minecraft.player.getX();
            centerZ = minecraft.player.getZ();
            changed();
        });
        if (loading) text(g, UiText.tr("Cargando..."), sx() + 12, top() + 12, sw() - 62, MUTED);
    }

    /**
     * Converts 64 screen units into blocks. At zoom 0.5 it gives "128 m", and at zoom 1/32 it
     * gives 2048 blocks, shown as "2.0 km".
     */
    private String scaleLabel() {
        int blocks = (int) Math.max(1D, 64D / zoom);
        return blocks >= 1000 ? String.format(Locale.ROOT, "%.1f km", blocks / 1000D) : blocks + " m";
    }

    /**
     * Debounces reloads. Each pan or zoom step pushes nextView 350 ms ahead, so continuous
     * dragging delays VIEW until the input pauses.
     */
    private void changed() {
        nextView = System.currentTimeMillis() + 350L;
    }

    private void map(GuiGraphics g, int mapWidth) {
        int depth = 0;
        while (depth < 6 && 256 * (1 << depth) * zoom < 64D) depth++;
        int square = 256 * (1 << depth);
        // World coordinates of the map's top-left corner: half the visible extent left of and
        // above the center.
        double worldLeft = centerX - mapWidth / (2D * zoom);
        double worldTop = centerZ - (bottom() - top()) / (2D * zoom);
        // Range of tile indices covering the view. floor keeps negative coordinates in the right
        // tile, so -1/256 becomes -1 rather than 0.
        int firstX = (int) Math.floor(worldLeft / square);
        int lastX = (int) Math.floor((worldLeft + mapWidth / zoom) / square);
        int firstZ = (int) Math.floor(worldTop / square);
        int lastZ = (int) Math.floor((worldTop + (bottom() - top()) / zoom) / square);
        for (int z = firstZ; z <= lastZ; z++) {
            for (int x = firstX; x <= lastX; x++) {
                int drawX = sx() + (int) Math.floor((x * (double) square - worldLeft) * zoom);
                int drawY = top() + (int) Math.floor((z * (double) square - worldTop) * zoom);
                MapClient.drawTile(g, new MapModel.TileKey(MapClient.dimension(), depth, x, z),
                        drawX, drawY, (int) Math.ceil(square * zoom) + 1);
            }
        }
        // Holds the label boxes already drawn this frame. Any later place whose box intersects one
        // of them is skipped entirely, so earlier entries in places win.
        List<int[]> occupied = new ArrayList<>();
        for (MapModel.Place place : places) {
            // Operators see every place whatever its zoom visibility.
            if (!operator && !place.visible(zoom)) continue;
            int x = sx() + (int) ((place.x() - worldLeft) * zoom);
            int y = top() + (int) ((place.z() - worldTop) * zoom);
            if (!inside(x, y, sx() + 6, top() + 8, mapWidth - 12, bottom() - top() - 24)) continue;
            // Capital cities get a 1.15 scale and regional cities 1.05. Every other place uses 1.
            float size = place.kind() == MapModel.Kind.CITY
                    ? (place.rank() == MapModel.Rank.CAPITAL ? 1.15F : place.rank() == MapModel.Rank.REGIONAL ? 1.05F : 1F)
                    : 1F;
            // Shrinks the scale so the name is never wider than mapWidth minus 16. max(1) guards
            // against a zero-width name.
            size = Math.min(size, (mapWidth - 16F) / Math.max(1, font.width(place.name())));
            double radians = Math.toRadians(place.rotation());
            int textWidth = (int) (font.width(place.name()) * size);
            int textHeight = 10;
            // Bounding box of the rotated text plus padding. At rotation 90 with a 40-wide name,
            // the box is 0·40+1·10+6 = 16 wide and 40+0+12 = 52 tall.
            int boxWidth = (int) (Math.abs(Math.cos(radians)) * textWidth + Math.abs(Math.sin(radians)) * textHeight) + 6;
            int boxHeight = (int) (Math.abs(Math.sin(radians)) * textWidth + Math.abs(Math.cos(radians)) * textHeight) + 12;
            // The box is centered 12 units above the anchor, the same offset label() uses for the
            // text.
            int[] box = {x - boxWidth / 2, y - 12 - boxHeight / 2, boxWidth, boxHeight};
            boolean overlap = occupied.stream().anyMatch(other -> box[0] < other[0] + other[2]
                    && box[0] + box[2] > other[0] && box[1] < other[1] + other[3]
                    && box[1] + box[3] > other[1]);
            if (overlap) continue;
            occupied.add(box);
            label(g, place, x, y, size);
            // Only selectable places, or any place for operators, get a tap area. A tap fetches
            // DETAIL and resets the photo and scroll positions.
            if (place.selectable() || operator) {
                tap(box[0], box[1], box[2], box[3], place.name(), () -> operate("DETAIL", place.id(), null, response -> {
                    detail = response.place();
                    photoIndex = 0;
                    infoScroll = 0;
                }));
            }
        }
        // The player marker is a white square with a blue center.
        if (minecraft.player != null) {
            int x = sx() + (int) ((minecraft.player.getX() - worldLeft) * zoom);
            int y = top() + (int) ((minecraft.player.getZ() - worldTop) * zoom);
            g.fill(x - 3, y - 3, x + 4, y + 4, 0xFFFFFFFF);
            g.fill(x - 2, y - 2, x + 3, y + 3, BLUE);
        }
        // A crosshair marks the map center, which publish() uses as the new place's position.
        if (detail == null) {
            g.fill(sx() + mapWidth / 2 - 3, top() + (bottom() - top()) / 2, sx() + mapWidth / 2 + 4, top() + (bottom() - top()) / 2 + 1, 0x88535D66);
            g.fill(sx() + mapWidth / 2, top() + (bottom() - top()) / 2 - 3, sx() + mapWidth / 2 + 1, top() + (bottom() - top()) / 2 + 4, 0x88535D66);
        }
    }

    /**
     * Draws the kind's marker at the anchor, then the name rotated about a point 12 units above
     * it, scaled, and lifted a further 4 units. Four copies offset by one unit in near-white form
     * an outline under the colored text.
     */
    private void label(GuiGraphics g, MapModel.Place place, int x, int y, float size) {
        if (place.kind().icon) {
            if (place.kind() == MapModel.Kind.PARK) {
                // Five rows widening by one on each side make a triangle, and the fill below adds
                // a stem.
                for (int i = 0; i < 5; i++) g.fill(x - i, y - 5 + i, x + i + 1, y - 4 + i, place.kind().color);
                g.fill(x, y - 1, x + 1, y + 3, place.kind().color);
            } else {
                // Capitals get a larger dot with a white border one unit wide.
                int radius = place.kind() == MapModel.Kind.CITY && place.rank() == MapModel.Rank.CAPITAL ? 3 : 1;
                g.fill(x - radius - 1, y - radius - 1, x + radius + 2, y + radius + 2, 0xFFFFFFFF);
                g.fill(x - radius, y - radius, x + radius + 1, y + radius + 1, place.kind().color);
            }
        }
        g.pose().pushPose();
        g.pose().translate(x, y - 12, 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(place.rotation()));
        g.pose().scale(size, size, 1);
        g.pose().translate(0, -4, 0);
        int textX = -font.width(place.name()) / 2;
        for (int[] offset : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            g.drawString(font, place.name(), textX + offset[0], offset[1], 0xFFF7FAF8, false);
        }
        g.drawString(font, place.name(), textX, 0, place.kind().color, false);
        g.pose().popPose();
    }

    private void info(GuiGraphics g, int mapWidth) {
        int x = sx() + mapWidth;
        int width = sw() - mapWidth;
        g.fill(x, top(), sx() + sw(), bottom(), 0xFFFFFFFF);
        g.fill(x, top(), x + 1, bottom(), LINE);
        g.flush();
        beginClip(g, x, top() + 28, x + width, bottom());
        // paragraph returns the y below the text it drew, and each block starts from that cursor.
        // Everything is shifted up by infoScroll.
        int cursor = paragraph(g, detail.name(), x + 10, top() + 32 - infoScroll, width - 20, INK);
        if (!detail.shortDescription().isBlank()) {
            cursor = paragraph(g, detail.shortDescription(), x + 10, cursor + 8, width - 20, MUTED);
        }
        cursor += 12;
        if (!detail.photos().isEmpty()) {
            int photoSize = width - 20;
            // Clamps the index in case detail was replaced by a place with fewer photos.
            photoIndex = Math.min(photoIndex, detail.photos().size() - 1);
            MapClient.image(g, detail.id(), detail.photos().get(photoIndex), x + 10, cursor, photoSize);
            if (detail.photos().size() > 1) {
                // floorMod wraps from the first photo back to the last. The forward button wraps
                // with %.
                icon(g, GramIcons.Icon.BACK, x + 10, cursor + photoSize / 2 - 12, 24, 24, UiText.tr("Foto anterior"), () -> photoIndex = Math.floorMod(photoIndex - 1, detail.photos().size()));
                icon(g, GramIcons.Icon.NEXT, x + width - 34, cursor + photoSize / 2 - 12, 24, 24, UiText.tr("Foto siguiente"), () -> photoIndex = (photoIndex + 1) % detail.photos().size());
            }
            cursor += photoSize + 14;
        }
        cursor = paragraph(g, detail.description(), x + 10, cursor, width - 20, INK);
        cursor = paragraph(g, UiText.tr("Por ") + detail.author(), x + 10, cursor + 14, width - 20, MUTED) + 12;
        if (detail.selectable()) {
            command(g, x + 10, cursor, width - 20, UiText.tr("Anadir foto"), this::placePhoto);
            cursor += 36;
        }
        // Rotate and delete are offered only to operators. Delete first asks for confirmation
        // through confirmDelete.
        if (operator) {
            icon(g, GramIcons.Icon.REFRESH, x + 10, cursor, 30, 30, UiText.tr("Girar etiqueta 45 grados"), () -> operate("ROTATE", detail.id(), null, response -> {
                detail = response.place();
                nextView = 0L;
            }));
            icon(g, GramIcons.Icon.TRASH, x + width - 40, cursor, 30, 30, UiText.tr("Eliminar del mapa"), () -> confirmDelete = true);
            cursor += 36;
        }
        if (confirmDelete) {
            command(g, x + 10, cursor, width - 20, UiText.tr("Confirmar eliminacion"), () -> operate("DELETE", detail.id(), null, response -> {
                detail = null;
                confirmDelete = false;
                nextView = 0L;
            }));
            cursor += 36;
            command(g, x + 10, cursor, width - 20, UiText.tr("Cancelar"), () -> confirmDelete = false);
            cursor += 36;
        }
        // Because cursor already includes -infoScroll, cursor + infoScroll is the unscrolled
        // content bottom. The limit is how far that bottom extends past bottom() minus 12. The
        // scroll wheel only floors at 0, so the upper clamp happens here.
        int infoMaxScroll = Math.max(0, cursor + infoScroll - bottom() + 12);
        infoScroll = Math.min(infoScroll, infoMaxScroll);
        endClip(g);
        // After the clip ends, the header is drawn at z 10 above the scrolled content. Its white
        // bar hides whatever scrolls beneath it.
        g.pose().pushPose();
        g.pose().translate(0, 0, 10);
        g.fill(x, top(), x + width, top() + 28, 0xFFFFFFFF);
        g.flush();
        tap(x, top(), width, 28, "", () -> {
            // Absorbs taps on the header bar.
        });
        icon(g, GramIcons.Icon.CLOSE, x + width - 29, top() + 2, 26, 26, UiText.tr("Cerrar lugar"), () -> {
            detail = null;
            infoScroll = 0;
            confirmDelete = false;
        });
        g.flush();
        g.pose().popPose();
    }

    /**
     * Captures the place id before switching screens, so the photo is added to that place even if
     * detail changes meanwhile. The bytes are uploaded first. On success, ADD_PHOTO is sent with a
     * Place holding the returned media id as its single photo and empty or default values
     * elsewhere. The reply's last photo is then shown.
     */
    private void placePhoto() {
        suspended = true;
        String target = detail.id();
        minecraft.setScreen(new PhotoSourceScreen(this, bytes -> {
            busy = true;
            MapClient.upload(bytes, reply -> {
                busy = false;
                if (!reply.error().isEmpty()) {
                    error = reply.error();
                    return;
                }
                MapModel.Place patch = new MapModel.Place("", "", 0, 0, "", MapModel.Kind.PLACE,
                        MapModel.Rank.CITY, 0, true, "", "", List.of(reply.media()), "", "", 0L);
                operate("ADD_PHOTO", target, patch, done -> {
                    detail = done.place();
                    photoIndex = detail.photos().size() - 1;
                    infoScroll = 0;
                });
            });
        }, false));
    }

    private void form(GuiGraphics g) {
        // Moves each widget to its recorded offset minus scroll. The offsets 32, 222 and 344 match
        // the backgrounds and labels drawn below.
        fields.forEach((widget, offset) -> widget.setY(top() + offset - scroll));
        int formTop = top() - scroll;
        text(g, "X: " + (int) centerX + "  Z: " + (int) centerZ, sx() + 12, formTop + 4, sw() - 24, MUTED);
        fieldBackground(g, UiText.tr("Nombre del lugar"), formTop + 32);
        command(g, sx() + 12, formTop + 66, sw() - 24, UiText.tr(kind.label), () -> {
            menu = "kind";
            menuScroll = 0;
        });
        // The rank picker appears only for cities.
        if (kind == MapModel.Kind.CITY) command(g, sx() + 12, formTop + 103, sw() - 24, UiText.tr(rank.label), () -> {
            menu = "rank";
            menuScroll = 0;
        });
        // Each press advances the angle by 45 through MapModel.rotation.
        icon(g, GramIcons.Icon.REFRESH, sx() + 12, formTop + 142, 30, 30, UiText.tr("Girar 45 grados"), () -> angle = MapModel.rotation(angle + 45));
        text(g, angle + UiText.tr(" grados"), sx() + 48, formTop + 153, 78, INK);
        g.renderOutline(sx() + 12, formTop + 181, 14, 14, INK);
        if (selectable) GramIcons.draw(g, GramIcons.Icon.CHECK, sx() + 19, formTop + 188, BLUE, false);
        text(g, UiText.tr("Seleccionable"), sx() + 35, formTop + 184, sw() - 48, INK);
        tap(sx() + 8, formTop + 174, sw() - 16, 29, UiText.tr("Seleccionable"), () -> {
            selectable = !selectable;
            rebuild();
        });
        if (selectable) {
            fieldBackground(g, UiText.tr("Descripcion corta"), formTop + 222);
            // Three slots, each at most 64 wide. Filled slots remove their photo when tapped. Only
            // the slot right after the last photo offers adding, so a draft holds at most three
            // photos.
            int size = Math.min(64, (sw() - 36) / 3);
            for (int i = 0; i < 3; i++) {
                int slotX = sx() + 12 + i * (size + 6);
                if (i < photos.size()) {
                    GramClient.image(g, photos.get(i).local(), slotX, formTop + 252, size);
                    int index = i;
                    tap(slotX, formTop + 252, size, size, UiText.tr("Quitar foto"),
                            () -> GramClient.releaseLocal(photos.remove(index).local()));
                } else if (i == photos.size()) {
                    g.fill(slotX, formTop + 252, slotX + size, formTop + 252 + size, 0xFFF0F2F6);
                    icon(g, GramIcons.Icon.PLUS, slotX, formTop + 252, size, size, UiText.tr("Anadir foto"), () -> {
                        suspended = true;
                        minecraft.setScreen(new PhotoSourceScreen(this, bytes -> {
                            photos.add(new Draft(bytes, GramClient.local(bytes)));
                            rebuild();
                        }, false));
                    });
                }
            }
            text(g, UiText.tr("Descripcion detallada"), sx() + 12, formTop + 330, sw() - 24, MUTED);
        }
        // The form content is 460 tall and the publish bar takes 42, so scrolling covers only the
        // overflow. Without the selectable fields, the form does not scroll.
        int maxScroll = selectable ? Math.max(0, 460 - (bottom() - top() - 42)) : 0;
        scroll = Math.clamp(scroll, 0, maxScroll);
        g.fill(sx(), bottom() - 38, sx() + sw(), bottom(), 0xFFFFFFFF);
        command(g, sx() + 12, bottom() - 34, sw() - 24, UiText.tr("Publicar lugar"),
                () -> publish(0, new ArrayList<>()));
        if (!menu.isEmpty()) {
            // Drops taps already registered this frame, so controls under the opaque menu cannot
            // be hit. The widgets are hidden for the same reason.
            clearBodyTaps();
            fields.keySet().forEach(widget -> widget.visible = false);
            g.fill(sx(), top(), sx() + sw(), bottom(), 0xFFFFFFFF);
            int count = menu.equals("kind") ? MapModel.Kind.values().length : MapModel.Rank.values().length;
            // Rows of 32 fit below a 52-unit margin. A height of 300 gives 248/32 = 7 rows.
            int rows = Math.max(1, (bottom() - top() - 52) / 32);
            // Keeps the window inside the list. When all options fit, scrolling is pinned to 0.
            menuScroll = Math.clamp(menuScroll, 0, Math.max(0, count - rows));
            for (int i = menuScroll; i < Math.min(count, menuScroll + rows); i++) {
                int selected = i;
                int row = top() + 10 + (i - menuScroll) * 32;
                command(g, sx() + 12, row, sw() - 24, UiText.tr(menu.equals("kind")
                        ? MapModel.Kind.values()[i].label : MapModel.Rank.values()[i].label), () -> {
                    if (menu.equals("kind")) kind = MapModel.Kind.values()[selected];
                    else rank = MapModel.Rank.values()[selected];
                    menu = "";
                });
            }
            if (count > rows) {
                // The arrows page by a full window of rows.
                icon(g, GramIcons.Icon.BACK, sx() + 10, bottom() - 36, 30, 30, UiText.tr("Opciones anteriores"), () -> menuScroll = Math.max(0, menuScroll - rows));
                icon(g, GramIcons.Icon.NEXT, sx() + 46, bottom() - 36, 30, 30, UiText.tr("Mas opciones"), () -> menuScroll = Math.min(count - rows, menuScroll + rows));
            }
            icon(g, GramIcons.Icon.CLOSE, sx() + sw() - 38, bottom() - 36, 30, 30, UiText.tr("Cancelar"), () -> menu = "");
        }
    }

    @Override
    int widgetBottom() {
        // Leaves room for the 42-unit publish bar while the form is open.
        return creating ? bottom() - 42 : bottom();
    }

    /**
     * Checks the name, then uploads photos[next]. Each successful upload appends its media id and
     * recurses with next + 1. When no photos remain, or selectable is off, CREATE is sent with the
     * truncated center coordinates, the form values and the collected media. An upload error stops
     * the chain, and pressing publish again starts from index 0 with a new list.
     */
    private void publish(int next, List<String> media) {
        if (name.isBlank()) {
            error = UiText.tr("Escribe el nombre del lugar.");
            return;
        }
        if (selectable && next < photos.size()) {
            busy = true;
            MapClient.upload(photos.get(next).bytes(), reply -> {
                busy = false;
                if (!reply.error().isEmpty()) {
                    error = reply.error();
                    return;
                }
                media.add(reply.media());
                publish(next + 1, media);
            });
            return;
        }
        MapModel.Place draft = new MapModel.Place("", MapClient.dimension(), (int) centerX, (int) centerZ,
                name, kind, rank, angle, selectable, shortText, description, media, "", "", 0L);
        operate("CREATE", "", draft, response -> {
            clearDraft();
            creating = false;
            rebuild();
            nextView = 0L;
            // Opens the new place's panel only if it can be selected or the user is an operator.
            detail = response.place().selectable() || operator ? response.place() : null;
        });
    }

    /**
     * Releases each local preview handle before clearing the list. kind, rank and selectable keep
     * their values for the next draft.
     */
    private void clearDraft() {
        photos.forEach(photo -> GramClient.releaseLocal(photo.local()));
        photos.clear();
        name = "";
        description = "";
        shortText = "";
        angle = 0;
        scroll = 0;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        boolean handled = super.mouseClicked(x, y, button);
        // Panning starts only on a left click that no control handled, inside the map area, with
        // no form or detail open. The position goes through fixed() first.
        if (!handled && button == 0 && !creating && detail == null && GramClient.online()
                && inside(fixed(x), fixed(y), sx(), top(), sw(), bottom() - top())) {
            drag = true;
            downX = fixed(x);
            downY = fixed(y);
            return true;
        }
        return handled;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (drag) {
            // Dragging dx units moves the center dx/zoom blocks the other way, kept within
            // ±30,000,000.
            centerX = Math.clamp(centerX - fixed(dx) / zoom, -30_000_000D, 30_000_000D);
            centerZ = Math.clamp(centerZ - fixed(dy) / zoom, -30_000_000D, 30_000_000D);
            changed();
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        drag = false;
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Scroll input goes to the first layer that applies, in this order: offline (swallowed),
        // option menu, form, detail panel, then map zoom.
        if (!GramClient.online()) return true;
        if (!menu.isEmpty()) {
            menuScroll = Math.max(0, menuScroll - (int) dy);
            return true;
        }
        if (creating) {
            scroll = Math.max(0, scroll - (int) (dy * 24));
            return true;
        }
        if (detail != null) {
            infoScroll = Math.max(0, infoScroll - (int) (dy * 24));
            return true;
        }
        // Each notch doubles or halves the zoom. The center shifts so the world point under the
        // cursor stays put. With zoom going from 1 to 2 and the cursor 100 units right of center,
        // the center moves 100·(1−0.5) = 50, and the point stays at center + 50 + 100/2.
        double nextZoom = Math.clamp(zoom * Math.pow(2D, dy), 1D / 128D, 4D);
        centerX += (fixed(x) - sx() - sw() / 2D) * (1D / zoom - 1D / nextZoom);
        centerZ += (fixed(y) - top() - (bottom() - top()) / 2D) * (1D / zoom - 1D / nextZoom);
        zoom = nextZoom;
        changed();
        return true;
    }

    @Override
    public void onClose() {
        // Back closes one layer at a time: the option menu, then the form (discarding the draft),
        // then the detail panel. Only then does the screen itself close.
        if (!menu.isEmpty()) menu = "";
        else if (creating) {
            clearDraft();
            creating = false;
            rebuild();
        } else if (detail != null) {
            detail = null;
            confirmDelete = false;
        } else super.onClose();
    }

    @Override
    public void removed() {
        // Skipped while the photo picker is open. Otherwise the draft is discarded and, if a
        // connection exists, DISCARD is sent with a callback that does nothing.
        if (suspended) return;
        clearDraft();
        if (minecraft.getConnection() != null) MapClient.request("DISCARD", 0, 0, 0, "", null, response -> {});
    }
}
