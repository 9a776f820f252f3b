/*
 * Receives server payloads on the client and holds the phone's cached state. Each public method
 * handles one payload type. Some forward straight to the billing, messages, maps, gram and call
 * clients. Others store the payload in the package-private static fields that the phone and admin
 * screens read, then refresh an open PhoneScreen or open, update or keep the matching
 * configuration screen. Messages and notifications are kept in bounded lists with unread flags,
 * which the screens clear through markMessagesRead and markNotificationsRead. Notification sounds
 * play only while the local player carries a mobile phone.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.GramNetwork;
import com.pelbelor.mobilenetworks.MapsNetwork;
import com.pelbelor.mobilenetworks.MessagesNetwork;
import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.MobileNetworks;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.SignalTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

public final class ClientNetworkHandlers {
    public static void billingReply(BillingNetwork.BillingReplyPayload payload) { BillingClient.receive(payload); }
    /**
     * Stores the roaming and beneficiary values on BillingClient before refreshing, so an open
     * phone screen redraws with the new billing status.
     */
    public static void billingStatus(BillingNetwork.BillingStatusPayload payload) {
        BillingClient.roaming = payload.roaming();
        BillingClient.beneficiary = payload.beneficiary();
        if (Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.refresh();
    }
    public static void smsReply(MessagesNetwork.SmsReplyPayload payload) { MessagesClient.receive(payload); }
    public static void smsPhoto(MessagesNetwork.SmsPhotoPayload payload) { MessagesClient.photo(payload); }
    public static void smsNotice(MessagesNetwork.SmsNoticePayload payload) { MessagesClient.notice(payload); }
    public static void mapsReply(MapsNetwork.ReplyPayload payload) { MapClient.receive(payload); }
    public static void mapsTile(MapsNetwork.TilePayload payload) { MapClient.tile(payload); }
    public static void mapsPhoto(MapsNetwork.PhotoPayload payload) { MapClient.photo(payload); }
    public static void mapsExplore(MapsNetwork.ExplorePayload payload) { MapClient.explore(payload); }
    public static void mapsEpoch(MapsNetwork.EpochPayload payload) { MapClient.epoch(payload); }
    private ClientNetworkHandlers() {}
    /**
     * Sound event in the mod's own namespace, played as a UI sound at pitch 1.0 for both message
     * and call notifications.
     */
    private static final SoundEvent NOTIFICATION_SOUND = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("mobilenetworks", "notification"));
    /**
     * Result of the last network scan; scanResults replaces it and the selected-network and status
     * fields below together, so screens read them as one set.
     */
    static List<MobileNetworkData.ScanResult> scanResults = List.of();
    static String selectedNetworkId = "";
    static String selectedNetworkName = "";
    static String selectedAppName = "";
    static String status = "Sin red seleccionada";
    static SignalTier statusTier = SignalTier.DEFAULT;
    static int statusBars;
    static boolean hasSignal;
    /**
     * Placeholder with blank strings, zeros and false flags, so screens can read app info before
     * the server has sent a PhoneAppInfoPayload.
     */
    static ModNetwork.PhoneAppInfoPayload phoneAppInfo = new ModNetwork.PhoneAppInfoPayload("","",0,0,false,false);
    static ModNetwork.OpenAntennaPayload lastAntennaPayload;
    /**
     * Last server admin payload; serverNetworkTier patches it and openServerPlayer builds a
     * ServerAdminScreen from it. It stays null until an OpenServerPayload arrives.
     */
    static ModNetwork.OpenServerPayload lastServerPayload;
    /**
     * The handlers cap each list at 60 entries by removing the oldest first.
     */
    static final List<ClientMessage> messages = new ArrayList<>();
    static final List<ClientNotification> notifications = new ArrayList<>();
    static boolean unreadMessages, unreadNotifications;
    static String messageStatus = "";

    public static void gramReply(GramNetwork.GramReplyPayload payload) { GramClient.receive(payload); }
    public static void gramPhoto(GramNetwork.GramPhotoPayload payload) { GramClient.receivePhoto(payload); }
    public static void gramSignal(GramNetwork.GramSignalPayload payload) { GramClient.receiveSignal(payload); }
    public static void callState(PhoneCalls.CallStatePayload payload) { CallClient.accept(payload); }
    public static void voicePolicy(PhoneCalls.VoicePolicyPayload payload) { CallClient.policy(payload); }
    public static void callContacts(PhoneCalls.ContactsPayload payload) { CallClient.receiveContacts(payload); }
    public static void callNotification(PhoneCalls.CallNotificationPayload payload) {
        // Call notifications always join the notification list and set the unread flag, even while
        // the notifications page is open, unlike system messages in receiveMessage; past 60
        // entries the oldest are dropped until 60 remain.
        notifications.add(new ClientNotification(UiText.tr(payload.title()), UiText.system(payload.text())));
        while (notifications.size() > 60) notifications.removeFirst();
        unreadNotifications = true;
        if (payload.sound() && hasPhone()) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(NOTIFICATION_SOUND, 1.0F));
        }
        if (Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.refresh();
    }

    public static void openPhone(ModNetwork.OpenPhonePayload payload) {
        Minecraft.getInstance().setScreen(new PhoneScreen());
    }

    public static void scanResults(ModNetwork.ScanNetworksResultPayload payload) {
        scanResults = payload.results();
        selectedNetworkId = payload.selectedNetworkId();
        selectedNetworkName = payload.selectedNetworkName();
        selectedAppName = payload.selectedAppName();
        status = UiText.system(payload.status());
        statusTier = payload.statusTier();
        statusBars = payload.statusBars();
        hasSignal = payload.hasSignal();
        if (Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.refresh();
    }

    public static void openAntenna(ModNetwork.OpenAntennaPayload payload) {
        lastAntennaPayload = payload;
        Minecraft minecraft = Minecraft.getInstance();
        // Reuses the open antenna screen only when it shows the same block position, updating it
        // in place so its current state is kept; any other screen is replaced.
        if (minecraft.screen instanceof AntennaConfigScreen screen && screen.matches(payload.pos())) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new AntennaConfigScreen(payload));
        }
    }

    public static void openServerPassword(ModNetwork.OpenServerPasswordPayload payload) {
        Minecraft.getInstance().setScreen(new ServerPasswordScreen(payload));
    }

    public static void openServer(ModNetwork.OpenServerPayload payload) {
        lastServerPayload = payload;
        Minecraft minecraft = Minecraft.getInstance();
        // Same in-place update for a server admin screen at this position.
        if (minecraft.screen instanceof ServerAdminScreen screen && screen.matches(payload.pos())) {
            screen.update(payload);
        } else if (!(minecraft.screen instanceof AdminPanelScreen)) {
            minecraft.setScreen(new ServerAdminScreen(payload));
        }
    }

    public static void serverNetworkTier(ModNetwork.ServerNetworkTierPayload payload) {
        // Ignored unless the cached server payload is for the same block, so a tier change for
        // another server cannot alter it.
        if (lastServerPayload == null || !lastServerPayload.pos().equals(payload.pos())) return;
        // The payload records are immutable, so the list is rebuilt with only the matching network
        // id's tier replaced, and the cached payload is recreated with its other fields unchanged;
        // no screen is refreshed here.
        List<MobileNetworkData.ServerNetwork> updatedNetworks = lastServerPayload.controlledNetworks().stream()
                .map(network -> network.id().equals(payload.networkId())
                        ? new MobileNetworkData.ServerNetwork(
                                network.id(), network.name(), network.appName(),
                                payload.tier(), network.enabled())
                        : network)
                .toList();
        lastServerPayload = new ModNetwork.OpenServerPayload(
                payload.pos(), updatedNetworks, lastServerPayload.availableNetworks(),
                lastServerPayload.players());
    }

    public static void openServerPlayer(ModNetwork.OpenServerPlayerPayload payload) {
        // A player screen already showing this player id is updated in place; otherwise a
        // PlayerAdminScreen opens, given a new ServerAdminScreen built from the cached server
        // payload.
        if (Minecraft.getInstance().screen instanceof PlayerPhoneScreen screen
                && screen.matches(payload.player().id())) {
            screen.update(payload);
            return;
        }
        Minecraft.getInstance().setScreen(new PlayerAdminScreen(
                payload.pos(), payload.player(), new ServerAdminScreen(lastServerPayload)));
    }

    public static void phoneAppInfo(ModNetwork.PhoneAppInfoPayload payload) {
        phoneAppInfo = payload;
        if (Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.refresh();
    }

    public static void openUsers(ModNetwork.OpenUsersPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Same reuse rule, keyed by network id instead of block position.
        if (minecraft.screen instanceof NetworkUsersScreen screen && screen.matches(payload.networkId())) {
            screen.update(payload);
        } else {
            minecraft.setScreen(new NetworkUsersScreen(payload));
        }
    }

    public static void receiveMessage(ModNetwork.MessageClientPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // A message is the player's own when its sender equals the local profile name; own
        // messages never set the unread flag and clear messageStatus.
        boolean ownMessage = minecraft.player != null
                && payload.sender().equals(minecraft.player.getGameProfile().getName());
        // Messages from the sender "Sistema" become notifications, titled with the network name
        // or, when that is blank, the translated "Sistema".
        boolean systemNotification = payload.sender().equals("Sistema");
        if (systemNotification) {
            notifications.add(new ClientNotification(payload.networkName().isBlank()
                    ? UiText.tr("Sistema") : payload.networkName(), UiText.system(payload.text())));
            while (notifications.size() > 60) notifications.remove(0);
            // The unread flag is set only when the phone is not showing the notifications page;
            // with the phone open on that page, the entry is added but the flag stays off.
            if (!(minecraft.screen instanceof PhoneScreen screen) || !screen.isNotificationsPage()) {
                unreadNotifications = true;
            }
        } else {
            messages.add(new ClientMessage(payload.sender(), payload.networkName(), payload.text()));
            while (messages.size() > 60) messages.remove(0);
            // Other messages set the unread flag only when sent by someone else, flagged as
            // notifications, and the messages page is not in view.
            if (!ownMessage && payload.notification()
                    && (!(minecraft.screen instanceof PhoneScreen screen) || !screen.isMessagesPage())) {
                unreadMessages = true;
            }
        }
        if (ownMessage) messageStatus = "";
        // Plays for flagged messages and for every system notification, but only when hasPhone
        // finds a phone.
        if ((payload.notification() || systemNotification) && hasPhone()) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(NOTIFICATION_SOUND, 1.0F));
        }
        if (minecraft.screen instanceof PhoneScreen screen) screen.refresh();
    }

    public static void messageStatus(ModNetwork.MessageStatusPayload payload) {
        // Status line for outgoing messages, set by the server and cleared again when the player's
        // own message comes back through receiveMessage.
        messageStatus = UiText.system(payload.text());
        if (Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.refresh();
    }

    static void markMessagesRead() { unreadMessages = false; }
    static void markNotificationsRead() { unreadNotifications = false; }
    record ClientMessage(String sender, String networkName, String text) {}
    record ClientNotification(String title, String text) {}

    /**
     * Searches the main inventory list and then the offhand for the phone item, without checking
     * armor slots; returns false when no player exists.
     */
    private static boolean hasPhone() {
        if (Minecraft.getInstance().player == null) return false;
        for (ItemStack stack : Minecraft.getInstance().player.getInventory().items) {
            if (stack.is(MobileNetworks.MOBILE_PHONE.get())) return true;
        }
        for (ItemStack stack : Minecraft.getInstance().player.getInventory().offhand) {
            if (stack.is(MobileNetworks.MOBILE_PHONE.get())) return true;
        }
        return false;
    }
}
