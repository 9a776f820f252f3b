/*
 * Draws an in-game phone as a client screen: a bezel panel sized from the window, a status bar, a
 * page area and a three-part dock. The current inner page lives in the page field. rebuild()
 * clears and recreates invisible tap buttons for that page, while renderFixed draws all visuals
 * each frame, so both must compute the same rectangles. tick() polls the server for contacts and
 * network scans and counts down a pending network connection, which weak signal can randomly
 * interrupt. Displayed data is read from static client-side holders; refresh(), callChanged() and
 * contactsChanged() let other code request a rebuild.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.SignalTier;
import com.pelbelor.mobilenetworks.calls.CallEngine;

import de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

/**
 * Every position is recomputed from width and height through panelWidth() and the helpers derived
 * from it, so no coordinate is cached between frames or rebuilds.
 */
public class PhoneScreen extends FixedScaleScreen {
    /**
     * Pixel height of the status strip at the top of the inner screen; every page's content starts
     * at screenY() + STATUS_HEIGHT.
     */
    private static final int STATUS_HEIGHT = 26;
    /**
     * Pixel height of the bottom dock; most page controls are placed relative to dockY =
     * screenBottom() - DOCK_HEIGHT, and the home grid also uses it as its top margin.
     */
    private static final int DOCK_HEIGHT = 38;

    private static final int FRAME_DARK = 0xFF11100F;
    private static final int FRAME_MID = 0xFF2C2926;
    private static final int SCREEN_DARK = 0xFF151719;
    private static final int SCREEN_DEEP = 0xFF0C0F10;
    private static final int ACCENT_GREEN = 0xFF78B739;
    private static final int TEXT_LIGHT = 0xFFF2F0E9;
    private static final int TEXT_MUTED = 0xFFABA59A;

    /**
     * Which inner page rebuild() and renderPage() use. Several values exist only so openHomeApp
     * can route the tap to a separate screen.
     */
    private Page page = Page.HOME;
    /**
     * Non-null only on the messages page when the signal is not emergency-only; rebuild() resets
     * it first, so sendMessage and keyPressed check for null.
     */
    private EditBox messageBox;
    /**
     * Scan result currently being connected to; null means no connection attempt is in progress,
     * and tick() returns early.
     */
    private MobileNetworkData.ScanResult pendingNetwork;
    /**
     * Ticks left before SelectNetworkPayload is sent; decremented once per tick while
     * pendingNetwork is set.
     */
    private int connectTicksRemaining;
    /**
     * Starting length of the attempt, kept so the per-tick interruption chance can be spread over
     * the whole countdown.
     */
    private int connectTotalTicks;
    /**
     * Counts ticks while the screen is open; tested modulo 20 for contact polling and reset at 100
     * after each automatic scan.
     */
    private int scanTicker;
    /**
     * Pixel offset of the message list from its bottom-anchored position, changed in 24 px steps
     * and clamped to maxMessageScroll.
     */
    private int messageScroll;
    private int notificationScroll;
    /**
     * Index of the first contact row shown on the calls page, clamped so the last page of contacts
     * still fills the rows.
     */
    private int contactScroll;
    /**
     * Set during rendering from the laid-out content height. Scroll handlers clamp against the
     * value from the most recent frame.
     */
    private int maxMessageScroll;
    private int maxNotificationScroll;
    /**
     * Transient status shown on the home and networks pages. When non-blank it overrides
     * homeStatus() and pushes the network rows upward.
     */
    private String localStatus = "";

    public PhoneScreen() {
        super(Component.translatable("screen.mobilenetworks.phone"));
        // If a call is already showing when the phone opens, the screen lands on the call page
        // instead of home.
        if (CallClient.visible()) {
            page = Page.CALL;
        }
    }

    /**
     * Factory that opens straight onto the messages page and clears the unread-message flag at
     * once, because openHomeApp is bypassed.
     */
    static PhoneScreen groupChat() {
        PhoneScreen screen = new PhoneScreen();
        screen.page = Page.MESSAGES;
        ClientNetworkHandlers.markMessagesRead();
        return screen;
    }

    /**
     * Ignored on the messages page: a rebuild would replace the EditBox the player may be typing
     * in with a fresh one.
     */
    public void refresh() {
        if (page == Page.MESSAGES) return;
        rebuild();
    }

    @Override
    protected void initFixed() {
        // Builds the tap buttons for the current page whenever the base screen initializes its
        // fixed-scale layout.
        rebuild();
    }

