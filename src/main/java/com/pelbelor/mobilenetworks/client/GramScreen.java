/*
 * Runs a phone-style photo-sharing app inside a fixed-scale panel, switching between the Page
 * states through go(), which resets scrolling and bumps viewEpoch and loadSerial so replies meant
 * for an earlier page are dropped. Every frame renderFixed redraws the chosen page and rebuilds
 * the hits list of clickable rectangles, and mouseClicked later runs the topmost hit under the
 * cursor. Server work goes through GramClient.request or upload with callbacks that first check
 * disposed, and busy blocks further input until they answer. Draft photos and the avatar draft
 * hold local image handles and uploaded remote ids, which keepAvatar, discard and abandonDraft
 * release. Wrapped-text caches are keyed by id and depend on the panel width.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.gram.GramModel;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Builds its widgets in initFixed and draws in renderFixed. All geometry comes from the panel
 * helpers at the end of the class, so it follows the current window size.
 */
public final class GramScreen extends FixedScaleScreen {

        /**
         * Colours are ARGB ints with full alpha. LINE is also the colour of unlit signal bars and
         * dividers, and MUTED is also used as the colour of text that cannot be edited.
         */
        private static final int INK = 0xFF181B22;
        private static final int MUTED = 0xFF737985;
        private static final int LINE = 0xFFE4E6EB;
        private static final int BLUE = 0xFF187FC4;
        private static final int RED = 0xFFE83D58;
        /**
         * Formats epoch milliseconds from posts and notices in the system time zone as day/month
         * and hour:minute, with no year.
         */
        private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

        /**
         * LOADING is the starting page and stays up until the SESSION reply chooses SIGNUP or
         * FEED.
         */
        private enum Page {LOADING, SIGNUP, AVATAR, FEED, PROFILE, EDITOR, CAMERA, COMMENTS, NOTICES, DETAIL}

        /**
         * A clickable rectangle recorded while drawing, in fixed-scale coordinates. Rectangles
         * drawn inside the scrolling body are already clipped to it by hit().
         */
        private record Hit(int x, int y, int w, int h, Runnable action) {
        }

        /**
         * Cached per post id by layout(). It holds the wrapped caption and location lines, the
         * header height above the photo, the total row height and the formatted date string.
         */
        private record Layout(List<FormattedCharSequence> caption, List<FormattedCharSequence> location, int header, int height, String date) {
        }

        /**
         * Pairs captured JPEG bytes with the local handle that GramClient.local returned for them.
         * remote stays empty until uploadPhoto stores the uploaded media id, so a photo is
         * uploaded at most once even when publishing is retried.
         */
        private static final class Photo {
                final byte[] jpeg;
                final String local;
                String remote = "";

                Photo(byte[] jpeg, String local) {
                        this.jpeg = jpeg;
                        this.local = local;
                }
        }

        /**
         * Current page. It is changed only through go(), so the epoch, scroll and widget resets
         * always come with it.
         */
        private Page page = Page.LOADING;
        private Page cameraReturn = Page.EDITOR;
        /**
         * Page that COMMENTS and DETAIL remember as their origin, so back() can return to the
         * profile or to the notices.
         */
        private Page detailReturn = Page.FEED;
        /**
         * Loaded posts in display order. loadPosts keeps at most 64, and DETAIL reuses this list
         * to hold the single post it shows.
         */
        private final List<GramModel.Post> posts = new ArrayList<>();
        /**
         * Loaded comments for commentPost. loadComments keeps at most 80.
         */
        private final List<GramModel.Comment> comments = new ArrayList<>();
        private final List<GramModel.Notice> notices = new ArrayList<>();
        /**
         * Photos for the next post. startCamera and shutter never add more than
         * GramModel.MAX_PHOTOS.
         */
        private final List<Photo> draft = new ArrayList<>();
        private Photo avatarDraft;
        /**
         * Rebuilt during every render. mouseClicked searches it from the end, so controls drawn
         * later, such as the account menu or the modal, win over those drawn earlier.
         */
        private final List<Hit> hits = new ArrayList<>();
        /**
         * Wrapped text depends on sw(), so initFixed and connectionChanged clear these caches, and
         * removing a post also removes its entries.
         */
        private final Map<String, Layout> layouts = new HashMap<>();
        private final Map<String, List<FormattedCharSequence>> commentLines = new HashMap<>();
        private final Map<String, List<FormattedCharSequence>> noticeLines = new HashMap<>();
        /**
         * Selected photo index per post id. renderPost clamps it before use, so a stale entry
         * cannot index past the photo list.
         */
        private final Map<String, Integer> carousel = new HashMap<>();
        /**
         * Vertical offset of each body widget below bodyTop() before scrolling. positionFields
         * subtracts scroll from these offsets every frame.
         */
        private final Map<AbstractWidget, Integer> fieldOffsets = new HashMap<>();
        /**
         * Post ids with a LIKE request still in flight. A second like on the same post is ignored
         * and its heart icon is disabled until the reply arrives.
         */
        private final Set<String> pendingLikes = new HashSet<>();
        private String username = "";
        private String caption = "";
        private String location = "";
        private String comment = "";
        private String error = "";
        private String commentPost = "";
        /**
         * Id of the post waiting for delete confirmation. A non-empty value shows the modal and
         * blocks scrolling, typing and body clicks.
         */
        private String deleting = "";
        private boolean started;
        private boolean disposed;
        /**
         * True while an operation, upload or capture is outstanding. hit() registers nothing while
         * it is set, and most input handlers return early.
         */
        private boolean busy;
        /**
         * Guards loadPosts against overlapping requests. go() and feed() reset it so a page change
         * can start a new load at once.
         */
        private boolean loading;
        /**
         * Whether the last page reply reported more items. It decides whether a load-more button
         * is drawn.
         */
        private boolean more;
        private boolean dropdown;
        private boolean avatarExisting;
        private boolean cameraAvatar;
        private boolean dragCamera;
        private boolean confirmExit;
        /**
         * Set only while the clipped body is drawn, so hit() trims rectangles to the visible body
         * area.
         */
        private boolean drawingBody;
        private int scroll;
        private int maxScroll;
        /**
         * Bumped by go() and when going offline. Reply callbacks compare the value they captured
         * and ignore results meant for a page that is no longer shown.
         */
        private int viewEpoch;
        private int menuScroll;
        /**
         * Identifies the newest loadPosts request. An older reply whose serial no longer matches
         * is discarded without touching the list.
         */
        private int loadSerial;
        /**
         * Paging cursor shared by posts, comments and notices. Whichever list loaded last owns it,
         * which holds because each page shows only one list.
         */
        private long cursor;
        /**
         * Camera zoom factor, kept between 1 and 4 by the slider mapping and by mouseScrolled.
         */
        private double zoom = 1.0;
        private String tooltip = "";
        private int mouseX;
        private int mouseY;
        private EditBox usernameBox;
        private EditBox locationBox;
        private GramTextBox captionBox;
        private GramTextBox commentBox;
        /**
         * Set while the photo source screen replaces this one, so removed() leaves drafts and
         * state intact for the return.
         */
        private boolean suspended;

        public GramScreen() {
                super(Component.literal("Gram"));
        }

        @Override
        protected void initFixed() {
                // Clears the suspended and disposed flags so the screen handles replies again. It
                // drops the wrapped-line caches because their widths come from sw(), which follows
                // the window size, and recreates the page widgets.
                suspended = false;
                disposed = false;
                layouts.clear();
                commentLines.clear();
                noticeLines.clear();
                rebuild();
                // The session starts only once per screen while online. A failed SESSION reply
                // resets started, so a later init or reconnect tries again.
                if (!started && GramClient.online()) startSession();
                // Probes the connection on every init, whether or not a session was started.
                GramClient.probe();
        }

        /**
         * Sends SESSION to learn whether an active account exists. No account leads to signup, and
         * an account leads to the feed with a fresh load.
         */
        private void startSession() {
                started = true;
                busy = true;
                GramClient.request("SESSION", "", "", "", "", List.of(), 0, false, reply -> {
                        if (disposed) return;
                        busy = false;
                        if (!reply.error().isEmpty()) {
                                started = false;
                                error = reply.error();
                        } else if (GramClient.active.isEmpty()) {
                                go(Page.SIGNUP);
                        } else {
                                go(Page.FEED);
                                loadPosts(false);
                        }
                });
        }

