/*
 * Runs the phone messaging app as one screen that switches among five views: inbox, contacts,
 * operator profiles, new-profile form and a single thread. Every server exchange goes through
 * request, which tags the call with the current viewToken and a fresh queryToken so that late
 * replies are dropped. tick polls the active view every five seconds while no request is pending,
 * and polls at once when MessagesClient.revision or the offline state changes. A scope other than
 * Long.MIN_VALUE turns on operator behaviour: profiles, SMS sending and the allow-replies toggle.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.messages.MessageModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class MessagesScreen extends PhoneAppScreen {
    private enum View { INBOX, CONTACTS, PROFILES, NEW_PROFILE, THREAD }

    /**
     * Passed unchanged to every MessagesClient request, query, upload and avatar call.
     */
    private final long scope;
    private View view = View.INBOX;
    private List<MessageModel.Summary> chats = List.of();
    private List<MessageModel.Contact> contacts = List.of();
    private List<MessageModel.Profile> profiles = List.of();
    private List<MessageModel.Message> messages = List.of();
    private MessageModel.Summary chat;
    private MessageModel.Profile profile;
    private MessageModel.Contact recipient;
    /**
     * listPage and contactPage are the cursors sent with LIST and CONTACTS, and listNext and
     * contactNext are the cursors that came back, where 0 hides the forward pager button; before
     * is the thread cursor sent (0 means newest) and older is the thread reply's cursor for
     * earlier messages.
     */
    private int scroll, maxScroll, listPage, listNext, contactPage, contactNext, before, older;
    /**
     * viewToken grows on every view change and on final close, and queryToken grows on every
     * request; a reply is applied only if both still match the values captured when it was sent.
     */
    private int viewToken, queryToken;
    /**
     * nextPoll is a wall-clock time in milliseconds, and 0 makes the next tick poll at once;
     * revision is the last seen value of MessagesClient.revision.
     */
    private long nextPoll, revision;
    /**
     * respondible is the allow-replies flag sent with each request, verified belongs to the
     * profile form, and wasOffline is the offline state seen on the previous tick.
     */
    private boolean querying, respondible = true, verified, wasOffline;
    /**
     * draft outlives widget rebuilds because the composer writes every edit back to it; localPhoto
     * is a preview handle from GramClient.local that releaseDraftPhoto must hand back.
     */
    private String draft = "", profileName = "", profilePhoto = "", localPhoto = "";
    private GramTextBox composer;

    public MessagesScreen(Screen parent) { this(parent, Long.MIN_VALUE); }
    public MessagesScreen(Screen parent, BlockPos pos) { this(parent, pos.asLong()); }

    private MessagesScreen(Screen parent, long scope) {
        // The player's phone gets a translated title, and a block scope always shows SMS.
        super(scope == Long.MIN_VALUE ? UiText.tr("Mensajes") : "SMS", parent);
        this.scope = scope;
    }

    // Long.MIN_VALUE is the player's own phone; any other scope is a block position opened as admin
    private boolean admin() { return scope != Long.MIN_VALUE; }
    /**
     * The signal indicator is drawn only on the player's own phone.
     */
    @Override void status(GuiGraphics g) { if (!admin()) signal(g); }

    @Override
    protected void initFixed() {
        widgets();
        // Zero forces a load on the first tick after the screen opens or resizes.
        nextPoll = 0L;
        if (!admin() && minecraft.getConnection() != null) GramClient.probe();
    }

    /**
     * Rebuilds only the widgets the current view needs. composer is reset to null because
     * mouseScrolled uses it to decide whether the wheel belongs to the text box.
     */
    private void widgets() {
        clearWidgets();
        composer = null;
        // No composer is created when replies are not allowed, so the text box disappears with the
        // send button.
        if (view == View.THREAD && canReply()) {
            composer = addRenderableWidget(new GramTextBox(font, sx() + 8, bottom() - 48, sw() - 46,
                    40, 1000, draft, value -> draft = value));
        }
        if (view == View.NEW_PROFILE) {
            field(UiText.tr("Nombre del perfil"), profileName, top() + 115, 32, value -> profileName = value);
        }
    }

    /**
     * && binds tighter than ||, so an operator can always reply. A player can reply only while
     * online, and only in a new thread (chat is null) or a chat that allows replies.
     */
    private boolean canReply() {
        return admin() || !MessagesClient.offline() && (chat == null || chat.respondible());
    }

    /**
     * Bumping viewToken invalidates any reply still in flight for the old view. Zero nextPoll lets
     * the next tick load the new view unless the caller has already started a locked load.
     */
    private void change(View next) {
        view = next;
        viewToken++;
        scroll = 0;
        error = "";
        busy = false;
        querying = false;
        nextPoll = 0L;
        widgets();
    }

    /**
     * lock sets busy, which blocks send and polling until the reply arrives; querying alone only
     * blocks polling.
     */
    private void request(String action, String target, String to, String text, String name,
            String photo, boolean verified, boolean respondible, int cursor, boolean lock,
            Consumer<MessageModel.Reply> done) {
        int token = viewToken;
        int request = ++queryToken;
        if (lock) busy = true;
        querying = true;
        MessagesClient.request(scope, action, target, to, text, name, photo, verified, respondible, cursor,
                reply -> {
                    // For example, if a thread is opened with viewToken 3 and the user backs out
                    // to the inbox (token 4) before the reply arrives, the thread reply is
                    // ignored. A newer request in the same view also makes an older reply ignored.
                    if (token != viewToken || request != queryToken) return;
                    querying = false;
                    busy = false;
                    if (!reply.error().isEmpty()) {
                        // While the player is offline, errors are hidden rather than shown; in
                        // either case the next poll is delayed by five seconds.
                        error = !admin() && MessagesClient.offline() ? "" : BillingText.error(reply.error());
                        nextPoll = System.currentTimeMillis() + 5_000L;
                        return;
                    }
                    error = "";
                    done.accept(reply);
                });
    }

    /**
     * Read-only shortcut: blank text fields, verified false, respondible true.
     */
    private void query(String action, String target, int cursor, boolean lock,
            Consumer<MessageModel.Reply> done) {
        request(action, target, "", "", "", "", false, true, cursor, lock, done);
    }

    private void loadInbox(boolean lock) {
        query("LIST", "", listPage, lock, reply -> {
            chats = reply.chats(); profiles = reply.profiles(); listNext = reply.cursor();
            // LIST also brings the player's first contact page. A full page of 100 is taken to
            // mean more exist, so the next cursor is set to 100.
            if (!admin()) { contacts = reply.contacts(); contactPage = 0; contactNext = contacts.size() == 100 ? 100 : 0; }
        });
    }

    private void loadContacts(boolean lock) {
        query("CONTACTS", "", contactPage, lock, reply -> { contacts = reply.contacts(); contactNext = reply.cursor(); });
    }

    /**
     * canReply is recorded before the call so that widgets are rebuilt only when the reply changes
     * whether the player may reply, for example when the operator turns replies off.
     */
    private void loadThread(boolean lock) {
        if (chat == null) return;
        boolean previous = canReply();
        query("THREAD", chat.id(), before, lock, reply -> {
            if (reply.chat() != null) chat = reply.chat();
            messages = reply.messages(); older = reply.cursor();
            // An operator's background polls leave respondible alone, so a toggle the operator has
            // just changed in the thread is not overwritten; only locked loads refresh it.
            if (!admin() || lock) respondible = chat.respondible();
            if (previous != canReply()) widgets();
        });
    }

    @Override
    public void tick() {
        long now;
        // canReply depends on the offline state, so a change rebuilds widgets to add or remove the
        // composer.
        if (!admin() && wasOffline != MessagesClient.offline()) {
            wasOffline = MessagesClient.offline();
            error = ""; nextPoll = 0L; widgets();
        }
        now = System.currentTimeMillis();
        if (revision != MessagesClient.revision) { revision = MessagesClient.revision; nextPoll = 0L; }
        // Nothing is polled while a request is pending, so replies never overlap.
        if (busy || querying || now < nextPoll) return;
        // The thread is polled only while its newest page is shown (before is 0), so a page of
        // older messages is not replaced.
        nextPoll = now + 5_000L; if (view == View.INBOX || view == View.PROFILES) loadInbox(false);
        else if (view == View.CONTACTS) loadContacts(false);
        else if (view == View.THREAD && before == 0) loadThread(false);
    }

    /**
     * The matching operator profile comes from the loaded profiles list and is null if none
     * matches. change runs before loadThread so the new viewToken is the one captured.
     */
    private void open(MessageModel.Summary summary) {
        chat = summary; recipient = null;
        profile = profiles.stream().filter(value -> value.id().equals(summary.profile())).findFirst().orElse(null);
        draft = ""; messages = List.of(); before = older = 0; respondible = summary.respondible();
        change(View.THREAD); loadThread(true);
    }

    /**
     * Nothing is fetched here: the thread stays empty until the first send creates the chat.
     */
    private void newThread(MessageModel.Contact contact) {
        recipient = contact; chat = null; messages = List.of(); draft = "";
        before = older = 0; respondible = true; change(View.THREAD);
    }

    private String threadName() { return chat != null ? chat.name() : recipient == null ? UiText.tr("Mensaje") : recipient.name(); }

    private void send() {
        if (!canReply() || draft.isBlank() || busy) return;
        // Operators always send SMS from the selected profile. A player sends SEND for a new
        // thread and REPLY once a chat exists, with the chat id as the target.
        String action = admin() ? "SMS" : (chat == null ? "SEND" : "REPLY");
        String target = admin() ? (profile == null ? "" : profile.id()) : (chat == null ? "" : chat.id());
        String to = chat != null ? chat.peer() : (recipient == null ? "" : recipient.id());
        request(action, target, to, draft, "", "", false, respondible, 0, true, reply -> {
            // The reply's chat replaces the current one, so after the first message of a new
            // thread later sends use REPLY.
            chat = reply.chat(); messages = reply.messages(); older = reply.cursor(); before = 0;
            scroll = 0; draft = ""; widgets(); nextPoll = System.currentTimeMillis() + 5_000L;
        });
    }

    private void createProfile() {
        // On success the new profile becomes the selected sender and the form is cleared. The view
        // moves to contacts so a recipient can be picked for it.
        request("PROFILE", "", "", "", profileName, profilePhoto, verified, true, 0, true,
                reply -> { profiles = reply.profiles(); profile = reply.profile(); releaseDraftPhoto(); profileName = ""; profilePhoto = ""; verified = false; change(View.CONTACTS); loadContacts(true); });
    }

    private void chooseAvatar() {
        // The preview is created locally at once. The server is first asked to DISCARD the earlier
        // draft and only then gets the upload. busy stays true across both calls, and the returned
        // media id becomes the profilePhoto sent by createProfile.
        minecraft.setScreen(new AvatarPickerScreen(this, values -> {
            releaseDraftPhoto();
            localPhoto = GramClient.local(values);
            busy = true;
            profilePhoto = "";
            MessagesClient.query(scope, "DISCARD", "", 0, discarded -> {
                if (!discarded.error().isEmpty()) {
                    busy = false; error = discarded.error(); return;
                }
                MessagesClient.upload(scope, values, reply -> {
                    busy = false;
                    if (reply.error().isEmpty()) {
                        profilePhoto = reply.media();
                        error = "";
                    } else {
                        profilePhoto = "";
                        error = reply.error();
                    }
                });
            });
        }));
    }

    private void releaseDraftPhoto() {
        if (!localPhoto.isEmpty()) GramClient.releaseLocal(localPhoto);
        localPhoto = "";
    }

    @Override void content(GuiGraphics g, float partial) {
        switch (view) {
            case INBOX -> inbox(g);
            case CONTACTS -> contacts(g);
            case PROFILES -> profiles(g);
            case NEW_PROFILE -> profileForm(g);
            case THREAD -> thread(g);
        }
    }

    /**
     * Lays out a header action, then a clipped list of 48 px chat rows, followed for players by 36
     * px contact rows, with the pager and contacts button beneath.
     */
    private void inbox(GuiGraphics g) {
        int y = top() + 4, clipTop = top() + 36, clipBottom = bottom() - 25;
        if (admin()) {
            command(g, sx() + 8, y, sw() - 48, UiText.tr("Mandar SMS"), () -> change(View.PROFILES));
            icon(g, GramIcons.Icon.PERSON, sx() + sw() - 36, y, 28, 26, UiText.tr("Perfiles de operadora"), () -> change(View.PROFILES));
        } else {
            command(g, sx() + 8, y, sw() - 16, UiText.tr("Chat grupal"), () -> minecraft.setScreen(PhoneScreen.groupChat()));
        }
        y = clipTop - scroll;
        beginClip(g, sx(), clipTop, sx() + sw(), clipBottom);
        // Holds the peers of player-to-player chats, so that a contact who already has a chat is
        // not listed again below.
        Set<String> contactsAsChats = new HashSet<>();
        for (MessageModel.Summary item : chats) {
            if (!item.operator()) contactsAsChats.add(item.peer());
            // Rows outside the clip band are skipped but still advance y, which keeps the total
            // height correct for maxScroll.
            if (y + 48 > clipTop && y < clipBottom) chatRow(g, item, y, clipTop, clipBottom);
            y += 48;
        }
        if (!admin()) for (MessageModel.Contact contact : contacts) {
            if (contactsAsChats.contains(contact.id())) continue;
            if (y + 36 > clipTop && y < clipBottom) contactRow(g, contact, y, clipTop, clipBottom);
            y += 36;
        }
        if (chats.isEmpty() && (admin() || contacts.isEmpty()))
            paragraph(g, querying ? UiText.tr("Cargando...") : UiText.tr("No hay conversaciones"), sx() + 12, clipTop + 12, sw() - 24, MUTED);
        // y + scroll is where the content ends when unscrolled. For example, with clipTop 100,
        // clipBottom 300 and five chats, y ends at 340, so maxScroll is 40.
        endClip(g); maxScroll = Math.max(0, y + scroll - clipBottom);
        // Going back steps the cursor by 40, for example from 80 to 40 or from 20 to 0, while
        // going forward uses the cursor returned by the server.
        pager(g, listPage, listNext, () -> { listPage = Math.max(0, listPage - 40); scroll = 0; loadInbox(true); }, () -> { listPage = listNext; scroll = 0; loadInbox(true); });
        if (!admin()) icon(g, GramIcons.Icon.PERSON, sx() + sw() / 2 - 14, bottom() - 24, 28, 22, UiText.tr("Jugadores conectados"), () -> { change(View.CONTACTS); loadContacts(true); });
    }

    private void chatRow(GuiGraphics g, MessageModel.Summary item, int y, int clipTop, int clipBottom) {
        if (item.operator()) MessagesClient.avatar(g, scope, item.profile(), item.photo(), sx() + 9, y + 5, 28, 0xFFFFFFFF);
        else GramIcons.draw(g, GramIcons.Icon.PERSON, sx() + 23, y + 18, BLUE, false);
        int x = sx() + 45, width = sw() - 58;
        text(g, item.name(), x, y + 6, width - (item.verified() ? 15 : 0), INK);
        if (item.verified()) MessageAvatars.verified(g, sx() + sw() - 19, y + 5);
        String preview = item.preview().replace('\n', ' ');
        // In the operator inbox, each preview is prefixed with the sending profile's name, or a
        // generic operator label if the profile is not loaded.
        if (admin()) {
            String operatorName = profiles.stream().filter(value -> value.id().equals(item.profile()))
                    .map(MessageModel.Profile::name).findFirst().orElse(UiText.tr("Operadora"));
            preview = operatorName + ": " + preview;
        }
        // Leaves 14 px on the right for the unread dot drawn below.
        g.drawString(font, font.plainSubstrByWidth(preview, width - 14), x, y + 22, MUTED, false);
        if (item.unread() > 0) g.fill(sx() + sw() - 16, y + 24, sx() + sw() - 11, y + 29, BLUE);
        g.fill(sx() + 45, y + 44, sx() + sw() - 8, y + 45, LINE);
        rowTap(y, 46, clipTop, clipBottom, () -> open(item));
    }

    private void contactRow(GuiGraphics g, MessageModel.Contact contact, int y, int clipTop, int clipBottom) {
        GramIcons.draw(g, GramIcons.Icon.PERSON, sx() + 23, y + 15, BLUE, false);
        text(g, contact.name(), sx() + 45, y + 7, sw() - 58, INK);
        g.drawString(font, contact.online() ? UiText.tr("Conectado") : UiText.tr("Desconectado"), sx() + 45, y + 20, MUTED, false);
        rowTap(y, 35, clipTop, clipBottom, () -> newThread(contact));
    }

    /**
     * Limits the tap area to the visible part of the row. For example, a 46 px row at y 90 with
     * clipTop 100 becomes a tap area from 100 to 136.
     */
    private void rowTap(int y, int height, int clipTop, int clipBottom, Runnable action) {
        int rowTop = Math.max(y, clipTop), rowBottom = Math.min(y + height, clipBottom);
        if (rowBottom > rowTop) tap(sx() + 8, rowTop, sw() - 16, rowBottom - rowTop, UiText.tr("Abrir"), action);
    }

    private void contacts(GuiGraphics g) {
        text(g, admin() ? UiText.tr("Para quien") : UiText.tr("Jugadores conectados"), sx() + 10, top() + 10, sw() - 20, INK);
        int clipTop = top() + 28, clipBottom = bottom() - 25, y = clipTop - scroll;
        beginClip(g, sx(), clipTop, sx() + sw(), clipBottom);
        for (MessageModel.Contact contact : contacts) {
            if (y + 36 > clipTop && y < clipBottom) contactRow(g, contact, y, clipTop, clipBottom);
            y += 36;
        }
        if (contacts.isEmpty()) paragraph(g, UiText.tr("No hay jugadores disponibles"), sx() + 12, clipTop + 8, sw() - 24, MUTED);
        endClip(g); maxScroll = Math.max(0, y + scroll - clipBottom);
        // The contacts pager steps back by 100, the same page size that loadInbox assumes.
        pager(g, contactPage, contactNext, () -> { contactPage = Math.max(0, contactPage - 100); scroll = 0; loadContacts(true); }, () -> { contactPage = contactNext; scroll = 0; loadContacts(true); });
    }

    private void profiles(GuiGraphics g) {
        // Clears any earlier form and its local preview before opening a blank form.
        command(g, sx() + 8, top() + 4, sw() - 16, UiText.tr("+ Crear perfil"), () -> { profileName = ""; profilePhoto = ""; verified = false; releaseDraftPhoto(); change(View.NEW_PROFILE); });
        int clipTop = top() + 36, clipBottom = bottom(), y = clipTop - scroll;
        beginClip(g, sx(), clipTop, sx() + sw(), clipBottom);
        for (MessageModel.Profile value : profiles) {
            if (y + 42 > clipTop && y < clipBottom) {
                MessagesClient.avatar(g, scope, value.id(), value.photo(), sx() + 10, y + 5, 28, 0xFFFFFFFF);
                text(g, value.name(), sx() + 48, y + 14, sw() - 76, INK);
                if (value.verified()) MessageAvatars.verified(g, sx() + sw() - 19, y + 12);
                // Selecting a profile makes it the sender, then asks for a recipient.
                rowTap(y, 41, clipTop, clipBottom, () -> { profile = value; change(View.CONTACTS); loadContacts(true); });
            }
            y += 42;
        }
        endClip(g); maxScroll = Math.max(0, y + scroll - clipBottom);
    }

    private void profileForm(GuiGraphics g) {
        int center = sx() + sw() / 2;
        if (localPhoto.isEmpty()) {
            g.fill(center - 30, top() + 6, center + 30, top() + 66, LINE);
            MessageAvatars.mask(g, center - 30, top() + 6, 60, 0xFFFFFFFF);
            GramIcons.draw(g, GramIcons.Icon.CAMERA, center, top() + 36, BLUE, false);
        } else {
            MessageAvatars.photo(g, localPhoto, center - 30, top() + 6, 60, 0xFFFFFFFF);
        }
        tap(center - 34, top() + 3, 68, 68, UiText.tr("Elegir foto"), this::chooseAvatar);
        text(g, UiText.tr("Foto de perfil"), sx() + 12, top() + 78, sw() - 24, MUTED);
        // Only the background is drawn here; the name text box itself is the widget created in
        // widgets at the same top() + 115 offset.
        fieldBackground(g, UiText.tr("Nombre del perfil"), top() + 115);
        checkbox(g, sx() + 12, top() + 147, UiText.tr("Verificado"), verified, () -> verified = !verified);
        command(g, sx() + 12, top() + 178, sw() - 24, UiText.tr("Guardar perfil"), this::createProfile);
    }

    private void checkbox(GuiGraphics g, int x, int y, String label, boolean checked, Runnable action) {
        g.renderOutline(x, y, 14, 14, checked ? BLUE : MUTED);
        if (checked) {
            g.pose().pushPose();
            g.pose().translate(x + 7, y + 7, 0);
            g.pose().scale(0.65f, 0.65f, 1f);
            GramIcons.draw(g, GramIcons.Icon.CHECK, 0, 0, BLUE, false);
            g.pose().popPose();
        }
        text(g, label, x + 21, y + 3, sw() - 48, INK);
        // The tap area spans the label as well as the 14 px box.
        tap(x, y - 3, sw() - 24, 20, label, action);
    }

    /**
     * Leaves 82 px below the messages for the operator's checkbox and composer, 56 px for a
     * composer alone, and 44 px for the read-only notice.
     */
    private int conversationBottom() { return bottom() - (canReply() ? (admin() ? 82 : 56) : 44); }

    private void thread(GuiGraphics g) {
        // In a new operator thread there is no chat yet, so the header uses the selected profile
        // instead.
        String photo = chat != null ? chat.photo() : (profile == null ? "" : profile.photo());
        String profileId = chat != null ? chat.profile() : (profile == null ? "" : profile.id());
        boolean operator = chat != null ? chat.operator() : admin();
        if (operator) MessagesClient.avatar(g, scope, profileId, photo, sx() + 8, top() + 6, 26, 0xFFFFFFFF);
        else GramIcons.draw(g, GramIcons.Icon.PERSON, sx() + 21, top() + 19, BLUE, false);
        text(g, threadName(), sx() + 42, top() + 7, sw() - 67, INK);
        if (operator && (chat != null ? chat.verified() : profile != null && profile.verified()))
            MessageAvatars.verified(g, sx() + sw() - 19, top() + 6);
        String sub = admin() ? (profile == null ? UiText.tr("Operadora") : profile.name())
                : operator ? (canReply() ? UiText.tr("SMS de operadora") : UiText.tr("Solo lectura"))
                : chat != null && !chat.online() ? UiText.tr("Desconectado") : UiText.tr("Chat privado");
        text(g, sub, sx() + 42, top() + 21, sw() - 50, MUTED);
        int clipTop = top() + 40, clipBottom = conversationBottom();
        g.fill(sx(), clipTop - 3, sx() + sw(), clipTop - 2, LINE);
        int total = 0; for (MessageModel.Message value : messages) total += bubbleHeight(value);
        // Messages are aligned to the bottom, and scroll counts upward from the newest message.
        // For example, with a 200 px band and 300 px of bubbles, maxScroll is 108, and at scroll 0
        // the first bubble starts 104 px above the band so the last one ends 4 px above its floor.
        maxScroll = Math.max(0, total - (clipBottom - clipTop) + 8); scroll = Math.min(scroll, maxScroll);
        int y = Math.max(clipTop + 4, clipBottom - total - 4) + scroll;
        if (total > clipBottom - clipTop - 8) y = clipBottom - total - 4 + scroll;
        beginClip(g, sx(), clipTop, sx() + sw(), clipBottom);
        for (MessageModel.Message value : messages) {
            int height = bubbleHeight(value);
            if (y + height >= clipTop && y < clipBottom) bubble(g, value, y, height);
            y += height;
        }
        if (messages.isEmpty()) paragraph(g, busy ? UiText.tr("Cargando...") : UiText.tr("Sin mensajes"), sx() + 12, clipTop + 15, sw() - 24, MUTED);
        endClip(g);
        // The older-messages button appears only when scrolled to the top. It loads the page at
        // the older cursor.
        if (older > 0 && scroll >= maxScroll - 1) icon(g, GramIcons.Icon.BACK, sx() + sw() - 29, clipTop, 24, 24, UiText.tr("Mensajes anteriores"), () -> { before = older; scroll = 0; loadThread(true); });
        if (before > 0) icon(g, GramIcons.Icon.DOWN, sx() + sw() - 29, clipBottom - 24, 24, 24, UiText.tr("Mensajes recientes"), () -> { before = 0; scroll = 0; loadThread(true); });
        g.fill(sx(), clipBottom, sx() + sw(), clipBottom + 1, LINE);
        // The operator's toggle sets the respondible flag sent with the next SMS.
        if (admin()) checkbox(g, sx() + 10, bottom() - 74, UiText.tr("Permitir respuestas"), respondible, () -> respondible = !respondible);
        if (canReply()) icon(g, GramIcons.Icon.NEXT, sx() + sw() - 35, bottom() - 46, 28, 36, UiText.tr("Enviar"), this::send);
        else paragraph(g, !admin() && MessagesClient.offline() ? BillingText.tr("Offline. Saved messages are read-only.", "Sin red. Los mensajes guardados son de solo lectura.") : UiText.tr("Esta operadora no permite respuestas."), sx() + 10, bottom() - 34, sw() - 20, MUTED);
    }

    private int bubbleHeight(MessageModel.Message value) {
        // 25 px covers padding and the sender line, plus 11 px per wrapped line; for example, 3
        // lines give 58. It must wrap at the same sw() - 44 width as bubble or the layout drifts.
        return 25 + font.split(Component.literal(value.text()), sw() - 44).size() * 11;
    }

    private void bubble(GuiGraphics g, MessageModel.Message value, int y, int height) {
        // For an operator, a message counts as their own when its sender starts with "p:"; for a
        // player, when the sender equals the player's UUID string.
        boolean mine = admin() ? value.sender().startsWith("p:") : minecraft.player != null && value.sender().equals(minecraft.player.getUUID().toString());
        String sender = mine ? (admin() && profile != null ? profile.name() : UiText.tr("Tu")) : threadName();
        List<FormattedCharSequence> lines = font.split(Component.literal(value.text()), sw() - 44);
        // The width starts at the larger of 60 and the sender label plus 16, widens to the longest
        // line plus 16, and never exceeds sw() - 24. Own bubbles are aligned right.
        int width = Math.min(sw() - 24, Math.max(60, font.width(sender) + 16));
        for (FormattedCharSequence line : lines) width = Math.max(width, Math.min(sw() - 24, font.width(line) + 16));
        int x = mine ? sx() + sw() - width - 8 : sx() + 8;
        // Filling 5 px short of the height leaves the gap between consecutive bubbles.
        g.fill(x, y, x + width, y + height - 5, mine ? 0xFFE3F0FA : 0xFFF0F1F4);
        text(g, sender, x + 8, y + 6, width - 16, BLUE);
        int lineY = y + 18;
        for (FormattedCharSequence line : lines) { g.drawString(font, line, x + 8, lineY, INK, false); lineY += 11; }
    }

    private void pager(GuiGraphics g, int page, int next, Runnable back, Runnable forward) {
        if (page > 0) icon(g, GramIcons.Icon.BACK, sx() + 8, bottom() - 24, 24, 22, UiText.tr("Pagina anterior"), back);
        if (next > 0) icon(g, GramIcons.Icon.NEXT, sx() + sw() - 32, bottom() - 24, 24, 22, UiText.tr("Pagina siguiente"), forward);
    }

    @Override public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // The wheel over the composer strip goes to the text box.
        if (composer != null && fixed(y) >= bottom() - 48) return super.mouseScrolled(x, y, sx, sy);
        // Thread scrolling is inverted relative to the lists because the thread's scroll grows
        // toward older messages.
        scroll = Math.clamp(scroll + (int) (sy * (view == View.THREAD ? 28 : -28)), 0, maxScroll); return true;
    }

    @Override public void onClose() {
        // Closing acts as back navigation: any other view returns to the inbox. Leaving the
        // new-profile form also discards the uploaded photo on the server and releases the local
        // preview.
        if (view != View.INBOX) {
            if (view == View.NEW_PROFILE) {
                MessagesClient.query(scope, "DISCARD", "", 0, reply -> {});
                releaseDraftPhoto(); profilePhoto = "";
            }
            change(View.INBOX); loadInbox(true);
            return;
        }
        // Bumping the token makes any pending reply be ignored once the screen is gone.
        viewToken++; releaseDraftPhoto();
        super.onClose();
    }
}