    @Override
    public void tick() {
        super.tick();
        scanTicker++;
        // At the game's 20 ticks per second this requests the contact list about once a second
        // while the calls page is open.
        if (page == Page.CALLS && scanTicker % 20 == 0) {
            ModNetwork.sendToServer(new PhoneCalls.ContactsRequestPayload());
        }
        // Rescans about every five seconds on home or networks. The counter keeps climbing on
        // other pages, so returning to home after a while can fire a scan on the next tick.
        if ((page == Page.HOME || page == Page.NETWORKS) && scanTicker >= 100) {
            scanTicker = 0;
            ModNetwork.sendToServer(new ModNetwork.ScanNetworksRequestPayload());
        }

        if (pendingNetwork == null) {
            return;
        }

        // Weak signals may randomly drop the connection attempt before it completes
        if (connectTicksRemaining > 4
                && Math.random() < pendingNetwork.tier().interruptionChance() / Math.max(10.0, connectTotalTicks)) {
            localStatus = UiText.tr("Conexión interrumpida por mala señal");
            pendingNetwork = null;
            rebuild();
            return;
        }

        // Countdown reaches zero: the selection is sent to the server and the local attempt state
        // is cleared before the rebuild.
        connectTicksRemaining--;
        if (connectTicksRemaining <= 0) {
            ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(pendingNetwork.id()));
            pendingNetwork = null;
            localStatus = "";
            rebuild();
        }
    }

    /**
     * Rebuilds every input target for the current page. Buttons here carry no visuals; renderFixed
     * draws matching shapes at the same rectangles, so moving one requires moving the other.
     */
    private void rebuild() {
        // Carries any typed draft across the rebuild, then drops the old box so pages without an
        // input report none.
        String draft = messageBox == null ? "" : messageBox.getValue();
        messageBox = null;
        clearWidgets();

        int sx = screenX();
        int sy = screenY();
        int sw = screenWidth();
        int pageTop = sy + STATUS_HEIGHT;
        int dockY = screenBottom() - DOCK_HEIGHT;

        // Left dock third acts as back: it closes the phone from home and otherwise returns home.
        addTapButton(sx, dockY, sw / 3, DOCK_HEIGHT, button -> {
            if (page == Page.HOME) {
                onClose();
            } else {
                page = Page.HOME;
                rebuild();
            }
        });
        // Middle dock third: home, and a no-op when already there.
        addTapButton(sx + sw / 3, dockY, sw / 3, DOCK_HEIGHT, button -> {
            if (page != Page.HOME) {
                page = Page.HOME;
                rebuild();
            }
        });
        // The last width is sw - sw*2/3 so the button reaches the right edge despite integer
        // division; with sw = 200 the widths come out 66, 66 and 67.
        addTapButton(sx + sw * 2 / 3, dockY, sw - sw * 2 / 3, DOCK_HEIGHT, button -> {
            page = Page.HOME;
            rebuild();
        });

        // Tap area over the back arrow that drawAppHeader paints at the left of each app header.
        if (page != Page.HOME) {
            addTapButton(sx + 4, pageTop + 3, 28, 24, button -> {
                page = Page.HOME;
                rebuild();
            });
        }

        // Tile buttons are 18 px taller than the tile so tapping the label underneath also opens
        // the app.
        if (page == Page.HOME) {
            List<HomeApp> apps = homeApps();
            int tileSize = homeTileSize();
            for (int i = 0; i < apps.size(); i++) {
                HomeApp app = apps.get(i);
                HomeTile tile = homeTile(i, apps.size(), tileSize);
                addTapButton(tile.x(), tile.y(), tileSize, tileSize + 18, button -> openHomeApp(app));
            }
        } else if (page == Page.NETWORKS) {
            // Manual rescan, at the same rectangle as the "Buscar redes" button drawn in
            // renderNetworks.
            addTapButton(sx + 12, pageTop + 34, sw - 24, 22, button ->
                ModNetwork.sendToServer(new ModNetwork.ScanNetworksRequestPayload()));
            // Disconnect sends an empty network id and also cancels any pending local connection
            // attempt.
            addTapButton(sx + 12, dockY - 28, sw - 24, 20, button -> {
                pendingNetwork = null;
                localStatus = "";
                ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(""));
            });
            // Rows use the same 66 px start, 27 px stride and networkRowsBottom() cutoff as
            // renderNetworks, so each tap lands on the drawn row. The loop stops at the first row
            // that would overrun.
            int rowY = pageTop + 66;
            for (MobileNetworkData.ScanResult result : ClientNetworkHandlers.scanResults) {
                if (rowY + 24 > networkRowsBottom()) {
                    break;
                }
                addTapButton(sx + 8, rowY, sw - 16, 24, button -> startConnection(result));
                rowY += 27;
            }
        } else if (page == Page.MESSAGES) {
            // Scroll buttons sit in a 38 px column at the right edge. The upper one raises the
            // offset, which moves the list down and reveals earlier entries.
            int messagesTop = pageTop + 33;
            int scrollX = sx + sw - 38;
            addTapButton(scrollX, messagesTop + 8, 28, 28, button -> scrollMessages(1));
            addTapButton(scrollX, dockY - 82, 28, 28, button -> scrollMessages(-1));
            // With emergency-only signal an SOS button replaces the whole input row.
            if (isEmergencyOnly()) {
                addTapButton(sx + 10, dockY - 32, sw - 20, 24, button -> sendSos());
            } else {
                // The box is unbordered because renderMessages paints the input bar behind it.
                // Input is capped at 160 characters, and the draft saved above is restored.
                messageBox = new EditBox(font, sx + 35, dockY - 31, sw - 78, 20, Component.literal(UiText.tr("Mensaje")));
                messageBox.setMaxLength(160);
                messageBox.setValue(draft);
                messageBox.setBordered(false);
                messageBox.setTextColor(TEXT_LIGHT);
                messageBox.setTextColorUneditable(TEXT_MUTED);
                messageBox.setHint(Component.literal(UiText.tr("Escribe un mensaje...")));
                addRenderableWidget(messageBox);
                // Send button over the icon drawn at the right end of the input bar.
                addTapButton(sx + sw - 36, dockY - 32, 26, 22, button -> sendMessage());
            }
        } else if (page == Page.NOTIFICATIONS) {
            // Runs on every rebuild while this page is open, so notifications arriving now are
            // marked read immediately.
            ClientNetworkHandlers.markNotificationsRead();
            int notificationsTop = pageTop + 33;
            int scrollX = sx + sw - 38;
            addTapButton(scrollX, notificationsTop + 8, 28, 28, button -> scrollNotifications(1));
            addTapButton(scrollX, dockY - 48, 28, 28, button -> scrollNotifications(-1));
        } else if (page == Page.NETWORK_APP) {
            // Refresh button re-requests the carrier plan info shown by renderNetworkApp.
            addTapButton(sx + 12, dockY - 30, sw - 24, 22, button ->
                    ModNetwork.sendToServer(new ModNetwork.PhoneAppRequestPayload()));
        }
        if (page == Page.CALLS) {
            // Gear opens the voice chat settings with this screen as the parent to return to.
            addTapButton(sx + sw - 30, pageTop + 4, 24, 24, b -> minecraft.setScreen(new VoiceChatSettingsScreen(this)));
            // Clamps the scroll to [0, contacts - rows] in case the list shrank since the last
            // scroll; 7 contacts with 4 rows allow 0 to 3.
            contactScroll = Math.max(0, Math.min(contactScroll, Math.max(0, CallClient.contacts.size() - contactRows())));
            int row = 0;
            for (int i = contactScroll; i < Math.min(CallClient.contacts.size(), contactScroll + contactRows()); i++) {
                PhoneCalls.Contact contact = CallClient.contacts.get(i);
                // Dial buttons align with the green handset squares renderContacts draws at the
                // same 34 px row stride.
                addTapButton(sx + sw - 42, pageTop + 68 + row * 34, 30, 28, b -> CallClient.dial(contact.id()));
                row++;
            }
			// Bottom chevrons: the left one scrolls toward the list start and the right one toward
			// its end, one row at a time.
			addTapButton(sx + 10, dockY - 28, 40, 22, b -> scrollContacts(-1));
			addTapButton(sx + sw - 50, dockY - 28, 40, 22, b -> scrollContacts(1));
        }
		// Incoming calls get answer and reject stacked vertically. Otherwise a mute button appears
		// only while the call is active, a speaker button only if allowed, and hang-up is always
		// present.
		if (page == Page.CALL && CallClient.visible()) {
            int center = sx + sw / 2;
            int controlsY = callControlsY();
            if (CallClient.incoming()) {
                addTapButton(center - 22, controlsY, 44, 36, b -> CallClient.action("answer"));
                addTapButton(center - 22, controlsY + 48, 44, 36, b -> CallClient.action("reject"));
            } else {
				// When a speaker button is shown, the mic shifts 28 px left, so mic spans
				// center-50..center-6 and speaker spans center+6..center+50 with a 12 px gap.
				int mic = center - (CallClient.speakerAllowed() ? 28 : 0);
                if (CallClient.active()) {
                    addTapButton(mic - 22, controlsY, 44, 36, b -> CallClient.action("mute"));
                    if (CallClient.speakerAllowed()) {
						addTapButton(center + 6, controlsY, 44, 36, b -> CallClient.action("speaker"));
                    }
                }
                addTapButton(center - 22, controlsY + 48, 44, 36, b -> CallClient.action("hangup"));
            }
        }
    }

    /**
     * Called when call state changes. A visible call forces the call page; an ended call on the
     * call page returns to contacts and requests a fresh list.
     */
    public void callChanged() {
        if (CallClient.visible()) {
            page = Page.CALL;
        } else if (page == Page.CALL) {
            page = Page.CALLS;
            ModNetwork.sendToServer(new PhoneCalls.ContactsRequestPayload());
        }
        rebuild();
    }

    /**
     * Only the calls page shows contacts, so other pages skip the rebuild.
     */
    public void contactsChanged() {
        if (page == Page.CALLS) {
            rebuild();
        }
    }

    private int contactRows() {
        // Rows of 34 px fit in the space left after status, dock and 102 px of header, number,
        // balance and chevron area, with at least one row. A 378 px screen height gives
        // (378-26-38-102)/34 = 6 rows.
        return Math.max(1, (screenHeight() - STATUS_HEIGHT - DOCK_HEIGHT - 102) / 34);
    }

    private void scrollContacts(int amount) {
        // Clamps the new index to [0, contacts - rows] before rebuilding so the dial buttons move
        // with the list.
        contactScroll = Math.max(0, Math.min(Math.max(0, CallClient.contacts.size() - contactRows()),
                contactScroll + amount));
        rebuild();
    }

    private int callControlsY() {
        // Top of the first control row. Hang-up occupies controls+48..controls+84, which ends 18
        // px above the dock.
        return screenBottom() - DOCK_HEIGHT - 102;
    }

    private void addTapButton(int x, int y, int buttonWidth, int buttonHeight, Consumer<Button> action) {
        // addWidget registers the button for input and focus but not for rendering, so it stays
        // invisible; the empty label is never shown.
        addWidget(Button.builder(Component.literal(""), action::accept).bounds(x, y, buttonWidth, buttonHeight).build());
    }

    /**
     * Apps with their own screens get a new PhoneScreen as the screen to return to. Going back
     * therefore lands on home, or on the call page if a call is visible.
     */
    private void openHomeApp(HomeApp app) {
        if (app.page() == Page.INCOME) {
            minecraft.setScreen(new CarrierScreen(new PhoneScreen(), true));
            return;
        }
        if (app.page() == Page.NETWORK_APP) {
            minecraft.setScreen(new CarrierScreen(new PhoneScreen(), false));
            return;
        }
		if (app.page() == Page.MESSAGES) {
			minecraft.setScreen(new MessagesScreen(new PhoneScreen()));
			return;
		}
        if (app.page() == Page.CAMERA) {
            // The capture callback ignores the bytes it receives and opens the gallery with a
            // fresh phone as its parent.
            CameraSession.start(new PhoneScreen(), bytes -> minecraft.setScreen(new GalleryScreen(new PhoneScreen(), null)));
            return;
        }
        if (app.page() == Page.GALLERY) {
            minecraft.setScreen(new GalleryScreen(new PhoneScreen(), null));
            return;
        }
        if (app.page() == Page.MAPS) {
            minecraft.setScreen(new MapsScreen());
            return;
        }
		if (app.page() == Page.GRAM) {
			minecraft.setScreen(new GramScreen());
			return;
		}
		// Remaining apps are pages of this screen. Each resets its scroll or asks the server for
		// fresh data before the rebuild.
		page = app.page();
        if (page == Page.MESSAGES) {
            messageScroll = 0;
            ClientNetworkHandlers.markMessagesRead();
        } else if (page == Page.NOTIFICATIONS) {
            notificationScroll = 0;
            ClientNetworkHandlers.markNotificationsRead();
        } else if (page == Page.NETWORKS) {
            ModNetwork.sendToServer(new ModNetwork.ScanNetworksRequestPayload());
        } else if (page == Page.NETWORK_APP) {
            ModNetwork.sendToServer(new ModNetwork.PhoneAppRequestPayload());
        } else if (page == Page.CALLS) {
            // Opening the phone app during a visible call shows the call page instead of contacts;
            // contacts are still requested.
            if (CallClient.visible()) page = Page.CALL;
            ModNetwork.sendToServer(new PhoneCalls.ContactsRequestPayload());
        }
        rebuild();
    }

    private void startConnection(MobileNetworkData.ScanResult result) {
        // Networks the player is not allowed on take at least 45 ticks to connect. A tier lasting
        // 5 ticks or fewer connects at once, with no countdown or interruption chance.
        int ticks = result.allowed() ? result.tier().connectionTicks() : Math.max(45, result.tier().connectionTicks());
        if (ticks <= 5) {
            pendingNetwork = null;
            localStatus = "";
            ModNetwork.sendToServer(new ModNetwork.SelectNetworkPayload(result.id()));
            return;
        }

        pendingNetwork = result;
        connectTicksRemaining = ticks;
        connectTotalTicks = ticks;
        // Shown on home and networks while connecting; tick() replaces or clears it when the
        // attempt ends.
        localStatus = UiText.tr("Conectando a ") + result.displayName() + UiText.tr(" por ") + result.tier().label() + "...";
        rebuild();
    }

    private void sendMessage() {
        if (messageBox == null) {
            return;
        }
        // Whitespace-only input is ignored. After a send the box empties and the list jumps back
        // to the newest, bottom-anchored position.
        String text = messageBox.getValue().trim();
        if (!text.isBlank()) {
            ModNetwork.sendToServer(new ModNetwork.SendMessagePayload(text));
            messageBox.setValue("");
            messageScroll = 0;
        }
    }

    /**
     * Emergency request; the server decides what it produces, and the list is reset to its bottom
     * position.
     */
    private void sendSos() {
        ModNetwork.sendToServer(new ModNetwork.SendSosPayload());
        messageScroll = 0;
    }

    private void scrollMessages(int delta) {
        // Each step is 24 px. The bound comes from the last rendered frame, so scrolling before
        // the first render is held at 0.
        messageScroll = Math.max(0, Math.min(maxMessageScroll, messageScroll + delta * 24));
    }

    private void scrollNotifications(int delta) {
        notificationScroll = Math.max(0, Math.min(maxNotificationScroll, notificationScroll + delta * 24));
    }

    /**
     * Lets other client code check whether the message page is showing.
     */
    public boolean isMessagesPage() {
        return page == Page.MESSAGES;
    }

    public boolean isNotificationsPage() {
        return page == Page.NOTIFICATIONS;
    }

    /**
     * Intercepted only on the messages page; every other key, and Enter elsewhere, falls through
     * to the base handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter only sends when the message box has focus, so Enter
        // elsewhere behaves as usual.
        if (keyCode == GLFW.GLFW_KEY_ENTER && page == Page.MESSAGES && messageBox != null && messageBox.isFocused()) {
            sendMessage();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderFixed(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderPhoneShell(guiGraphics);
        renderPage(guiGraphics);
        drawBottomNavigation(guiGraphics);
        renderWidgets(guiGraphics, mouseX, mouseY, partialTick);
        if (page == Page.CALL && CallClient.visible()) {
            int cx = screenX() + screenWidth() / 2;
            // Hover boxes repeat the mic and speaker rectangles computed in rebuild and
            // renderCall; when incoming, the mic box sits over the answer button.
            int mic = cx - (!CallClient.incoming() && CallClient.speakerAllowed() ? 28 : 0);
            if (mouseX >= mic - 22 && mouseX <= mic + 22 && mouseY >= callControlsY() && mouseY <= callControlsY() + 36) {
                guiGraphics.renderTooltip(font, Component.literal(CallClient.incoming() ? UiText.tr("Responder")
                        : (CallClient.muted() ? UiText.tr("Activar microfono") : UiText.tr("Silenciar mi microfono"))), mouseX, mouseY);
            }
            if (!CallClient.incoming() && CallClient.speakerAllowed()
                    && mouseX >= cx + 6 && mouseX <= cx + 50 && mouseY >= callControlsY()
                    && mouseY <= callControlsY() + 36) {
                guiGraphics.renderTooltip(font, Component.literal(CallClient.speakerphone()
                        ? UiText.tr("Desactivar altavoz") : UiText.tr("Activar altavoz")), mouseX, mouseY);
            }
        }
    }

    private void renderPhoneShell(GuiGraphics guiGraphics) {
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = panelHeight();
        int sx = screenX();
        int sy = screenY();
        int sw = screenWidth();
        int sh = screenHeight();

        // Dims the whole window, then paints frame rings inset 4, 8 and 11 px, and the display at
        // 12 px, which matches screenX/screenY.
        guiGraphics.fill(0, 0, width, height, 0x99000000);
        guiGraphics.fill(x, y, x + w, y + h, 0xFF090909);
        guiGraphics.fill(x + 4, y + 4, x + w - 4, y + h - 4, FRAME_DARK);
        guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, FRAME_MID);
        guiGraphics.fill(x + 11, y + 11, x + w - 11, y + h - 11, 0xFF050606);
        guiGraphics.fill(sx, sy, sx + sw, sy + sh, SCREEN_DEEP);

        guiGraphics.fill(sx, sy, sx + sw, sy + STATUS_HEIGHT, 0xEE171817);
        // Dock background, a 2 px top border and dividers at one and two thirds, matching the
        // three tap areas in rebuild.
        guiGraphics.fill(sx, screenBottom() - DOCK_HEIGHT, sx + sw, screenBottom(), 0xFFC0B497);
        guiGraphics.fill(sx, screenBottom() - DOCK_HEIGHT, sx + sw, screenBottom() - DOCK_HEIGHT + 2, 0xFF655E4F);
        guiGraphics.fill(sx + sw / 3, screenBottom() - DOCK_HEIGHT + 3, sx + sw / 3 + 1, screenBottom() - 3, 0xFF837966);
        guiGraphics.fill(sx + sw * 2 / 3, screenBottom() - DOCK_HEIGHT + 3, sx + sw * 2 / 3 + 1, screenBottom() - 3, 0xFF837966);
        // Small dark bar centered in the top bezel.
        guiGraphics.fill(x + w / 2 - 24, y + 7, x + w / 2 + 24, y + 10, 0xFF34302C);
        drawStatusBar(guiGraphics);
    }

    /**
     * Any page without its own renderer falls through to the carrier plan view.
     */
    private void renderPage(GuiGraphics guiGraphics) {
        if (page == Page.HOME) {
            renderHome(guiGraphics);
        } else if (page == Page.NETWORKS) {
            renderNetworks(guiGraphics);
        } else if (page == Page.MESSAGES) {
            renderMessages(guiGraphics);
        } else if (page == Page.NOTIFICATIONS) {
            renderNotifications(guiGraphics);
        } else if (page == Page.CALLS) {
            renderContacts(guiGraphics);
        } else if (page == Page.CALL) {
            renderCall(guiGraphics);
        } else {
            renderNetworkApp(guiGraphics);
        }
    }

    private void renderHome(GuiGraphics guiGraphics) {
        int sx = screenX();
        int contentY = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int contentBottom = screenBottom() - DOCK_HEIGHT;

        // Home background fills the whole area between the status bar and the dock.
        renderTerrain(guiGraphics, sx, contentY, sw, contentBottom - contentY);
        List<HomeApp> apps = homeApps();
        int tileSize = homeTileSize();
        for (int i = 0; i < apps.size(); i++) {
            HomeApp app = apps.get(i);
            HomeTile tile = homeTile(i, apps.size(), tileSize);
            drawAppTile(guiGraphics, tile.x(), tile.y(), tileSize, app.icon(), app.label(), app.color());
        }
        // A connection message from startConnection or tick takes priority over the signal
        // summary.
        String status = localStatus.isBlank() ? homeStatus() : localStatus;
        drawWrappedCentered(guiGraphics, status, sx + sw / 2, contentY + 8, sw - 16, statusColor());
    }

    /**
     * Rebuilt on every call. Income appears only for beneficiaries, and the carrier app only when
     * a network app name is known, clipped to 12 characters; so there are 8 to 10 apps.
     */
    private List<HomeApp> homeApps() {
        List<HomeApp> apps = new ArrayList<>();
        apps.add(new HomeApp(Page.MESSAGES, AppIcon.MESSAGES, UiText.tr("Mensajes"), 0xFF3E9F30));
        apps.add(new HomeApp(Page.CALLS, AppIcon.CALLS, UiText.tr("Telefono"), 0xFF299B60));
        apps.add(new HomeApp(Page.NETWORKS, AppIcon.NETWORKS, UiText.tr("Red móvil"), 0xFF2B3033));
        apps.add(new HomeApp(Page.NOTIFICATIONS, AppIcon.NOTIFICATIONS, UiText.tr("Notificaciones"), 0xFFC7433E));
        apps.add(new HomeApp(Page.GRAM, AppIcon.GRAM, "Gram", 0xFFD34983));
		apps.add(new HomeApp(Page.CAMERA, AppIcon.CAMERA, UiText.tr("Camara"), 0xFF555C66));
		apps.add(new HomeApp(Page.GALLERY, AppIcon.GALLERY, UiText.tr("Galeria"), 0xFFC66186));
		apps.add(new HomeApp(Page.MAPS, AppIcon.MAPS, "Maps", 0xFF4C9F75));
		if (BillingClient.beneficiary) {
			apps.add(new HomeApp(Page.INCOME, AppIcon.INCOME, BillingText.tr("Income", "Ingresos"), 0xFF7B823E));
		}
		if (!ClientNetworkHandlers.selectedAppName.isBlank()) {
			apps.add(new HomeApp(Page.NETWORK_APP, AppIcon.NETWORKS,
					clip(ClientNetworkHandlers.selectedAppName, 12), 0xFF315E88));
		}
        return apps;
    }

    private int homeTileSize() {
        // Tiles are capped at 54 px and floored at 20. With a 244x378 display and 8 apps (3 rows),
        // width allows (244-54)/3 = 63, height allows 272/3 - 24 = 66, and the cap gives 54.
        int available = screenHeight() - STATUS_HEIGHT - DOCK_HEIGHT - 42;
        int rows = Math.max(1, (homeApps().size() + 2) / 3);
        return Math.max(20, Math.min(54, Math.min((screenWidth() - 54) / 3, available / rows - 24)));
    }

    /**
     * Lays apps out three per row, with any shorter last row centered. For 8 apps of size 54 on a
     * 244 px display, index 7 is in row 2, column 1: rowWidth 126, x = sx+59+72 = sx+131, stride
     * min(90, 272/3) = 90, y = sy+64+180.
     */
    private HomeTile homeTile(int index, int total, int tileSize) {
        int row = index / 3;
        int firstInRow = row * 3;
        int appsInRow = Math.min(3, total - firstInRow);
        int column = index - firstInRow;
        int gap = 18;
        int rowWidth = appsInRow * tileSize + Math.max(0, appsInRow - 1) * gap;
        int x = screenX() + (screenWidth() - rowWidth) / 2 + column * (tileSize + gap);
        int available = screenHeight() - STATUS_HEIGHT - DOCK_HEIGHT;
        // Same ceiling division as homeTileSize, so the stride shrinks rather than letting the
        // rows overflow the dock.
        int rows = (total + 2) / 3;
        int stride = Math.min(tileSize + 36, (available - 42) / rows);
        // The first row starts STATUS_HEIGHT + DOCK_HEIGHT below the display top, leaving room for
        // the status text drawn by renderHome.
        int y = screenY() + STATUS_HEIGHT + DOCK_HEIGHT + row * stride;
        return new HomeTile(x, y);
    }

    private void renderNetworks(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        drawAppHeader(guiGraphics, UiText.tr("Red móvil"));
        drawDarkButton(guiGraphics, sx + 12, pageTop + 34, sw - 24, 22, UiText.tr("Buscar redes"));

        int rowY = pageTop + 66;
        // The empty hint is drawn in the first row's place; the loop below then draws nothing.
        if (ClientNetworkHandlers.scanResults.isEmpty()) {
            guiGraphics.drawCenteredString(font, UiText.tr("No hay redes detectadas"), sx + sw / 2, rowY + 18, TEXT_MUTED);
        }
        for (MobileNetworkData.ScanResult result : ClientNetworkHandlers.scanResults) {
            if (rowY + 24 > networkRowsBottom()) {
                break;
            }
            // The row for the currently selected network gets a green fill and accent bar.
            boolean selected = result.id().equals(ClientNetworkHandlers.selectedNetworkId);
            int background = selected ? 0xFF304D24 : 0xFF222525;
            guiGraphics.fill(sx + 8, rowY, sx + sw - 8, rowY + 24, background);
            guiGraphics.fill(sx + 8, rowY, sx + 10, rowY + 24, selected ? ACCENT_GREEN : 0xFF555858);
            // Emergency placeholder names go through translation; names of networks the player is
            // not allowed on are drawn amber.
            guiGraphics.drawString(font, clip(result.tier() == SignalTier.EMERGENCY_ONLY
                    ? UiText.tr(result.displayName()) : result.displayName(), 18), sx + 15, rowY + 8, result.allowed() ? TEXT_LIGHT : 0xFFE3B76C, false);
            String tier = result.tier() == SignalTier.EMERGENCY_ONLY ? "SOS" : result.tier().label();
            // Bars span 18 px and the label starts 21 px after their left edge, so the label ends
            // 13 px from the display's right edge.
            int indicatorX = sx + sw - 13 - font.width(tier) - 21;
            drawSignalBars(guiGraphics, indicatorX, rowY + 17, result.tier().phoneBarCount(), 0xFFEDE9DC, 0xFF636566);
            guiGraphics.drawString(font, tier, indicatorX + 21, rowY + 8, TEXT_LIGHT, false);
            rowY += 27;
        }

        drawDarkButton(guiGraphics, sx + 12, dockY - 28, sw - 24, 20, UiText.tr("Desconectar"));
        if (!localStatus.isBlank()) {
            // The status sits above the disconnect button, raised 10 px per wrapped line;
            // networkRowsBottom reserves the same space.
            List<String> statusLines = wrapPixels(localStatus, sw - 20);
            drawWrappedCentered(guiGraphics, localStatus, sx + sw / 2,
                    dockY - 34 - statusLines.size() * 10, sw - 20, 0xFFE3B76C);
        }
    }

    private int networkRowsBottom() {
        // Shared by rebuild and render so rows and their tap areas stop at the same place. Two
        // wrapped status lines lift the bottom by another 20 px.
        int statusHeight = localStatus.isBlank() ? 0 : wrapPixels(localStatus, screenWidth() - 20).size() * 10;
        return screenBottom() - DOCK_HEIGHT - 38 - statusHeight;
    }

    private void renderMessages(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        drawAppHeader(guiGraphics, UiText.tr("Mensajes"));

        int messagesTop = pageTop + 33;
        // Height of the server's message status, 10 px per wrapped line, used to raise the bottom
        // of the list.
        int statusHeight = ClientNetworkHandlers.messageStatus.isBlank() ? 0
				: wrapPixels(ClientNetworkHandlers.messageStatus, sw - 20).size() * 10;
        int inputTop = dockY - 42 - statusHeight;
        if (isEmergencyOnly()) {
            guiGraphics.drawCenteredString(font, UiText.tr("Solo llamadas de emergencia"), sx + sw / 2, messagesTop + 24, 0xFFE3B76C);
            drawDarkButton(guiGraphics, sx + 10, dockY - 32, sw - 20, 24, "SOS");
            return;
        }

        // The list is drawn first so the scroll buttons and input bar paint over its edges.
        renderMessageList(guiGraphics, sx, messagesTop, sw, inputTop);

        int scrollX = sx + sw - 38;
        drawMessageScrollButton(guiGraphics, scrollX, messagesTop + 8, true, messageScroll < maxMessageScroll);
        drawMessageScrollButton(guiGraphics, scrollX, dockY - 82, false, messageScroll > 0);

        if (!ClientNetworkHandlers.messageStatus.isBlank()) {
			drawWrappedCentered(guiGraphics, ClientNetworkHandlers.messageStatus, sx + sw / 2,
					dockY - 37 - statusHeight, sw - 20, 0xFFE3B76C);
        }
        // Input bar background; the EditBox from rebuild sits on it between the gear square and
        // the send square.
        guiGraphics.fill(sx + 8, dockY - 33, sx + sw - 8, dockY - 7, 0xFF242826);
        guiGraphics.fill(sx + 10, dockY - 31, sx + 32, dockY - 9, 0xFF42433F);
        drawGear(guiGraphics, sx + 21, dockY - 20, 0xFFDFD9CA);
        guiGraphics.fill(sx + sw - 36, dockY - 32, sx + sw - 10, dockY - 10, 0xFF50534D);
        drawSendIcon(guiGraphics, sx + sw - 23, dockY - 21, 0xFFE6E1D4);
    }

    private void renderNotifications(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        int notificationsTop = pageTop + 33;
        int notificationsBottom = dockY - 8;
        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        drawAppHeader(guiGraphics, UiText.tr("Notificaciones"));
        if (ClientNetworkHandlers.notifications.isEmpty()) {
            guiGraphics.drawCenteredString(font, UiText.tr("No hay notificaciones"), sx + sw / 2, notificationsTop + 28, TEXT_MUTED);
            return;
        }
        // Notifications use the same bottom-anchored, clipped scheme as messages. Each card is 15
        // px plus 10 px per wrapped line, with 5 px between cards.
        int availableHeight = Math.max(0, notificationsBottom - notificationsTop - 6);
        List<NotificationLayout> layouts = new ArrayList<>();
        int usedHeight = 0;
        for (ClientNetworkHandlers.ClientNotification notification : ClientNetworkHandlers.notifications) {
            List<String> lines = wrapPixels(notification.text(), sw - 72);
            int cardHeight = 15 + lines.size() * 10;
            layouts.add(new NotificationLayout(notification, lines, cardHeight));
            usedHeight += cardHeight + 5;
        }
        // When all cards fit, the max scroll is 0, and the cards stay pinned to the bottom of the
        // area.
        maxNotificationScroll = Math.max(0, usedHeight - availableHeight);
        notificationScroll = Math.min(notificationScroll, maxNotificationScroll);
        // The start is set so the last card ends 9 px above notificationsBottom at scroll 0. A
        // larger scroll moves everything down to expose the first cards.
        int rowY = notificationsBottom - 4 - usedHeight + notificationScroll;
        // Clipping stops at sx+sw-44 so cards never draw under the scroll button column.
        beginClip(guiGraphics, sx + 6, notificationsTop, sx + sw - 44, notificationsBottom);
        for (NotificationLayout layout : layouts) {
            guiGraphics.fill(sx + 8, rowY, sx + sw - 48, rowY + layout.height(), 0xFF292D2B);
            guiGraphics.fill(sx + 8, rowY, sx + 10, rowY + layout.height(), 0xFFCE4A45);
            guiGraphics.drawString(font, clipToWidth(layout.notification().title(), sw - 72), sx + 16, rowY + 3, 0xFFF0D6D1, false);
            int textY = rowY + 13;
            for (String line : layout.lines()) {
                guiGraphics.drawString(font, line, sx + 16, textY, TEXT_LIGHT, false);
                textY += 10;
            }
            rowY += layout.height() + 5;
        }
        endClip(guiGraphics);
        int scrollX = sx + sw - 38;
        drawMessageScrollButton(guiGraphics, scrollX, notificationsTop + 8, true, notificationScroll < maxNotificationScroll);
        drawMessageScrollButton(guiGraphics, scrollX, dockY - 48, false, notificationScroll > 0);
    }

    private void renderNetworkApp(GuiGraphics guiGraphics) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        int dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(guiGraphics, sx, pageTop, sw, dockY - pageTop);
        ModNetwork.PhoneAppInfoPayload info = ClientNetworkHandlers.phoneAppInfo;
		// Falls back to the name known from the selected network when the payload carries none,
		// and then to a generic title.
		String appName = info.appName().isBlank() ? ClientNetworkHandlers.selectedAppName : info.appName();
		drawAppHeader(guiGraphics, appName.isBlank() ? UiText.tr("Red móvil") : clip(appName, 20));
        if (!info.connected()) {
            guiGraphics.drawCenteredString(font, UiText.tr("Sin plan disponible"), sx + sw / 2, pageTop + 82, TEXT_MUTED);
		} else if (info.unlimited()) {
			int lineY = pageTop + 68;
			// Unlimited plans get a sentence wrapped at 26 characters, drawn in 12 px line steps.
			for (String line : wrap(UiText.tr("Enhorabuena, ") + info.playerName()
					+ UiText.tr(", tienes mensajes ilimitados donde sea que llegue cobertura."), 26)) {
				guiGraphics.drawCenteredString(font, line, sx + sw / 2, lineY, TEXT_LIGHT);
				lineY += 12;
			}
		} else {
            guiGraphics.drawCenteredString(font, info.playerName() + UiText.tr(", te quedan"),
					sx + sw / 2, pageTop + 74, TEXT_LIGHT);
			guiGraphics.drawCenteredString(font, info.remaining() + UiText.tr(" de ") + info.limit() + UiText.tr(" mensajes"),
                    sx + sw / 2, pageTop + 94, TEXT_LIGHT);
        }
		drawDarkButton(guiGraphics, sx + 12, dockY - 30, sw - 24, 22, UiText.tr("Actualizar"));
    }

    private void renderMessageList(GuiGraphics guiGraphics, int sx, int startY, int sw, int inputTop) {
        // Bubbles whose sender equals the local profile name count as own; with no player loaded
        // nothing matches.
        String localPlayer = Minecraft.getInstance().player == null ? "" : Minecraft.getInstance().player.getGameProfile().getName();
        int availableHeight = Math.max(0, inputTop - startY - 6);
        List<MessageLayout> layouts = new ArrayList<>();
        int usedHeight = 0;
        for (ClientNetworkHandlers.ClientMessage message : ClientNetworkHandlers.messages) {
            boolean own = message.sender().equals(localPlayer);
            List<String> lines = wrapPixels(message.text(), sw - 76);
            // Bubble width is at least 42 px, widens to fit the sender and every wrapped line plus
            // 12 px padding, and is capped at sw-64.
            int bubbleWidth = Math.max(42, font.width(messageSender(message.sender(), sw - 76)) + 12);
            for (String line : lines) {
                bubbleWidth = Math.max(bubbleWidth, font.width(line) + 12);
            }
            bubbleWidth = Math.min(sw - 64, bubbleWidth);
            int bubbleHeight = 13 + lines.size() * 10;
            layouts.add(new MessageLayout(message, own, lines, bubbleWidth, bubbleHeight));
            usedHeight += bubbleHeight + 5;
        }

        // Stored for scrollMessages, which runs between frames and clamps against it.
        maxMessageScroll = Math.max(0, usedHeight - availableHeight);
        messageScroll = Math.min(messageScroll, maxMessageScroll);
        // Bottom-anchored like notifications: at scroll 0 the newest layout ends just above the
        // input area.
        int lineY = inputTop - 4 - usedHeight + messageScroll;
        beginClip(guiGraphics, sx + 6, startY, sx + sw - 44, inputTop);
        for (MessageLayout layout : layouts) {
            ClientNetworkHandlers.ClientMessage message = layout.message();
            // Own bubbles align right, leaving 48 px for the scroll column; the others start 8 px
            // from the left.
            int bubbleX = layout.own() ? sx + sw - layout.width() - 48 : sx + 8;
            int bubbleColor = layout.own() ? 0xFF56882C : 0xFFC7C0B1;
            int textColor = layout.own() ? 0xFFF3F7E8 : 0xFF1B1B19;
            guiGraphics.fill(bubbleX, lineY, bubbleX + layout.width(), lineY + layout.height(), bubbleColor);
            String sender = messageSender(message.sender(), sw - 76);
            guiGraphics.drawString(font, sender, bubbleX + 6, lineY + 3, layout.own() ? 0xFFB7ED7C : 0xFF4D6A30, false);
            int textY = lineY + 13;
            for (String line : layout.lines()) {
                guiGraphics.drawString(font, line, bubbleX + 6, textY, textColor, false);
                textY += 10;
            }
            lineY += layout.height() + 5;
        }
        endClip(guiGraphics);
    }

    private String messageSender(String name, int maxWidth) {
        // Names of up to 15 characters are kept whole even if wide; longer names are cut to the
        // pixel width with an ellipsis.
        return name.length() <= 15 ? name : clipToWidth(name, maxWidth);
    }

    private List<String> wrapPixels(String text, int pixels) {
        // Wrap width is floored at 20 px so a tiny display cannot ask the splitter for a zero or
        // negative width.
        List<String> lines = font.getSplitter().splitLines(text, Math.max(20, pixels), Style.EMPTY)
                .stream().map(FormattedText::getString).toList();
        // Never empty: a blank text yields one empty line, so height calculations always count at
        // least one line.
        return lines.isEmpty() ? List.of("") : lines;
    }

    /**
     * Centers each wrapped line at cx on successive 10 px rows.
     */
    private void drawWrappedCentered(GuiGraphics g, String text, int cx, int y, int maxWidth, int color) {
        for (String line : wrapPixels(text, maxWidth)) {
            g.drawCenteredString(font, line, cx, y, color);
            y += 10;
        }
    }

    private void renderContacts(GuiGraphics g) {
        int sx = screenX(), top = screenY() + STATUS_HEIGHT, sw = screenWidth(), dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(g, sx, top, sw, dockY - top);
        drawAppHeader(g, UiText.tr("Telefono"));
        drawGear(g, sx + sw - 18, top + 15, TEXT_LIGHT);
        g.drawString(font, UiText.tr("Mi numero: ") + CallClient.ownNumber, sx + 12, top + 35, TEXT_LIGHT, false);
        // A negative remaining time means calls are unlimited.
        String remaining = CallClient.remainingMillis < 0 ? UiText.tr("Llamadas ilimitadas")
                : UiText.tr("Disponible: ") + CallClient.format(CallClient.remainingMillis);
        g.drawString(font, remaining, sx + 12, top + 48, TEXT_MUTED, false);
        int rowY = top + 68;
        // Same rows, stride and range as the dial buttons in rebuild; a 1 px divider sits under
        // each row.
        for (int i = contactScroll; i < Math.min(CallClient.contacts.size(), contactScroll + contactRows()); i++) {
            PhoneCalls.Contact contact = CallClient.contacts.get(i);
            g.fill(sx + 8, rowY + 30, sx + sw - 8, rowY + 31, 0xFF363A39);
            g.drawString(font, clipToWidth(contact.name(), sw - 62), sx + 12, rowY + 3, TEXT_LIGHT, false);
            g.drawString(font, contact.number(), sx + 12, rowY + 16, TEXT_MUTED, false);
            g.fill(sx + sw - 42, rowY, sx + sw - 12, rowY + 28, 0xFF299B60);
            CallClient.drawHandset(g, sx + sw - 27, rowY + 14, 0xFFFFFFFF, false);
            rowY += 34;
        }
        if (CallClient.contacts.isEmpty()) {
            drawWrappedCentered(g, UiText.tr("No hay otros jugadores conectados"), sx + sw / 2, top + 90, sw - 24, TEXT_MUTED);
        }
        drawChevron(g, sx + 30, dockY - 22, true, TEXT_LIGHT);
        drawChevron(g, sx + sw - 30, dockY - 22, false, TEXT_LIGHT);
    }

    private void renderCall(GuiGraphics g) {
        int sx = screenX(), top = screenY() + STATUS_HEIGHT, sw = screenWidth(), dockY = screenBottom() - DOCK_HEIGHT;
        renderAppBackground(g, sx, top, sw, dockY - top);
        drawAppHeader(g, UiText.tr("Llamada"));
        // The header still draws when the call has just disappeared, so the frame is not blank
        // before callChanged switches pages.
        if (!CallClient.visible()) return;
        int center = sx + sw / 2;
        CallEngine.View call = CallClient.current();
        int textY = top + 46;
        g.drawCenteredString(font, CallClient.timer(), center, textY, TEXT_LIGHT);
        drawWrappedCentered(g, call.name(), center, textY + 22, sw - 20, TEXT_LIGHT);
        g.drawCenteredString(font, call.number(), center, textY + 42, TEXT_MUTED);
        int controls = callControlsY();
		boolean incoming = CallClient.incoming();
        boolean muted = CallClient.muted();
		// Matches the mic position in rebuild and renderFixed; the shift applies only when not
		// incoming and a speaker is allowed.
		int mic = center - (!incoming && CallClient.speakerAllowed() ? 28 : 0);
		g.fill(mic - 22, controls, mic + 22, controls + 36,
				incoming ? 0xFF299B60 : (muted ? 0xFFE5E9E7 : 0xFF383C3D));
		if (incoming) {
			CallClient.drawHandset(g, center, controls + 18, 0xFFFFFFFF, false);
		} else {
			// The mic icon is grey until the call is active; when muted it is dark on a light
			// button.
			CallClient.drawMic(g, mic, controls + 17, muted, CallClient.active()
					? (muted ? 0xFF202424 : 0xFFFFFFFF) : 0xFF777B7B);
		}
		if (!incoming && CallClient.speakerAllowed()) {
			g.fill(center + 6, controls, center + 50, controls + 36,
					CallClient.speakerphone() ? 0xFFE5E9E7 : 0xFF383C3D);
			CallClient.drawSpeaker(g, center + 28, controls + 17,
					!CallClient.active() ? 0xFF777B7B
					: CallClient.speakerphone() ? 0xFF202424 : 0xFFFFFFFF);
		}
        // Hang-up (or reject when incoming) is always drawn red in the second row.
        g.fill(center - 22, controls + 48, center + 22, controls + 84, 0xFFC53F44);
        CallClient.drawHandset(g, center, controls + 65, 0xFFFFFFFF, true);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (page == Page.MESSAGES) {
            scrollMessages(dy > 0 ? 1 : -1);
        } else if (page == Page.NOTIFICATIONS) {
            scrollNotifications(dy > 0 ? 1 : -1);
		} else if (page == Page.CALLS) {
			scrollContacts(dy > 0 ? -1 : 1);
        } else {
            return super.mouseScrolled(x, y, dx, dy);
        }
        return true;
    }

    private void renderTerrain(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        // The pattern is a fixed function of cell column and row, so it never flickers between
        // frames. The top two rows use green shades and lower rows brown shades.
        int tile = 8;
        for (int row = 0; row <= h / tile; row++) {
            for (int col = 0; col <= w / tile; col++) {
                int pattern = Math.floorMod(col * 13 + row * 7 + col * row, 5);
                int color;
                if (row < 2) {
                    color = switch (pattern) {
                        case 0 -> 0xFF416D1D;
                        case 1 -> 0xFF527F28;
                        default -> 0xFF345919;
                    };
                } else {
                    color = switch (pattern) {
                        case 0 -> 0xFF4B301D;
                        case 1 -> 0xFF5B3A22;
                        case 2 -> 0xFF3F291A;
                        case 3 -> 0xFF694524;
                        default -> 0xFF51341E;
                    };
                }
                int left = x + col * tile;
                int top = y + row * tile;
                // Loops run one cell past the area so partial cells are covered, and min() trims
                // the last cell to the area's edge.
                guiGraphics.fill(left, top, Math.min(left + tile, x + w), Math.min(top + tile, y + h), color);
            }
        }
    }

    /**
     * Fills a base color, then overlays 7 px cells whose shade is fixed by column and row, trimmed
     * at the edges as in renderTerrain.
     */
    private void renderAppBackground(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        guiGraphics.fill(x, y, x + w, y + h, SCREEN_DARK);
        int tile = 7;
        for (int row = 0; row <= h / tile; row++) {
            for (int col = 0; col <= w / tile; col++) {
                int shade = Math.floorMod(col * 5 + row * 11, 4);
                int color = switch (shade) {
                    case 0 -> 0xFF151817;
                    case 1 -> 0xFF191C1B;
                    case 2 -> 0xFF121514;
                    default -> 0xFF1C201F;
                };
                int left = x + col * tile;
                int top = y + row * tile;
                guiGraphics.fill(left, top, Math.min(left + tile, x + w), Math.min(top + tile, y + h), color);
            }
        }
    }

    private void drawStatusBar(GuiGraphics guiGraphics) {
        int sx = screenX();
        int sy = screenY();
        int sw = screenWidth();
        int rightMargin = 12;
        guiGraphics.drawString(font, clockText(), sx + 6, sy + 8, TEXT_LIGHT, false);

        // Without signal only the no-service glyph is drawn at the right, with no bars or label.
        if (!ClientNetworkHandlers.hasSignal) {
            drawNoService(guiGraphics, sx + sw - rightMargin - 11, sy + 8, 0xFFE9E5DA);
            return;
        }

        SignalTier tier = ClientNetworkHandlers.statusTier;
		String label = tier == SignalTier.EMERGENCY_ONLY ? "SOS" : tier.label();
		String networkName = tier == SignalTier.EMERGENCY_ONLY ? "" : ClientNetworkHandlers.selectedNetworkName;
		String statusText = label + (networkName.isBlank() ? "" : " ・ " + networkName);
        // Roaming reserves 14 px more for the R marker. A 244 px display leaves 188 px for the
        // text, or 174 when roaming.
        int maxTextWidth = Math.max(30, sw - (BillingClient.roaming ? 70 : 56));
        statusText = clipToWidth(statusText, maxTextWidth);
        // Right-aligns bars plus text so the text ends 12 px from the display edge; the R goes 7
        // px left of the bars.
        int indicatorX = sx + sw - rightMargin - font.width(statusText) - 21;
        drawSignalBars(guiGraphics, indicatorX, sy + 19, tier.phoneBarCount(), 0xFFF0ECE0, 0xFF5C5E5B);
        if (BillingClient.roaming && tier != SignalTier.EMERGENCY_ONLY) {
            guiGraphics.drawString(font, "R", indicatorX - 7, sy + 3, TEXT_LIGHT, false);
        }
        guiGraphics.drawString(font, statusText, indicatorX + 21, sy + 8, TEXT_LIGHT, false);
    }

    private void drawBottomNavigation(GuiGraphics guiGraphics) {
        int sx = screenX();
        int dockY = screenBottom() - DOCK_HEIGHT;
        int sw = screenWidth();
        // Each dock icon is centered in its third, at the same split points as the dock tap
        // buttons.
        drawBackIcon(guiGraphics, sx + sw / 6, dockY + 20, 0xFF312D26);
        drawHomeIcon(guiGraphics, sx + sw / 2, dockY + 20, 0xFF312D26);
        drawGridIcon(guiGraphics, sx + sw * 5 / 6, dockY + 20, 0xFF312D26);
    }

    private void drawAppHeader(GuiGraphics guiGraphics, String title) {
        int sx = screenX();
        int pageTop = screenY() + STATUS_HEIGHT;
        int sw = screenWidth();
        // The 30 px header bar; its back arrow sits under the 28x24 tap area rebuild adds at
        // pageTop+3.
        guiGraphics.fill(sx, pageTop, sx + sw, pageTop + 30, 0xEE181B1A);
        drawBackIcon(guiGraphics, sx + 17, pageTop + 15, TEXT_LIGHT);
        guiGraphics.drawString(font, title, sx + 37, pageTop + 10, TEXT_LIGHT, false);
        int dotsX = sx + sw - 16;
        guiGraphics.fill(dotsX, pageTop + 7, dotsX + 2, pageTop + 9, TEXT_LIGHT);
        guiGraphics.fill(dotsX, pageTop + 14, dotsX + 2, pageTop + 16, TEXT_LIGHT);
        guiGraphics.fill(dotsX, pageTop + 21, dotsX + 2, pageTop + 23, TEXT_LIGHT);
    }

    private void drawAppTile(GuiGraphics guiGraphics, int x, int y, int size, AppIcon icon, String label, int color) {
        guiGraphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xFF1B1A18);
        guiGraphics.fill(x, y, x + size, y + size, color);
        // The switch expression has no default, so a new AppIcon constant will not compile until
        // it gets a color here.
        int innerColor = switch (icon) {
			case MESSAGES -> 0xFF439C27;
			case CALLS -> 0xFF299B60;
			case NETWORKS -> 0xFF24292A;
			case GRAM -> 0xFFD34983;
			case CAMERA -> 0xFF555C66;
			case GALLERY -> 0xFFC66186;
			case MAPS -> 0xFF4C9F75;
			case INCOME -> 0xFF7B823E;
			case NOTIFICATIONS -> 0xFFAF3431;
        };
        guiGraphics.fill(x + 3, y + 3, x + size - 3, y + size - 3, innerColor);
        if (icon == AppIcon.GRAM) {
            GramIcons.app(guiGraphics, x + 2, y + 2, size - 4);
        } else if (icon == AppIcon.INCOME) {
			// Items render at 16 px, so scaling by size/24 around the tile center draws a 54 px
			// tile's ingot at 36 px.
			guiGraphics.pose().pushPose();
			guiGraphics.pose().translate(x + size / 2.0F, y + size / 2.0F, 0);
			float itemScale = size / 24.0F;
			guiGraphics.pose().scale(itemScale, itemScale, 1.0F);
			guiGraphics.renderItem(new ItemStack(Items.GOLD_INGOT), -8, -8);
			guiGraphics.pose().popPose();
        } else if (icon == AppIcon.CAMERA || icon == AppIcon.GALLERY || icon == AppIcon.MAPS) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(x + size / 2.0F, y + size / 2.0F, 0);
            float scale = size / 26.0F;
            guiGraphics.pose().scale(scale, scale, 1.0F);
            GramIcons.draw(guiGraphics, icon == AppIcon.CAMERA ? GramIcons.Icon.CAMERA
					: icon == AppIcon.GALLERY ? GramIcons.Icon.IMAGE : GramIcons.Icon.PIN,
                    0, 0, 0xFFFFFFFF, false);
            guiGraphics.pose().popPose();
        } else if (icon == AppIcon.MESSAGES) {
            drawBubbleIcon(guiGraphics, x + size / 2, y + size / 2, 0xFFF7F5EE);
        } else if (icon == AppIcon.CALLS) {
            CallClient.drawHandset(guiGraphics, x + size / 2, y + size / 2, 0xFFFFFFFF, false);
        } else if (icon == AppIcon.NOTIFICATIONS) {
            drawBellIcon(guiGraphics, x + size / 2, y + size / 2, 0xFFF7F5EE);
        } else {
            drawSignalBars(guiGraphics, x + (size - 18) / 2, y + size / 2 + 7, 4, 0xFFF1EEE4, 0xFF5D615F);
        }
        // A red badge at the top-right corner marks unread messages from either message source, or
        // unread notifications.
        if ((icon == AppIcon.MESSAGES && (ClientNetworkHandlers.unreadMessages || MessagesClient.unread > 0))
                || (icon == AppIcon.NOTIFICATIONS && ClientNetworkHandlers.unreadNotifications)) {
			guiGraphics.fill(x + size - 10, y + 2, x + size - 2, y + 10, 0xFF2B2423);
			guiGraphics.fill(x + size - 9, y + 3, x + size - 3, y + 9, 0xFFE84B45);
        }
        // The label shrinks so it fits within the tile width plus 16 px; max(1, ...) avoids
        // dividing by zero for an empty label.
        float labelScale = Math.min(1.0F, (size + 16.0F) / Math.max(1, font.width(label)));
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x + size / 2.0F, y + size + 6.0F, 0);
        guiGraphics.pose().scale(labelScale, labelScale, 1.0F);
        guiGraphics.drawCenteredString(font, label, 0, 0, TEXT_LIGHT);
        guiGraphics.pose().popPose();
    }

    private void drawDarkButton(GuiGraphics guiGraphics, int x, int y, int w, int h, String text) {
        guiGraphics.fill(x, y, x + w, y + h, 0xFF2A2E2C);
        guiGraphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF393E3B);
        // Vertical centering assumes 8 px tall glyphs.
        guiGraphics.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, TEXT_LIGHT);
    }

    /**
     * Four bars 3 px wide on a 5 px pitch, 5, 8, 11 and 14 px tall, rising from the baseline. The
     * first filled bars use the bright color, and the full set spans 18 px.
     */
    private void drawSignalBars(GuiGraphics guiGraphics, int x, int baseline, int filled, int filledColor, int emptyColor) {
        for (int i = 0; i < 4; i++) {
            int height = 5 + i * 3;
            int color = i < filled ? filledColor : emptyColor;
            guiGraphics.fill(x + i * 5, baseline - height, x + i * 5 + 3, baseline, color);
        }
    }

    /**
     * Glyph spans 11x11 px from its top-left corner: a ring crossed by a diagonal of 2 px squares.
     */
    private void drawNoService(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x + 3, y, x + 9, y + 1, color);
        guiGraphics.fill(x + 1, y + 2, x + 3, y + 8, color);
        guiGraphics.fill(x + 9, y + 2, x + 11, y + 8, color);
        guiGraphics.fill(x + 3, y + 9, x + 9, y + 10, color);
        guiGraphics.fill(x + 1, y + 8, x + 3, y + 9, color);
        guiGraphics.fill(x + 9, y + 8, x + 11, y + 9, color);
        guiGraphics.fill(x + 1, y + 1, x + 3, y + 3, color);
        guiGraphics.fill(x + 3, y + 3, x + 5, y + 5, color);
        guiGraphics.fill(x + 5, y + 5, x + 7, y + 7, color);
        guiGraphics.fill(x + 7, y + 7, x + 9, y + 9, color);
        guiGraphics.fill(x + 9, y + 9, x + 11, y + 11, color);
    }

    private void drawBubbleIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 13, y - 9, x + 12, y + 8, color);
        guiGraphics.fill(x - 10, y + 8, x - 4, y + 12, color);
        guiGraphics.fill(x - 14, y - 5, x - 11, y + 5, color);
        guiGraphics.fill(x + 11, y - 5, x + 14, y + 5, color);
    }

    private void drawBellIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 8, y - 4, x + 9, y + 7, color);
        guiGraphics.fill(x - 6, y - 8, x + 7, y - 4, color);
        guiGraphics.fill(x - 4, y - 10, x + 5, y - 7, color);
        guiGraphics.fill(x - 10, y + 6, x + 11, y + 9, color);
        guiGraphics.fill(x - 2, y + 9, x + 3, y + 12, color);
    }

    private void drawBackIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 1, x + 7, y + 2, color);
        guiGraphics.fill(x - 8, y - 3, x - 5, y + 4, color);
        guiGraphics.fill(x - 5, y - 6, x - 2, y + 7, color);
    }

    private void drawHomeIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 1, x + 7, y + 7, color);
        guiGraphics.fill(x - 4, y - 4, x + 5, y + 1, color);
        guiGraphics.fill(x - 2, y - 7, x + 3, y - 3, color);
        guiGraphics.fill(x - 3, y + 1, x + 4, y + 5, 0xFFC0B497);
    }

    private void drawGridIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                int left = x - 7 + col * 9;
                int top = y - 7 + row * 9;
                guiGraphics.fill(left, top, left + 5, top + 5, color);
            }
        }
    }

    private void drawChevron(GuiGraphics guiGraphics, int x, int y, boolean up, int color) {
        if (up) {
            guiGraphics.fill(x - 3, y + 3, x + 4, y + 5, color);
            guiGraphics.fill(x - 1, y + 1, x + 2, y + 3, color);
        } else {
            guiGraphics.fill(x - 3, y, x + 4, y + 2, color);
            guiGraphics.fill(x - 1, y + 2, x + 2, y + 4, color);
        }
    }

    /**
     * Semi-transparent 28 px square whose border, fill and arrow fade when that direction cannot
     * scroll further.
     */
    private void drawMessageScrollButton(GuiGraphics guiGraphics, int x, int y, boolean up, boolean active) {
		int border = active ? 0x807B776E : 0x403E403F;
		int fill = active ? 0x6F292D2C : 0x661B1E1D;
		int arrow = active ? 0x80E8E2D5 : 0x40747673;
        guiGraphics.fill(x, y, x + 28, y + 28, border);
        guiGraphics.fill(x + 2, y + 2, x + 26, y + 26, fill);
        if (up) {
            guiGraphics.fill(x + 6, y + 16, x + 22, y + 19, arrow);
            guiGraphics.fill(x + 9, y + 13, x + 19, y + 16, arrow);
            guiGraphics.fill(x + 12, y + 10, x + 16, y + 13, arrow);
        } else {
            guiGraphics.fill(x + 6, y + 9, x + 22, y + 12, arrow);
            guiGraphics.fill(x + 9, y + 12, x + 19, y + 15, arrow);
            guiGraphics.fill(x + 12, y + 15, x + 16, y + 18, arrow);
        }
    }

    private void drawGear(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 2, x + 7, y + 3, color);
        guiGraphics.fill(x - 2, y - 6, x + 3, y + 7, color);
        guiGraphics.fill(x - 3, y - 3, x + 4, y + 4, 0xFF42433F);
    }

    private void drawSendIcon(GuiGraphics guiGraphics, int x, int y, int color) {
        guiGraphics.fill(x - 6, y - 7, x + 7, y - 4, color);
        guiGraphics.fill(x - 3, y - 4, x + 7, y - 1, color);
        guiGraphics.fill(x, y - 1, x + 7, y + 2, color);
        guiGraphics.fill(x - 3, y + 2, x + 4, y + 5, color);
        guiGraphics.fill(x - 6, y + 5, x + 1, y + 8, color);
    }

    private String homeStatus() {
        // Emergency-only is checked first and requires signal, so it never masks the no-service
        // text.
        if (isEmergencyOnly()) {
            return UiText.tr(SignalTier.EMERGENCY_ONLY.label());
        }
        if (!ClientNetworkHandlers.hasSignal) {
            return UiText.tr("Sin servicio");
        }
        if (!ClientNetworkHandlers.selectedNetworkName.isBlank()) {
            return UiText.tr("Conectado a ") + ClientNetworkHandlers.selectedNetworkName;
        }
        return UiText.tr("Red móvil");
    }

    private int statusColor() {
        if (!ClientNetworkHandlers.hasSignal || isEmergencyOnly()) {
            return 0xFFE3B76C;
        }
        return 0xFFD5EAC3;
    }

    private String clockText() {
        if (Minecraft.getInstance().level == null) {
            return "12:00";
        }
        // In-game day time 0 is sunrise, so adding 6000 maps it to 06:00. floorMod keeps the
        // result in one day even for negative or multi-day counts: 1000 gives 7000*1440/24000 =
        // 420 minutes, so 07:00.
        long time = Math.floorMod(Minecraft.getInstance().level.getDayTime() + 6000L, 24000L);
        int totalMinutes = (int) (time * 1440L / 24000L);
        return String.format("%02d:%02d", totalMinutes / 60, totalMinutes % 60);
    }

    private String clip(String text, int max) {
        // Keeps max-1 characters plus a period, so the result is exactly max characters; text at
        // or under max is returned as is.
        return text.length() <= max ? text : text.substring(0, max - 1) + ".";
    }

    private String clipToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int end = text.length();
        // Drops characters until text plus "..." fits. It stops at one character, so very narrow
        // limits can still return text wider than maxWidth.
        while (end > 1 && font.width(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }

    /**
     * Wraps by character count, not pixels. It breaks at the last space at or before max, or
     * hard-splits when there is none; "hello world foo" at 8 yields "hello", "world", "foo".
     */
    private List<String> wrap(String text, int max) {
        List<String> lines = new ArrayList<>();
        String remaining = text.trim();
        while (remaining.length() > max) {
            int split = remaining.lastIndexOf(' ', max);
            if (split <= 0) {
                split = max;
            }
            lines.add(remaining.substring(0, split).trim());
            remaining = remaining.substring(split).trim();
        }
        if (!remaining.isBlank()) {
            lines.add(remaining);
        }
        // As with wrapPixels, blank input gives one empty line rather than an empty list.
        return lines.isEmpty() ? List.of("") : lines;
    }

    /**
     * Emergency-only is reported only while some signal is present; no signal is a separate state.
     */
    private boolean isEmergencyOnly() {
        return ClientNetworkHandlers.hasSignal && ClientNetworkHandlers.statusTier == SignalTier.EMERGENCY_ONLY;
    }

    private int panelWidth() {
        // Width is capped at 292 px, fits the window with a 6 px margin each side, and is limited
        // to two thirds of the usable height so the 3:2 tall panel fits. A 427x240 window gives
        // 228*2/3 = 152 by 228.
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
     * The display area is inset 12 px on every side of the panel, matching the innermost frame
     * fill in renderPhoneShell.
     */
    private int screenX() {
        return panelX() + 12;
    }

    private int screenY() {
        return panelY() + 12;
    }

    private int screenWidth() {
        return panelWidth() - 24;
    }

    private int screenHeight() {
        return panelHeight() - 24;
    }

    private int screenBottom() {
        return screenY() + screenHeight();
    }

    /**
     * Returning false keeps the game running in singleplayer while the phone is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Pages shown inside this screen plus pages that only route to other screens from openHomeApp.
     */
    private enum Page {
		HOME, NETWORKS, MESSAGES, NOTIFICATIONS, CALLS, CALL, GRAM, CAMERA, GALLERY, MAPS, INCOME, NETWORK_APP
    }

    private enum AppIcon {
		MESSAGES, CALLS, NETWORKS, GRAM, CAMERA, GALLERY, MAPS, INCOME, NOTIFICATIONS
    }

    /**
     * Precomputed card: wrapped lines and total height, so scroll bounds are known before anything
     * is drawn.
     */
    private record NotificationLayout(ClientNetworkHandlers.ClientNotification notification, List<String> lines, int height) {
    }

    /**
     * Precomputed bubble with ownership, wrapped lines and pixel size, built in one pass before
     * drawing.
     */
    private record MessageLayout(ClientNetworkHandlers.ClientMessage message, boolean own, List<String> lines, int width, int height) {
    }

    /**
     * One home grid entry: target page, icon, label and tile color.
     */
    private record HomeApp(Page page, AppIcon icon, String label, int color) {
    }

    /**
     * Top-left corner of a home tile, shared by the tap buttons and the drawing code.
     */
    private record HomeTile(int x, int y) {
    }
}