        /**
         * Going offline drops every piece of server data and bumps viewEpoch and loadSerial so
         * in-flight replies are ignored. Drafts and typed text are kept. Coming back online either
         * starts the first session or reloads the list on pages that show server data.
         */
        void connectionChanged(boolean wasOnline) {
                if (disposed) return;
                if (!GramClient.online()) {
                        busy = false;
                        loading = false;
                        dropdown = false;
                        deleting = "";
                        error = "";
                        viewEpoch++;
                        loadSerial++;
                        posts.clear();
                        layouts.clear();
                        comments.clear();
                        notices.clear();
                        pendingLikes.clear();
                        commentLines.clear();
                        noticeLines.clear();
                        GramCamera.close();
                } else if (!started) startSession();
                else if (!wasOnline) {
                        error = "";
                        // COMMENTS, NOTICES and DETAIL all go back to the feed here, because their
                        // ids or cursor may be stale after the outage; only PROFILE reloads
                        // itself.
                        if (page == Page.FEED || page == Page.PROFILE || page == Page.COMMENTS || page == Page.NOTICES || page == Page.DETAIL)
                                feed(page == Page.PROFILE);
                }
        }

        /**
         * Leaving CAMERA closes the camera. The epoch and serial bumps make pending replies for
         * the old page no-ops, loading is cleared so the new page can load at once, and the
         * widgets are rebuilt for the new page.
         */
        private void go(Page next) {
                if (page == Page.CAMERA && next != Page.CAMERA) GramCamera.close();
                page = next;
                scroll = 0;
                maxScroll = 0;
                dropdown = false;
                error = "";
                viewEpoch++;
                loading = false;
                loadSerial++;
                rebuild();
        }

        /**
         * Discards every widget and recreates only those the current page needs, recording each
         * body widget's offset. On EDITOR, with thumbSize 90, the caption box sits at offset 122
         * and the location box at 220.
         */
        private void rebuild() {
                clearWidgets();
                fieldOffsets.clear();
                usernameBox = null;
                locationBox = null;
                captionBox = null;
                commentBox = null;
                if (page == Page.SIGNUP) {
                        usernameBox = edit(UiText.tr("Usuario"), username, 20, 92, value -> username = value);
                } else if (page == Page.EDITOR) {
                        int thumb = thumbSize();
                        // Writes straight back into caption on every change, so the typed text
                        // survives a rebuild or a trip to the camera.
                        captionBox = new GramTextBox(font, sx() + 10, bodyTop() + thumb + 32, sw() - 20, 66, GramModel.MAX_CAPTION, caption, value -> caption = value);
                        addField(captionBox, thumb + 32);
                        locationBox = edit(UiText.tr("Ubicacion"), location, GramModel.MAX_LOCATION, thumb + 130, value -> location = value);
                } else if (page == Page.CAMERA) {
                        // Slider value 0..1 maps to zoom 1..4 through value = (zoom - 1) / 3. For
                        // example, zoom 2.5 gives 0.5, and applyValue turns 0.5 back into 1 + 0.5
                        // * 3 = 2.5.
                        AbstractSliderButton slider = new AbstractSliderButton(sx() + 22, bodyTop() + cameraSize() + 24, sw() - 44, 20, Component.empty(), (zoom - 1) / 3) {
                                {
                                        // Instance initialiser, so the zoom label is set as soon
                                        // as the slider exists rather than after the first drag.
                                        updateMessage();
                                }

                                @Override
                                protected void updateMessage() {
                                        setMessage(Component.literal(String.format(Locale.ROOT, "%.1fx", zoom)));
                                }

                                @Override
                                protected void applyValue() {
                                        zoom = 1 + value * 3;
                                }

                                @Override
                                public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                                        g.fill(getX(), getY() + 9, getX() + getWidth(), getY() + 11, LINE);
                                        // The handle is 8 pixels wide, so it travels across width
                                        // - 8 and stays inside the track at value 1.
                                        int handle = getX() + (int) (value * (getWidth() - 8));
                                        g.fill(handle, getY() + 5, handle + 8, getY() + 15, BLUE);
                                        g.drawString(font, getMessage(), getX() + getWidth() / 2 - font.width(getMessage()) / 2, getY() - 9, INK, false);
                                }
                        };
                        addField(slider, cameraSize() + 24);
                } else if (page == Page.COMMENTS) {
                        // The comment box sits in the fixed strip above the dock, outside the
                        // scrolling body. It is therefore not added to fieldOffsets and never
                        // moves with scroll.
                        commentBox = new GramTextBox(font, sx() + 8, dockY() - 51, sw() - 46, 42, GramModel.MAX_COMMENT, comment, value -> comment = value);
                        addRenderableWidget(commentBox);
                }
                positionFields();
        }

        /**
         * Builds a borderless single-line box at a body offset. The render methods draw its
         * visible background with inputBackground, and the responder copies each change into the
         * backing field.
         */
        private EditBox edit(String label, String value, int max, int offset, Consumer<String> changed) {
                EditBox box = new EditBox(font, sx() + 12, bodyTop() + offset, sw() - 24, 20, Component.literal(label));
                box.setMaxLength(max);
                box.setValue(value);
                box.setResponder(changed);
                box.setBordered(false);
                box.setTextColor(INK);
                box.setTextColorUneditable(MUTED);
                box.setTextShadow(false);
                addField(box, offset);
                return box;
        }

        private void addField(AbstractWidget field, int offset) {
                fieldOffsets.put(field, offset);
                addRenderableWidget(field);
        }

        /**
         * Called each frame and after every scroll. Each field's y is bodyTop() + offset - scroll,
         * so a widget at offset 92 sits 8 pixels above the body top when scroll is 100.
         */
        private void positionFields() {
                fieldOffsets.forEach((field, offset) -> field.setY(bodyTop() + offset - scroll));
        }

        /**
         * Shared wrapper for requests that should lock the UI. It sets busy, clears the old error,
         * then on reply either shows the error text or runs accepted. Once disposed, the callback
         * does nothing.
         */
        private void operation(String action, String account, String target, String text, String location, List<String> photos, long cursor, boolean flag, Consumer<GramModel.Reply> accepted) {
                busy = true;
                error = "";
                GramClient.request(action, account, target, text, location, photos, cursor, flag, reply -> {
                        if (disposed) return;
                        busy = false;
                        if (!reply.error().isEmpty()) error = reply.error();
                        else accepted.accept(reply);
                });
        }

        /**
         * Fetches FEED or PROFILE depending on the page, from the start or from cursor when
         * appending. The reply is applied only if it is still the newest load, the page has not
         * changed and the active account is the same.
         */
        private void loadPosts(boolean append) {
                if (loading) return;
                loading = true;
                error = "";
                int epoch = viewEpoch;
                int serial = ++loadSerial;
                String account = GramClient.active;
                String action = page == Page.PROFILE ? "PROFILE" : "FEED";
                GramClient.request(action, account, "", "", "", List.of(), append ? cursor : 0, false, reply -> {
                        // A serial mismatch means go() or feed() already reset loading, so nothing
                        // is left to undo.
                        if (disposed || serial != loadSerial) return;
                        if (epoch != viewEpoch || !account.equals(GramClient.active)) {
                                loading = false;
                                return;
                        }
                        loading = false;
                        if (!reply.error().isEmpty()) {
                                error = reply.error();
                                return;
                        }
                        // A fresh load replaces the list and the cached layouts and jumps back to
                        // the top.
                        if (!append) {
                                posts.clear();
                                layouts.clear();
                                scroll = 0;
                        }
                        // Skips posts whose id is already loaded, so pages that overlap after new
                        // posts arrive do not show duplicates.
                        for (GramModel.Post post : reply.posts()) if (posts.stream().noneMatch(old -> old.id().equals(post.id()))) posts.add(post);
                        // Trims the oldest posts beyond 64 and shifts scroll up by their heights
                        // so the visible posts stay in place. For example, scroll 500 minus a
                        // removed post of height 291 gives 209.
                        while (posts.size() > 64) {
                                GramModel.Post removed = posts.removeFirst();
                                scroll = Math.max(0, scroll - layout(removed).height());
                                layouts.remove(removed.id());
                                carousel.remove(removed.id());
                        }
                        cursor = reply.cursor();
                        more = reply.more();
                });
        }

        /**
         * Clears loading first so loadPosts is not blocked by a request that go() just orphaned.
         * Clearing posts makes the body show the loading text until the reply arrives.
         */
        private void feed(boolean profile) {
                loading = false;
                go(profile ? Page.PROFILE : Page.FEED);
                posts.clear();
                loadPosts(false);
        }

        /**
         * Trimmed usernames must be 3 to 20 letters, digits, dots or underscores. Valid names
         * upload the avatar first and then send CREATE with the avatar id as target, which stays
         * empty when no avatar was taken.
         */
        private void createAccount() {
                if (!username.trim().matches("[A-Za-z0-9_.]{3,20}")) {
                        go(Page.SIGNUP);
                        error = UiText.tr("Usa de 3 a 20 letras, numeros, puntos o guiones bajos.");
                        return;
                }
                uploadAvatar(avatar -> operation("CREATE", "", avatar, username.trim(), "", List.of(), 0, false, reply -> {
                        // The avatar now belongs to the new account, so only its local image is
                        // released.
                        keepAvatar();
                        username = "";
                        feed(false);
                }));
        }

        /**
         * Passes an empty media id straight on when no avatar draft exists, so account creation
         * also works without a photo.
         */
        private void uploadAvatar(Consumer<String> next) {
                if (avatarDraft == null) next.accept("");
                else uploadPhoto(avatarDraft, next);
        }

        /**
         * Reuses photo.remote if the photo was uploaded before, otherwise uploads and records the
         * id. On error next is never called, which stops any chain built on it.
         */
        private void uploadPhoto(Photo photo, Consumer<String> next) {
                if (!photo.remote.isEmpty()) {
                        next.accept(photo.remote);
                        return;
                }
                busy = true;
                error = "";
                GramClient.upload(photo.jpeg, reply -> {
                        if (disposed) return;
                        busy = false;
                        if (!reply.error().isEmpty()) {
                                error = reply.error();
                                return;
                        }
                        photo.remote = reply.media();
                        next.accept(photo.remote);
                });
        }

        /**
         * Uploads the draft photos one at a time by recursion, then publishes. With two photos the
         * calls run publish(0) → upload 0 → publish(1) → upload 1 → publish(2) → PUBLISH with both
         * remote ids. A failed upload ends the chain, and a retry skips photos that already have
         * remote ids.
         */
        private void publish(int index) {
                if (draft.isEmpty()) {
                        error = UiText.tr("Toma una foto antes de publicar.");
                        return;
                }
                if (index < draft.size()) {
                        uploadPhoto(draft.get(index), ignored -> publish(index + 1));
                        return;
                }
                operation("PUBLISH", GramClient.active, "", caption, location, draft.stream().map(p -> p.remote).toList(), 0, false, reply -> {
                        // After a successful publish the remote ids belong to the post, so only
                        // local handles are released and no DISCARD is sent.
                        for (Photo photo : draft) GramClient.releaseLocal(photo.local);
                        draft.clear();
                        caption = "";
                        location = "";
                        feed(false);
                });
        }

        /**
         * Marks the screen suspended before handing over to PhotoSourceScreen, so removed() keeps
         * the drafts. The callback either replaces the avatar draft or adds to the post draft. A
         * photo beyond MAX_PHOTOS has its local handle released at once.
         */
        private void startCamera(boolean avatar) {
                suspended = true;
                minecraft.setScreen(new PhotoSourceScreen(this, bytes -> {
                        Photo photo = new Photo(bytes, GramClient.local(bytes));
                        if (avatar) {
                                releaseAvatar();
                                avatarDraft = photo;
                                go(Page.AVATAR);
                        } else if (draft.size() < GramModel.MAX_PHOTOS) {
                                draft.add(photo);
                                go(Page.EDITOR);
                        } else GramClient.releaseLocal(photo.local);
                }, avatar));
        }

        /**
         * True only while the CAMERA page is shown, nothing is outstanding and the client is
         * online.
         */
        boolean cameraActive() {
                return page == Page.CAMERA && !busy && GramClient.online();
        }

        double cameraZoom() {
                return zoom;
        }

        /**
         * Ignores repeat presses while a capture is running. The success callback files the photo
         * like startCamera does and returns to cameraReturn, and the failure callback clears busy
         * and shows the message.
         */
        private void shutter() {
                if (busy || !GramClient.online()) return;
                busy = true;
                error = "";
                GramCamera.capture(bytes -> {
                        if (disposed) return;
                        busy = false;
                        Photo photo = new Photo(bytes, GramClient.local(bytes));
                        if (cameraAvatar) {
                                releaseAvatar();
                                avatarDraft = photo;
                        } else if (draft.size() < GramModel.MAX_PHOTOS) draft.add(photo);
                        else GramClient.releaseLocal(photo.local);
                        go(cameraReturn);
                }, message -> {
                        if (!disposed) {
                                busy = false;
                                error = message;
                        }
                });
        }

        /**
         * Swaps in the server's copy of any loaded post with the same id. Posts that are not
         * loaded are ignored.
         */
        private void updatePost(GramModel.Post post) {
                for (int i = 0; i < posts.size(); i++) if (posts.get(i).id().equals(post.id())) posts.set(i, post);
        }

        /**
         * Not routed through operation, so liking does not set busy and the rest of the UI stays
         * usable. The flag asks for the opposite of the current liked state, and the pending entry
         * is removed even if the screen was disposed or the account changed meanwhile.
         */
        private void like(GramModel.Post post) {
                if (!pendingLikes.add(post.id())) return;
                String account = GramClient.active;
                GramClient.request("LIKE", account, post.id(), "", "", List.of(), 0, !post.liked(), reply -> {
                        pendingLikes.remove(post.id());
                        if (disposed || !account.equals(GramClient.active)) return;
                        if (!reply.error().isEmpty()) error = reply.error();
                        else reply.posts().forEach(this::updatePost);
                });
        }

        /**
         * Remembers the originating page for back() and empties the old comment state before the
         * page switch, so the comments of another post never flash.
         */
        private void openComments(GramModel.Post post) {
                detailReturn = page;
                commentPost = post.id();
                comment = "";
                comments.clear();
                commentLines.clear();
                go(Page.COMMENTS);
                loadComments(false, false);
        }

        /**
         * With send set, posts the typed comment as COMMENT, otherwise loads COMMENTS. Either way
         * a non-append reply replaces the list, and replies for a page no longer shown are
         * ignored.
         */
        private void loadComments(boolean append, boolean send) {
                int epoch = viewEpoch;
                operation(send ? "COMMENT" : "COMMENTS", GramClient.active, commentPost, send ? comment : "", "", List.of(), append ? cursor : 0, false, reply -> {
                        if (epoch != viewEpoch) return;
                        if (!append) {
                                comments.clear();
                                commentLines.clear();
                                scroll = 0;
                        }
                        comments.addAll(reply.comments());
                        // Drops the oldest comments beyond 80, subtracting each row height max(44,
                        // 25 + lines * 10) from scroll; a three-line comment removes 55. Uncached
                        // rows are re-split at the same width renderComments uses.
                        while (comments.size() > 80) {
                                GramModel.Comment removed = comments.removeFirst();
                                List<FormattedCharSequence> lines = commentLines.remove(removed.id());
                                int count = lines == null ? font.split(Component.literal(removed.text()), sw() - 52).size() : lines.size();
                                scroll = Math.max(0, scroll - Math.max(44, 25 + count * 10));
                        }
                        cursor = reply.cursor();
                        more = reply.more();
                        reply.posts().forEach(this::updatePost);
                        // Clearing the text and rebuilding recreates the comment box empty after a
                        // successful send.
                        if (send) {
                                comment = "";
                                rebuild();
                        }
                });
        }

        /**
         * A fresh open switches to NOTICES and empties the lists, while append keeps them and
         * continues from cursor.
         */
        private void openNotices(boolean append) {
                if (!append) {
                        go(Page.NOTICES);
                        notices.clear();
                        noticeLines.clear();
                }
                int epoch = viewEpoch;
                operation("NOTICES", GramClient.active, "", "", "", List.of(), append ? cursor : 0, false, reply -> {
                        if (epoch != viewEpoch) return;
                        notices.addAll(reply.notices());
                        cursor = reply.cursor();
                        more = reply.more();
                });
        }

        /**
         * The page switch happens only when the POST reply succeeds, so a failed lookup leaves the
         * notices in place. DETAIL then shows just the returned posts with no load-more button.
         */
        private void openPost(String id) {
                operation("POST", GramClient.active, id, "", "", List.of(), 0, false, reply -> {
                        detailReturn = page;
                        go(Page.DETAIL);
                        posts.clear();
                        posts.addAll(reply.posts());
                        more = false;
                });
        }

        @Override
        protected void renderFixed(GuiGraphics g, int mx, int my, float partial) {
                // Draws the camera scene before anything else, so the panel paints over it.
                GramCamera.completedScene(g);
                mouseX = mx;
                mouseY = my;
                hits.clear();
                tooltip = "";
                int x = panelX();
                int y = panelY();
                int w = panelWidth();
                int h = panelHeight();
                // The CAMERA page dims the world less than other pages.
                g.fill(0, 0, width, height, page == Page.CAMERA ? 0x33000000 : 0x77000000);
                g.fill(x, y, x + w, y + h, 0xFF0C0D10);
                g.fill(x + 4, y + 4, x + w - 4, y + h - 4, 0xFF33353B);
                g.fill(sx(), sy(), sx() + sw(), dockY() + 28, 0xFFFFFFFF);
                g.fill(x + w / 2 - 19, y + 4, x + w / 2 + 19, y + 6, 0xFF71747D);
                icon(g, GramIcons.Icon.BACK, sx() + 2, sy(), 24, 20, UiText.tr("Volver"), this::back, true, INK, false);
                g.drawString(font, "Gram", sx() + 29, sy() + 6, INK, false);
                signal(g);
                header(g);
                // Offline mode throws away the hits the header just added, keeping only back and,
                // once the signal state is known, the retry button.
                if (!GramClient.online()) {
                        g.flush();
                        hits.clear();
                        tooltip = "";
                        hit(sx() + 2, sy(), 24, 20, UiText.tr("Volver"), this::back, true);
                        center(g, GramClient.signalKnown ? UiText.tr("Sin internet") : UiText.tr("Conectando..."), bodyTop() + 62, INK);
                        if (GramClient.signalKnown) {
                                paragraph(g, font.split(Component.literal(UiText.tr("Necesitas una red con cobertura para usar Gram.")), sw() - 32), sx() + 16, bodyTop() + 86, MUTED, false);
                                command(g, sx() + 20, dockY() - 34, sw() - 40, 24, UiText.tr("Reintentar"), GramClient::probe, false, true);
                        }
                        return;
                }
                // Moves the fields before drawing them, so a scroll change since the last frame is
                // already applied.
                positionFields();
                drawingBody = true;
                // Page content and body widgets are clipped to the body, and drawingBody makes
                // their hits clip the same way.
                beginClip(g, sx(), bodyTop(), sx() + sw(), bodyBottom());
                switch (page) {
                        case LOADING -> center(g, busy ? UiText.tr("Cargando...") : UiText.tr("Gram no disponible"), bodyTop() + 42, MUTED);
                        case SIGNUP -> signup(g);
                        case AVATAR -> avatar(g);
                        case FEED, PROFILE, DETAIL -> renderFeed(g);
                        case EDITOR -> editor(g);
                        case CAMERA -> camera(g);
                        case COMMENTS -> renderComments(g);
                        case NOTICES -> renderNotices(g);
                }
                // The comment box lies outside the body clip, so on COMMENTS the widgets are drawn
                // after the clip ends, over a white strip.
                if (page != Page.COMMENTS) renderWidgets(g, mx, my, partial);
                endClip(g);
                drawingBody = false;
                if (page == Page.COMMENTS) {
                        g.fill(sx(), dockY() - 56, sx() + sw(), dockY(), 0xFFFFFFFF);
                        renderWidgets(g, mx, my, partial);
                        // The send icon is enabled only when the comment has non-blank text.
                        icon(g, GramIcons.Icon.NEXT, sx() + sw() - 32, dockY() - 48, 26, 32, UiText.tr("Enviar comentario"), () -> loadComments(false, true), !comment.isBlank(), BLUE, false);
                }
                footer(g);
                if (!error.isEmpty()) {
                        g.fill(sx(), bodyBottom(), sx() + sw(), bodyBottom() + errorHeight(), 0xFFFFEFF1);
                        paragraph(g, font.split(Component.literal(UiText.system(error)), sw() - 16), sx() + 8, bodyBottom() + 3, 0xFFAC2942, false);
                }
                // The thumb length is span² / (span + maxScroll), at least 12. For span 200 and
                // maxScroll 300 that is 80, and at scroll 150 the thumb starts 120 * 150 / 300 =
                // 60 pixels below bodyTop.
                if (maxScroll > 0 && !dropdown) {
                        int span = bodyBottom() - bodyTop();
                        int thumb = Math.max(12, span * span / Math.max(1, span + maxScroll));
                        int start = bodyTop() + (span - thumb) * scroll / Math.max(1, maxScroll);
                        g.fill(sx() + sw() - 2, start, sx() + sw(), start + thumb, 0xFFAAB0BA);
                }
                g.fill(x + w / 2 - 22, y + h - 6, x + w / 2 + 22, y + h - 4, 0xFFA0A4AE);
                // The menu and modal come last and clear hits, so while either is open only its
                // own controls respond.
                if (dropdown) accountMenu(g);
                if (!deleting.isEmpty() || confirmExit) modal(g);
                if (!tooltip.isEmpty()) g.renderTooltip(font, Component.literal(tooltip), mx, my);
        }

        /**
         * Feed-like pages show the account name as a dropdown toggle and a refresh icon; other
         * pages show a fixed title. Refresh on DETAIL goes back to the feed instead of reloading a
         * single post.
         */
        private void header(GuiGraphics g) {
                int y = sy() + 23;
                if (page == Page.FEED || page == Page.PROFILE || page == Page.DETAIL) {
                        GramModel.Account account = GramClient.current();
                        String name = account == null ? "Gram" : account.name();
                        fitted(g, name, sx() + 9, y + 8, sw() - 66, INK);
                        GramIcons.draw(g, GramIcons.Icon.DOWN, sx() + sw() - 48, y + 12, INK, false);
                        // The toggle area stops 64 pixels short of the right edge, leaving room
                        // for the arrow and the refresh icon.
                        hit(sx() + 4, y, sw() - 64, 26, UiText.tr("Cambiar cuenta"), () -> dropdown = !dropdown, true);
                        icon(g, GramIcons.Icon.REFRESH, sx() + sw() - 29, y, 25, 26, UiText.tr("Actualizar"), () -> {
                                if (page == Page.DETAIL) feed(false);
                                else loadPosts(false);
                        }, !loading, INK, false);
                } else {
                        String title = switch (page) {
                                case SIGNUP -> UiText.tr("Crear cuenta");
                                case AVATAR -> UiText.tr("Foto de perfil");
                                case EDITOR -> UiText.tr("Nueva publicacion");
                                case CAMERA -> UiText.tr("Camara");
                                case COMMENTS -> UiText.tr("Comentarios");
                                case NOTICES -> UiText.tr("Notificaciones");
                                default -> "Gram";
                        };
                        fitted(g, title, sx() + 10, y + 8, sw() - 20, INK);
                }
                g.fill(sx(), bodyTop() - 1, sx() + sw(), bodyTop(), LINE);
        }

        /**
         * Draws four signal bars whose lit count comes from the link tier, with zero while
         * offline. The label reads "..." until the signal is known, then the tier label online,
         * SOS for the emergency-only tier, or a no-service text.
         */
        private void signal(GuiGraphics g) {
                int right = sx() + sw() - 10;
                int baseline = sy() + 16;
                int bars = GramClient.online() ? GramClient.link.tier().phoneBarCount() : 0;
                for (int i = 0; i < 4; i++) {
                        // Bar i is 3 pixels wide, placed 5 * i to the right, and 3 + 3i high, so
                        // the bars rise 3, 6, 9 and 12 pixels above the baseline.
                        g.fill(right - 18 + i * 5, baseline - 3 - i * 3, right - 15 + i * 5, baseline, i < bars ? INK : LINE);
                }
                // The roaming mark appears only when at least one bar is lit.
                if (BillingClient.roaming && bars > 0) g.drawString(font, "R", right - 23, sy() + 1, INK, false);
                String label = !GramClient.signalKnown ? "..." : GramClient.online() ? GramClient.link.tier().label() : GramClient.link.tier() == SignalTier.EMERGENCY_ONLY ? "SOS" : UiText.tr("Sin servicio");
                fitted(g, label, Math.max(sx() + 63, right - 25 - font.width(label)), sy() + 6, sw() - 100, INK);
        }

        /**
         * Draws only the static parts of the signup page. The username box is a widget at offset
         * 92, which lands inside the 26-pixel background drawn at 88.
         */
        private void signup(GuiGraphics g) {
                int y = bodyTop() - scroll;
                GramIcons.app(g, sx() + sw() / 2 - 22, y + 16, 44);
                center(g, UiText.tr("Nombre de usuario"), y + 73, INK);
                inputBackground(g, y + 88, 26);
                g.drawString(font, UiText.tr("3-20 caracteres"), sx() + 12, y + 120, MUTED, false);
                contentHeight(144);
        }

        /**
         * The picture and the take-photo button both open the camera for the avatar. The remove
         * button appears only while an avatar draft exists.
         */
        private void avatar(GuiGraphics g) {
                int y = bodyTop() - scroll;
                int size = Math.min(96, sw() - 40);
                int px = sx() + (sw() - size) / 2;
                GramClient.image(g, avatarDraft == null ? "" : avatarDraft.local, px, y + 20, size);
                hit(px, y + 20, size, size, UiText.tr("Tomar foto de perfil"), () -> startCamera(true), true);
                center(g, avatarExisting ? UiText.tr("Foto de perfil") : UiText.tr("Foto de perfil (opcional)"), y + size + 33, MUTED);
                command(g, sx() + 20, y + size + 53, sw() - 40, 24, UiText.tr("Tomar foto"), () -> startCamera(true), false, true);
                if (avatarDraft != null) command(g, sx() + 20, y + size + 85, sw() - 40, 22, UiText.tr("Quitar foto"), this::releaseAvatar, false, true);
                contentHeight(size + 120);
        }

        /**
         * Draws one slot per allowed photo, filled slots with a remove button and empty ones as
         * add buttons. thumbSize (sw - 30) / 2 leaves 10-pixel margins around and between two
         * slots.
         */
        private void editor(GuiGraphics g) {
                int y = bodyTop() + 10 - scroll;
                int size = thumbSize();
                for (int i = 0; i < GramModel.MAX_PHOTOS; i++) {
                        int px = sx() + 10 + i * (size + 10);
                        if (i < draft.size()) {
                                Photo photo = draft.get(i);
                                GramClient.image(g, photo.local, px, y, size);
                                final int index = i;
                                g.fill(px + size - 22, y, px + size, y + 22, 0xEFFFFFFF);
                                icon(g, GramIcons.Icon.CLOSE, px + size - 22, y, 22, 22, UiText.tr("Quitar foto"), () -> removeDraft(index), true, INK, false);
                        } else {
                                g.fill(px, y, px + size, y + size, 0xFFF3F4F7);
                                g.renderOutline(px, y, size, size, LINE);
                                GramIcons.draw(g, GramIcons.Icon.PLUS, px + size / 2, y + size / 2, BLUE, false);
                                hit(px, y, size, size, UiText.tr("Anadir foto"), () -> startCamera(false), true);
                        }
                }
                g.drawString(font, UiText.tr("Descripcion"), sx() + 10, y + size + 9, INK, false);
                // Character counter for the caption, compared with GramModel.MAX_CAPTION.
                g.drawString(font, caption.length() + "/" + GramModel.MAX_CAPTION, sx() + sw() - 53, y + size + 90, MUTED, false);
                g.drawString(font, UiText.tr("Ubicacion (opcional)"), sx() + 10, y + size + 100, INK, false);
                // Uses the unshifted bodyTop(), because y already includes the 10-pixel top
                // margin. The background at size + 126 sits 4 pixels above the location box at
                // size + 130.
                inputBackground(g, bodyTop() - scroll + size + 126, 26);
                contentHeight(size + 166);
        }

        /**
         * Draws the live camera view with rule-of-thirds guide lines. The hit has an empty action
         * and only supplies the tooltip that points to the right-click shutter.
         */
        private void camera(GuiGraphics g) {
                int size = cameraSize();
                int x = sx() + (sw() - size) / 2;
                int y = bodyTop() + 8 - scroll;
                GramCamera.draw(g, x, y, size);
                int third = size / 3;
                for (int i = 1; i < 3; i++) {
                        g.fill(x + i * third, y, x + i * third + 1, y + size, 0x33FFFFFF);
                        g.fill(x, y + i * third, x + size, y + i * third + 1, 0x33FFFFFF);
                }
                hit(x, y, size, size, UiText.tr("Tomar foto: clic derecho"), () -> {
                }, false);
                contentHeight(size + 53);
        }

        /**
         * The profile adds a 75-pixel header with the avatar, which can be clicked to change the
         * picture. Posts are stacked by their cached heights and drawn only when visible. The
         * content height passed on is y + scroll - bodyTop(), which does not depend on the current
         * scroll.
         */
        private void renderFeed(GuiGraphics g) {
                int y = bodyTop() - scroll;
                if (page == Page.PROFILE) {
                        GramModel.Account account = GramClient.current();
                        if (account != null) {
                                if (visible(y + 12, 48)) GramClient.image(g, account.avatar(), sx() + 10, y + 12, 48);
                                fitted(g, account.name(), sx() + 68, y + 20, sw() - 78, INK);
                                fitted(g, UiText.tr("Mis publicaciones"), sx() + 68, y + 36, sw() - 78, MUTED);
                                hit(sx() + 10, y + 12, 48, 48, UiText.tr("Cambiar foto de perfil"), () -> {
                                        avatarExisting = true;
                                        releaseAvatar();
                                        go(Page.AVATAR);
                                }, true);
                        }
                        y += 75;
                }
                if (posts.isEmpty()) {
                        center(g, loading ? UiText.tr("Cargando...") : UiText.tr("El feed esta vacio"), y + 62, MUTED);
                        if (!loading) GramIcons.draw(g, GramIcons.Icon.IMAGE, sx() + sw() / 2, y + 35, 0xFFACB2BD, false);
                        contentHeight(140);
                        return;
                }
                for (GramModel.Post post : posts) {
                        Layout layout = layout(post);
                        if (visible(y, layout.height)) renderPost(g, post, layout, y);
                        y += layout.height;
                }
                if (more && page != Page.DETAIL) {
                        command(g, sx() + 24, y + 8, sw() - 48, 24, loading ? UiText.tr("Cargando...") : UiText.tr("Cargar mas"), () -> loadPosts(true), false, !loading);
                        y += 48;
                }
                contentHeight(y + scroll - bodyTop());
        }

        /**
         * Computes each post's layout once. Height is header + photo (sw - 16) + 29 + 10 per
         * caption line + 23. For sw 200, no location and two caption lines: 35 + 184 + 29 + 20 +
         * 23 = 291.
         */
        private Layout layout(GramModel.Post p) {
                return layouts.computeIfAbsent(p.id(), ignored -> {
                        List<FormattedCharSequence> captionLines = p.caption().isEmpty() ? List.of() : font.split(Component.literal(p.caption()), sw() - 20);
                        List<FormattedCharSequence> locationLines = p.location().isEmpty() ? List.of() : font.split(Component.literal(p.location()), sw() - 54);
                        int header = 35 + locationLines.size() * 10;
                        return new Layout(captionLines, locationLines, header, header + (sw() - 16) + 29 + captionLines.size() * 10 + 23,
                                        DATE.format(Instant.ofEpochMilli(p.created())));
                });
        }

        /**
         * Draws one post row from the layout. Location lines are drawn at 0.85 scale under the
         * name, the photo is square at the panel width, and the action row sits 1 pixel below it.
         */
        private void renderPost(GuiGraphics g, GramModel.Post p, Layout layout, int y) {
                if (visible(y + 7, 25)) GramClient.image(g, p.avatar(), sx() + 9, y + 7, 25);
                fitted(g, p.name(), sx() + 42, y + 9, sw() - 52, INK);
                g.pose().pushPose();
                g.pose().translate(sx() + 42, y + 23, 0);
                g.pose().scale(0.85F, 0.85F, 1);
                paragraph(g, layout.location, 0, 0, MUTED, false);
                g.pose().popPose();
                int photoY = y + layout.header;
                int size = sw() - 16;
                // Clamps the stored carousel index to the post's current photo list before
                // indexing it.
                int index = Math.clamp(carousel.getOrDefault(p.id(), 0), 0, p.photos().size() - 1);
                if (visible(photoY, size)) GramClient.image(g, p.photos().get(index), sx() + 8, photoY, size);
                if (p.photos().size() > 1) {
                        int middle = photoY + size / 2 - 12;
                        if (index > 0) {
                                g.fill(sx() + 12, middle, sx() + 36, middle + 24, 0xEDFFFFFF);
                                icon(g, GramIcons.Icon.BACK, sx() + 12, middle, 24, 24, UiText.tr("Foto anterior"), () -> carousel.put(p.id(), index - 1), true, INK, false);
                        }
                        if (index < p.photos().size() - 1) {
                                g.fill(sx() + sw() - 36, middle, sx() + sw() - 12, middle + 24, 0xEDFFFFFF);
                                icon(g, GramIcons.Icon.NEXT, sx() + sw() - 36, middle, 24, 24, UiText.tr("Foto siguiente"), () -> carousel.put(p.id(), index + 1), true, INK, false);
                        }
                        g.fill(sx() + sw() - 44, photoY + 6, sx() + sw() - 14, photoY + 20, 0xDFFFFFFF);
                        g.drawString(font, (index + 1) + "/" + p.photos().size(), sx() + sw() - 39, photoY + 9, INK, false);
                }
                int actions = photoY + size + 1;
                // The heart is filled and red when liked, and disabled while a like for this post
                // is pending.
                icon(g, GramIcons.Icon.HEART, sx() + 7, actions, 25, 25, p.liked() ? UiText.tr("Quitar me gusta") : UiText.tr("Me gusta"), () -> like(p),
                                !pendingLikes.contains(p.id()), p.liked() ? RED : INK, p.liked());
                g.drawString(font, Integer.toString(p.likes()), sx() + 31, actions + 8, INK, false);
                // The comment icon moves right as the like count gets wider, but starts no closer
                // than 60 pixels from the left.
                int commentX = sx() + Math.max(60, 37 + font.width(Integer.toString(p.likes())));
                icon(g, GramIcons.Icon.COMMENT, commentX, actions, 25, 25, UiText.tr("Comentarios"), () -> openComments(p), true, INK, false);
                g.drawString(font, Integer.toString(p.comments()), commentX + 26, actions + 8, INK, false);
                // Only the owner sees the trash icon. Clearing focus stops a text field from
                // taking keys while the confirmation modal is up.
                if (p.owned()) icon(g, GramIcons.Icon.TRASH, sx() + sw() - 32, actions, 25, 25, UiText.tr("Borrar publicacion"), () -> {
                        deleting = p.id();
                        setFocused(null);
                }, true, MUTED, false);
                paragraph(g, layout.caption, sx() + 10, actions + 28, INK, true);
                g.drawString(font, layout.date, sx() + 10, y + layout.height - 15, MUTED, false);
                g.fill(sx(), y + layout.height - 1, sx() + sw(), y + layout.height, LINE);
        }

        /**
         * Each comment row is max(44, 25 + lines * 10) high, the same formula loadComments uses
         * when it trims old rows.
         */
        private void renderComments(GuiGraphics g) {
                int y = bodyTop() + 8 - scroll;
                if (comments.isEmpty()) center(g, busy ? UiText.tr("Cargando...") : UiText.tr("No hay comentarios"), y + 44, MUTED);
                for (GramModel.Comment c : comments) {
                        List<FormattedCharSequence> lines = commentLines.computeIfAbsent(c.id(), ignored -> font.split(Component.literal(c.text()), sw() - 52));
                        int rowHeight = Math.max(44, 25 + lines.size() * 10);
                        if (visible(y, rowHeight)) {
                                if (visible(y, 28)) GramClient.image(g, c.avatar(), sx() + 8, y, 28);
                                fitted(g, c.name(), sx() + 44, y + 2, sw() - 54, INK);
                                paragraph(g, lines, sx() + 44, y + 16, INK, true);
                        }
                        y += rowHeight;
                }
                if (more) {
                        command(g, sx() + 20, y + 8, sw() - 40, 24, UiText.tr("Cargar mas"), () -> loadComments(true, false), false, true);
                        y += 42;
                }
                contentHeight(y + scroll - bodyTop());
        }

        /**
         * Every notice is rendered as a like notice: the liker's name followed by a fixed
         * sentence. Rows are at least 58 high and open the liked post when clicked.
         */
        private void renderNotices(GuiGraphics g) {
                int y = bodyTop() + 10 - scroll;
                if (notices.isEmpty()) center(g, busy ? UiText.tr("Cargando...") : UiText.tr("No hay notificaciones"), y + 48, MUTED);
                for (GramModel.Notice n : notices) {
                        List<FormattedCharSequence> text = noticeLines.computeIfAbsent(n.id(), ignored -> font.split(
                                        Component.literal(n.name() + UiText.tr(" le ha dado me gusta a tu publicacion.")), sw() - 54));
                        int rowHeight = Math.max(58, text.size() * 10 + 27);
                        if (visible(y, rowHeight)) {
                                GramClient.image(g, n.avatar(), sx() + 8, y + 2, 30);
                                paragraph(g, text, sx() + 46, y + 3, INK, true);
                                g.drawString(font, DATE.format(Instant.ofEpochMilli(n.created())), sx() + 46, y + rowHeight - 17, MUTED, false);
                                hit(sx() + 4, y, sw() - 8, rowHeight, UiText.tr("Ver publicacion"), () -> openPost(n.post()), true);
                        }
                        y += rowHeight;
                }
                if (more) {
                        command(g, sx() + 20, y + 8, sw() - 40, 24, UiText.tr("Cargar mas"), () -> openNotices(true), false, true);
                        y += 42;
                }
                contentHeight(y + scroll - bodyTop());
        }

        /**
         * Draws the page's action bar, which bodyBottom reserves 34 pixels for, and then the
         * four-tab dock.
         */
        private void footer(GuiGraphics g) {
                int actionY = dockY() - 30;
                if (hasAction()) {
                        g.fill(sx(), actionY - 3, sx() + sw(), dockY(), 0xFFFFFFFF);
                        switch (page) {
                                case SIGNUP -> command(g, sx() + 10, actionY, sw() - 20, 24, UiText.tr("Continuar"), () -> {
                                        // Repeats the username rule from createAccount, so an
                                        // invalid name never reaches the avatar page.
                                        if (!username.trim().matches("[A-Za-z0-9_.]{3,20}")) {
                                                error = UiText.tr("Usa de 3 a 20 letras, numeros, puntos o guiones bajos.");
                                                return;
                                        }
                                        avatarExisting = false;
                                        go(Page.AVATAR);
                                }, true, !username.isBlank());
                                case AVATAR -> command(g, sx() + 10, actionY, sw() - 20, 24,
                                                avatarExisting ? UiText.tr("Guardar") : avatarDraft == null ? UiText.tr("Omitir") : UiText.tr("Crear cuenta"), () -> {
                                                        // An existing account uploads the new avatar and
                                                        // sends AVATAR, then returns to the profile.
                                                        if (avatarExisting) uploadAvatar(avatar -> operation("AVATAR", GramClient.active, avatar, "", "", List.of(), 0, false, reply -> {
                                                                keepAvatar();
                                                                feed(true);
                                                        }));
                                                        else createAccount();
                                                }, true, true);
                                case EDITOR -> command(g, sx() + 10, actionY, sw() - 20, 24, UiText.tr("Publicar"), () -> publish(0), true, !draft.isEmpty());
                                case CAMERA -> icon(g, GramIcons.Icon.CAMERA, sx() + sw() / 2 - 22, actionY - 1, 44, 28, UiText.tr("Tomar foto"), this::shutter, true, BLUE, false);
                                default -> {
                                }
                        }
                }
                g.fill(sx(), dockY(), sx() + sw(), dockY() + 28, 0xFFFFFFFF);
                g.fill(sx(), dockY(), sx() + sw(), dockY() + 1, LINE);
                boolean signedIn = !GramClient.active.isEmpty();
                // Each tab is sw / 4 wide and the last takes the remainder. For sw 250 the tabs
                // are 62, 62, 62 and 64 wide.
                int part = sw() / 4;
                icon(g, GramIcons.Icon.HOME, sx(), dockY() + 1, part, 27, UiText.tr("Feed"), () -> feed(false), signedIn, page == Page.FEED ? BLUE : INK, false);
                // Opens the camera when there is no draft, otherwise returns to the editor with
                // the draft kept.
                icon(g, GramIcons.Icon.PLUS, sx() + part, dockY() + 1, part, 27, UiText.tr("Nueva publicacion"), () -> {
                        if (draft.isEmpty()) startCamera(false);
                        else go(Page.EDITOR);
                }, signedIn, page == Page.EDITOR || page == Page.CAMERA ? BLUE : INK, false);
                icon(g, GramIcons.Icon.BELL, sx() + part * 2, dockY() + 1, part, 27, UiText.tr("Notificaciones"), () -> openNotices(false), signedIn,
                                page == Page.NOTICES ? BLUE : INK, false);
                icon(g, GramIcons.Icon.PERSON, sx() + part * 3, dockY() + 1, sw() - part * 3, 27, UiText.tr("Mi perfil"), () -> feed(true), signedIn,
                                page == Page.PROFILE ? BLUE : INK, false);
                // Red dot over the notices tab while GramClient.unread is positive.
                if (GramClient.unread > 0) g.fill(sx() + part * 2 + part / 2 + 5, dockY() + 4, sx() + part * 2 + part / 2 + 10, dockY() + 9, RED);
        }

        /**
         * Clears hits so only the menu responds, then lists as many accounts as fit. With 250
         * pixels between bodyTop and dockY that is (250 - 36) / 30 = 7 rows, and menuScroll is
         * clamped so the last page stays full.
         */
        private void accountMenu(GuiGraphics g) {
                hits.clear();
                tooltip = "";
                g.fill(sx(), bodyTop(), sx() + sw(), dockY(), 0x66000000);
                int visible = Math.min(GramClient.accounts.size(), Math.max(1, (dockY() - bodyTop() - 36) / 30));
                menuScroll = Math.clamp(menuScroll, 0, Math.max(0, GramClient.accounts.size() - visible));
                int y = bodyTop();
                int menuHeight = visible * 30 + 32;
                g.fill(sx() + 4, y, sx() + sw() - 4, y + menuHeight, 0xFFFFFFFF);
                for (int i = menuScroll; i < menuScroll + visible; i++) {
                        GramModel.Account account = GramClient.accounts.get(i);
                        boolean current = account.id().equals(GramClient.active);
                        if (current) g.fill(sx() + 5, y, sx() + sw() - 5, y + 30, 0xFFEAF4FB);
                        GramClient.image(g, account.avatar(), sx() + 10, y + 5, 20);
                        fitted(g, account.name(), sx() + 37, y + 11, sw() - 69, INK);
                        if (current) GramIcons.draw(g, GramIcons.Icon.CHECK, sx() + sw() - 19, y + 15, BLUE, false);
                        hit(sx() + 4, y, sw() - 8, 30, UiText.tr("Cambiar cuenta"), () -> {
                                dropdown = false;
                                // A successful SELECT discards the draft, including any uploaded
                                // photos, before loading the new account's feed.
                                operation("SELECT", account.id(), "", "", "", List.of(), 0, false, reply -> {
                                        abandonDraft();
                                        feed(false);
                                });
                        }, true);
                        y += 30;
                }
                GramIcons.draw(g, GramIcons.Icon.PLUS, sx() + 21, y + 16, BLUE, false);
                fitted(g, UiText.tr("Anadir cuenta"), sx() + 37, y + 12, sw() - 48, BLUE);
                hit(sx() + 4, y, sw() - 8, 32, UiText.tr("Anadir cuenta"), () -> {
                        username = "";
                        releaseAvatar();
                        go(Page.SIGNUP);
                }, GramClient.accounts.size() < GramModel.MAX_ACCOUNTS);
        }

        /**
         * One modal serves both the exit confirmation and the delete confirmation, and the exit
         * text wins when both are set. Cancel clears both flags.
         */
        private void modal(GuiGraphics g) {
                hits.clear();
                tooltip = "";
                g.fill(sx(), sy() + 20, sx() + sw(), dockY() + 28, 0xA5000000);
                int w = sw() - 20;
                int x = sx() + 10;
                int y = bodyTop() + Math.max(2, (bodyBottom() - bodyTop() - 106) / 2);
                g.fill(x, y, x + w, y + 106, 0xFFFFFFFF);
                paragraph(g, font.split(Component.literal(confirmExit ? UiText.tr("Salir y descartar el borrador?") : UiText.tr("Borrar esta publicacion?")), w - 20),
                                x + 10, y + 14, INK, false);
                command(g, x + 8, y + 66, (w - 24) / 2, 26, UiText.tr("Cancelar"), () -> {
                        deleting = "";
                        confirmExit = false;
                }, false, true);
                command(g, x + w / 2 + 4, y + 66, (w - 24) / 2, 26, confirmExit ? UiText.tr("Salir") : UiText.tr("Borrar"), () -> {
                        if (confirmExit) {
                                confirmExit = false;
                                // Leaving discards every draft photo and the avatar draft before
                                // going back to the phone home screen.
                                abandonDraft();
                                minecraft.setScreen(new PhoneScreen());
                        } else {
                                // Captures the id before the request, so the callback removes the
                                // right post. In DETAIL the only post is gone, so it returns to
                                // the feed.
                                String id = deleting;
                                operation("DELETE", GramClient.active, id, "", "", List.of(), 0, false, reply -> {
                                        deleting = "";
                                        posts.removeIf(p -> p.id().equals(id));
                                        layouts.remove(id);
                                        if (page == Page.DETAIL) feed(false);
                                });
                        }
                }, true, true);
        }

        /**
         * The hover highlight appears only when the icon is usable. Disabled icons are drawn grey
         * and get no hit.
         */
        private void icon(GuiGraphics g, GramIcons.Icon icon, int x, int y, int w, int h, String label, Runnable action, boolean enabled, int color, boolean filled) {
                if (inside(mouseX, mouseY, x, y, w, h) && enabled && !busy) g.fill(x, y, x + w, y + h, 0x11808080);
                GramIcons.draw(g, icon, x + w / 2, y + h / 2, enabled ? color : 0xFFBAC0C8, filled);
                hit(x, y, w, h, label, action, enabled);
        }

        /**
         * Primary buttons turn pale while disabled or busy and show a saving label while busy. The
         * text only shrinks to fit: a 120-pixel label on a 100-pixel button is scaled by 92 / 120
         * ≈ 0.77.
         */
        private void command(GuiGraphics g, int x, int y, int w, int h, String label, Runnable action, boolean primary, boolean enabled) {
                g.fill(x, y, x + w, y + h, primary ? enabled && !busy ? BLUE : 0xFFB7C6D2 : 0xFFF0F2F5);
                String text = busy && primary ? UiText.tr("Guardando...") : label;
                float scale = Math.min(1, (w - 8f) / Math.max(1, font.width(text)));
                g.pose().pushPose();
                g.pose().translate(x + w / 2f, y + (h - 8) / 2f, 0);
                g.pose().scale(scale, scale, 1);
                g.drawString(font, text, -font.width(text) / 2, 0, primary ? 0xFFFFFFFF : INK, false);
                g.pose().popPose();
                hit(x, y, w, h, label, action, enabled);
        }

        /**
         * Registers nothing when disabled or busy. During body drawing the rectangle is trimmed to
         * the body, so a control scrolled half out of view is clickable only on its visible part,
         * and one fully out of view not at all.
         */
        private void hit(int x, int y, int w, int h, String label, Runnable action, boolean enabled) {
                if (!enabled || busy) return;
                int top = drawingBody ? Math.max(y, bodyTop()) : y;
                int bottom = drawingBody ? Math.min(y + h, bodyBottom()) : y + h;
                if (bottom <= top) return;
                hits.add(new Hit(x, top, w, bottom - top, action));
                if (inside(mouseX, mouseY, x, top, w, bottom - top)) tooltip = label;
        }

        private void inputBackground(GuiGraphics g, int y, int h) {
                g.fill(sx() + 8, y, sx() + sw() - 8, y + h, 0xFFF3F4F7);
                g.renderOutline(sx() + 8, y, sw() - 16, h, LINE);
        }

        /**
         * Scales the text down, never up, so it fits available. Max(1, width) avoids dividing by
         * zero for empty text.
         */
        private void fitted(GuiGraphics g, String text, int x, int y, int available, int color) {
                float scale = Math.min(1, (float) available / Math.max(1, font.width(text)));
                g.pose().pushPose();
                g.pose().translate(x, y, 0);
                g.pose().scale(scale, scale, 1);
                g.drawString(font, text, 0, 0, color, false);
                g.pose().popPose();
        }

        /**
         * Keeps centred text at least 8 pixels from the left edge when it is wider than the panel.
         */
        private void center(GuiGraphics g, String text, int y, int color) {
                fitted(g, text, sx() + Math.max(8, (sw() - font.width(text)) / 2), y, sw() - 16, color);
        }

        /**
         * Lines are 10 pixels apart. With cull set, lines outside the body are skipped but still
         * advance y.
         */
        private void paragraph(GuiGraphics g, List<FormattedCharSequence> lines, int x, int y, int color, boolean cull) {
                for (FormattedCharSequence line : lines) {
                        if (!cull || visible(y, 10)) g.drawString(font, line, x, y, color, false);
                        y += 10;
                }
        }

        /**
         * True when the span [y, y + h) overlaps the body vertically.
         */
        private boolean visible(int y, int h) {
                return y + h > bodyTop() && y < bodyBottom();
        }

        /**
         * maxScroll is the content height beyond the viewport. 500 pixels of content in a
         * 300-pixel body gives 200, and scroll is clamped into range so shrinking content never
         * leaves blank space.
         */
        private void contentHeight(int h) {
                maxScroll = Math.max(0, h - (bodyBottom() - bodyTop()));
                scroll = Math.clamp(scroll, 0, maxScroll);
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
                // Mouse coordinates are converted with fixed() before testing against hits, which
                // are stored in layout coordinates.
                double fx = fixed(x);
                double fy = fixed(y);
                if (button == 0) {
                        // Iterates a reversed copy, so the last-registered control, such as a menu
                        // row drawn over the feed, takes the click.
                        for (Hit hit : List.copyOf(hits).reversed()) {
                                if (inside(fx, fy, hit.x, hit.y, hit.w, hit.h)) {
                                        hit.action.run();
                                        return true;
                                }
                        }
                        // A left click that misses every menu row closes the dropdown and is
                        // consumed.
                        if (dropdown) {
                                dropdown = false;
                                return true;
                        }
                }
                if (!GramClient.online()) return true;
                // While a modal is open or a request is outstanding, clicks go nowhere else.
                if (!deleting.isEmpty() || confirmExit || busy) return true;
                // Inside the viewfinder a right click takes the photo and a left click starts
                // turning the player by drag.
                if (page == Page.CAMERA && inside(fx, fy, sx() + (sw() - cameraSize()) / 2, bodyTop() + 8 - scroll, cameraSize(), cameraSize())) {
                        if (button == 1) {
                                shutter();
                                return true;
                        }
                        if (button == 0) {
                                dragCamera = true;
                                return true;
                        }
                }
                // Widgets get clicks only inside the body, or on COMMENTS inside the input strip
                // above the dock.
                boolean inputArea = inside(fx, fy, sx(), bodyTop(), sw(), bodyBottom() - bodyTop()) || page == Page.COMMENTS && fy >= dockY() - 54 && fy < dockY();
                return inputArea && super.mouseClicked(x, y, button);
        }

        @Override
        public boolean mouseReleased(double x, double y, int button) {
                // Any button release ends a camera drag.
                dragCamera = false;
                return super.mouseReleased(x, y, button);
        }

        @Override
        public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
                if (!GramClient.online()) return true;
                // Turns the player by the drag delta, converted to layout scale and multiplied by
                // 1.5.
                if (dragCamera && page == Page.CAMERA && button == 0 && minecraft.player != null) {
                        minecraft.player.turn(fixed(dx) * 1.5, fixed(dy) * 1.5);
                        return true;
                }
                return super.mouseDragged(x, y, button, dx, dy);
        }

        /**
         * While the dropdown is open the wheel scrolls the menu, and accountMenu clamps the result
         * on the next frame. Widgets may take the wheel first; otherwise the camera zooms by 0.25
         * per notch within 1..4, and other pages scroll 28 pixels per notch.
         */
        @Override
        public boolean mouseScrolled(double x, double y, double dx, double dy) {
                if (!GramClient.online()) return true;
                if (dropdown) {
                        menuScroll = Math.max(0, menuScroll - (int) dy);
                        return true;
                }
                if (!deleting.isEmpty() || confirmExit) return true;
                if (super.mouseScrolled(x, y, dx, dy)) return true;
                if (inside(fixed(x), fixed(y), sx(), bodyTop(), sw(), bodyBottom() - bodyTop())) {
                        if (page == Page.CAMERA) {
                                zoom = Math.clamp(zoom + dy * 0.25, 1, 4);
                                // Rebuilding recreates the slider, so its position and label
                                // follow the new zoom.
                                rebuild();
                        } else {
                                scroll = Math.clamp(scroll - (int) (dy * 28), 0, maxScroll);
                                positionFields();
                        }
                        return true;
                }
                return false;
        }

        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
                // Escape always routes through back(), even offline, so the app can still be left.
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                        back();
                        return true;
                }
                if (!GramClient.online()) return true;
                // Space takes a photo on the camera page; shutter itself ignores the press while
                // busy.
                if (page == Page.CAMERA && key == GLFW.GLFW_KEY_SPACE) {
                        shutter();
                        return true;
                }
                if (busy || dropdown || !deleting.isEmpty() || confirmExit) return true;
                return super.keyPressed(key, scan, modifiers);
        }

        @Override
        public boolean charTyped(char character, int modifiers) {
                // Typing is swallowed whenever the text fields should not change: offline, busy,
                // or with a menu or modal open.
                if (!GramClient.online() || busy || dropdown || !deleting.isEmpty() || confirmExit) return true;
                return super.charTyped(character, modifiers);
        }

        /**
         * Undoes the innermost state first: nothing while busy, then the dropdown, then the modal,
         * then a page-specific step back.
         */
        private void back() {
                if (busy) return;
                if (dropdown) {
                        dropdown = false;
                        return;
                }
                if (!deleting.isEmpty() || confirmExit) {
                        deleting = "";
                        confirmExit = false;
                        return;
                }
                switch (page) {
                        case CAMERA -> go(cameraReturn);
                        case COMMENTS -> {
                                // Returns to whichever list opened the comments.
                                if (detailReturn == Page.PROFILE) feed(true);
                                else feed(false);
                        }
                        case DETAIL -> {
                                if (detailReturn == Page.NOTICES) openNotices(false);
                                else feed(false);
                        }
                        case AVATAR -> {
                                // An avatar change goes back to the profile, while the signup flow
                                // goes back to the username step.
                                if (avatarExisting) feed(true);
                                else go(Page.SIGNUP);
                        }
                        case SIGNUP -> {
                                // Without any account, backing out of signup closes the app
                                // instead of showing an empty feed.
                                if (GramClient.active.isEmpty()) onClose();
                                else feed(false);
                        }
                        // onClose may ask to confirm discarding a draft instead of closing at
                        // once.
                        case LOADING, FEED -> onClose();
                        default -> feed(false);
                }
        }

        /**
         * Rebuilds after removing the photo so the editor widgets are recreated.
         */
        private void removeDraft(int index) {
                discard(draft.remove(index));
                rebuild();
        }

        private void releaseAvatar() {
                if (avatarDraft == null) return;
                discard(avatarDraft);
                avatarDraft = null;
        }

        /**
         * The uploaded avatar now belongs to the account, so only the local image is freed and no
         * DISCARD is sent.
         */
        private void keepAvatar() {
                if (avatarDraft != null) GramClient.releaseLocal(avatarDraft.local);
                avatarDraft = null;
        }

        /**
         * Always frees the local image. An already uploaded photo also gets a DISCARD request when
         * a connection exists; it bypasses operation, so busy is not set and the reply is ignored.
         */
        private void discard(Photo photo) {
                GramClient.releaseLocal(photo.local);
                if (!photo.remote.isEmpty() && minecraft.getConnection() != null) {
                        GramClient.request("DISCARD", "", photo.remote, "", "", List.of(), 0, false, ignored -> {
                        });
                }
        }

        /**
         * Drops both the post draft and the avatar draft together with the typed caption and
         * location.
         */
        private void abandonDraft() {
                for (Photo photo : draft) discard(photo);
                draft.clear();
                releaseAvatar();
                caption = "";
                location = "";
        }

        @Override
        public void onClose() {
                // Closing is refused while a request is outstanding. With unsent drafts the exit
                // modal asks first.
                if (busy) return;
                if (draft.isEmpty() && avatarDraft == null) minecraft.setScreen(new PhoneScreen());
                else confirmExit = true;
        }

        @Override
        public void removed() {
                // Removal during startCamera's hand-off keeps everything. Any other removal marks
                // the screen disposed so late callbacks do nothing, discards drafts and closes the
                // camera.
                if (suspended) return;
                disposed = true;
                abandonDraft();
                GramCamera.close();
        }

        @Override
        public boolean isPauseScreen() {
                return false;
        }

        private double fixed(double value) {
                // Converts a coordinate at the current GUI scale to layout units, which match GUI
                // scale 2 one to one. At GUI scale 3, 100 becomes 150.
                return value * minecraft.getWindow().getGuiScale() / 2.0;
        }

        private static boolean inside(double x, double y, int left, int top, int width, int height) {
                // Half-open test: the left and top edges are inside, the right and bottom edges
                // are not.
                return x >= left && x < left + width && y >= top && y < top + height;
        }

        private int panelWidth() {
                // The panel has a 2:3 shape, at most 292 wide and within 12 pixels of the window.
                // A 400 × 300 window gives min(292, 388, 192) = 192 wide and 288 high.
                return Math.min(292, Math.min(width - 12, (height - 12) * 2 / 3));
        }

        private int panelHeight() {
                return panelWidth() * 3 / 2;
        }

        private int panelX() {
                return (width - panelWidth()) / 2;
        }

        private int panelY() {
                return (height - panelHeight()) / 2;
        }

        /**
         * The screen area is inset 10 pixels inside the panel frame on each side.
         */
        private int sx() {
                return panelX() + 10;
        }

        private int sy() {
                return panelY() + 10;
        }

        private int sw() {
                return panelWidth() - 20;
        }

        private int bodyTop() {
                // The 54 pixels below sy() hold the status row and the page header.
                return sy() + 54;
        }

        private int dockY() {
                // The dock occupies the 28 pixels starting here, above the panel's bottom frame.
                return panelY() + panelHeight() - 38;
        }

        private int bodyBottom() {
                // The body ends above the action bar (34 pixels) or the comment input (57 pixels),
                // and above the error banner when one is shown.
                return dockY() - (hasAction() ? 34 : page == Page.COMMENTS ? 57 : 0) - errorHeight();
        }

        private int errorHeight() {
                // Each wrapped error line takes 10 pixels plus 6 of padding. The font check covers
                // calls made before the screen has a font.
                return error.isEmpty() || font == null ? 0 : font.split(Component.literal(UiText.system(error)), sw() - 16).size() * 10 + 6;
        }

        private int thumbSize() {
                return (sw() - 30) / 2;
        }

        private int cameraSize() {
                // Leaves 94 pixels under the viewfinder for the zoom slider and the shutter bar,
                // but keeps it at least 48 pixels and no wider than the photo width.
                return Math.min(sw() - 16, Math.max(48, dockY() - bodyTop() - 94));
        }

        private boolean hasAction() {
                // Pages listed here draw a footer action bar, and bodyBottom shrinks to make room
                // for it.
                return page == Page.SIGNUP || page == Page.AVATAR || page == Page.EDITOR || page == Page.CAMERA;
        }
}
