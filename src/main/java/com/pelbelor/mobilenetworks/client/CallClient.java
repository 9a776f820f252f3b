/*
 * Client-side call controller that keeps the latest call view, contacts and voice policy from
 * server payloads in static fields. It uses them to play call tones, draw a small call panel over
 * the HUD and override voice chat client settings. accept, receiveContacts and policy store the
 * incoming state and refresh an open PhoneScreen. The per-tick handler then adjusts the voice chat
 * config, saving the user's own settings before the first change and restoring them later, and
 * plays queued tones. The voice chat callbacks from registerVoiceEvents read the same volatile
 * fields to block the microphone, proximity audio and name tag icons. Logout resets all of this
 * state.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.PhoneCalls;
import com.pelbelor.mobilenetworks.calls.CallEngine;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.NameTagIconRenderEvent;
import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;
import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class CallClient {
	/**
	 * Replaced as a whole by receiveContacts and compared with equals to decide whether the screen
	 * needs a refresh.
	 */
	static List<PhoneCalls.Contact> contacts = List.of();
	static String ownNumber = "";
	/**
	 * Holds -1 until the first contacts payload arrives, and again after logout.
	 */
	static long remainingMillis = -1L;
	/**
	 * Read without locks by the voice chat callbacks. Readers copy it into a local first, so one
	 * check sequence sees a single consistent view.
	 */
	private static volatile CallEngine.View view;
	/**
	 * Flipped as soon as the mute button is pressed, before the server confirms. It is then
	 * overwritten by muted() in the next call payload.
	 */
	private static volatile boolean locallyMuted;
	/**
	 * Records when the current call state began. It is the base for the no-signal tone schedule,
	 * the voicemail timer and the 8200 ms no-signal timeout.
	 */
	private static long stateStarted;
	/**
	 * Time of the last call payload, used to extrapolate active call time between server updates.
	 */
	private static long elapsedUpdated;
	/**
	 * Hides the call UI while the view is still held, for example after ENDED or a no-signal
	 * timeout.
	 */
	private static boolean returnToContacts;
	/**
	 * tickAudio only checks the head of this list, so entries must be added in increasing time
	 * order.
	 */
	private static final List<ScheduledSound> sounds = new ArrayList<>();
	private static PhoneSound currentSound;
	/**
	 * Holds the user's own voice chat config, captured before the first override. Null means
	 * nothing is currently overridden.
	 */
	private static VoiceSettings savedSettings;
	/**
	 * Until the server's policy arrives, canTransmit returns false and controlVoice changes
	 * nothing.
	 */
	private static volatile boolean policyKnown;
	private static volatile boolean proximityEnabled;
	private static volatile boolean speakerphoneAllowed;

	private CallClient() {
	}

	/**
	 * Each hook is registered with priority 1000. The microphone is cancelled when canTransmit is
	 * false, and entity and locational audio is dropped while proximity voice is off. Static audio
	 * is kept only for the active call, and name tag icons are hidden while proximity is off.
	 */
	public static void registerVoiceEvents(EventRegistration events) {
		events.registerEvent(ClientSoundEvent.class, event -> {
			if (!canTransmit()) event.cancel();
		}, 1000);
		events.registerEvent(ClientReceiveSoundEvent.EntitySound.class, event -> {
			if (!proximityEnabled) event.setRawAudio(null);
		}, 1000);
		events.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, event -> {
			if (!proximityEnabled) event.setRawAudio(null);
		}, 1000);
		events.registerEvent(ClientReceiveSoundEvent.StaticSound.class, event -> {
			CallEngine.View current = view;
			// Static audio passes only while the call is ACTIVE and its id matches either the call
			// id or the peer.
			if (current == null || current.state() != CallEngine.State.ACTIVE
					|| (!event.getId().equals(current.callId()) && !event.getId().equals(current.peer())))
				event.setRawAudio(null);
		}, 1000);
		events.registerEvent(NameTagIconRenderEvent.class, event -> {
			if (!proximityEnabled) event.cancel();
		}, 1000);
	}

	static void policy(PhoneCalls.VoicePolicyPayload payload) {
		policyKnown = true;
		proximityEnabled = payload.proximity();
		// Speakerphone requires proximity voice as well as the speakerphone flag.
		speakerphoneAllowed = payload.proximity() && payload.speakerphone();
		if (Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.callChanged();
	}

	static boolean speakerAllowed() {
		return speakerphoneAllowed;
	}

	static boolean speakerphone() {
		return speakerphoneAllowed && view != null && view.speakerphone();
	}

	/**
	 * During an ACTIVE call the user transmits unless muted by the server or locally. Outside a
	 * call they transmit only when proximity voice is on. With no policy yet, they never transmit.
	 */
	private static boolean canTransmit() {
		CallEngine.View current = view;
		boolean inCall = current != null && current.state() == CallEngine.State.ACTIVE;
		return policyKnown && (inCall ? !current.muted() && !locallyMuted : proximityEnabled);
	}

	static void accept(PhoneCalls.CallStatePayload payload) {
		CallEngine.View next = payload.view();
		CallEngine.View previous = view;
		// Only a new call id or a new state counts as a change, so payloads that only update
		// elapsed time or mute status do not restart tones or refresh the screen.
		boolean changed = previous == null || !previous.callId().equals(next.callId())
				|| previous.state() != next.state();
		view = next;
		elapsedUpdated = PhoneCalls.now();
		locallyMuted = next.muted();
		if (changed) {
			stopSounds();
			// Closes the voice channel of the call being left whenever the previous view was
			// ACTIVE, whether the state changed or a different call replaced it.
			if (previous != null && previous.state() == CallEngine.State.ACTIVE
					&& ClientManager.getClient() != null)
				ClientManager.getClient().closeAudioChannel(previous.callId());
			// This must be set before noSignalSequence, which schedules its tones relative to
			// stateStarted.
			stateStarted = PhoneCalls.now();
			returnToContacts = false;
			switch (next.state()) {
				case INCOMING -> play("ringtone", false);
				case OUTGOING -> play("phone_outgoing_call", true);
				// NO_SIGNAL queues tones at +1000, +3400 and +5800 ms. NO_SERVICE plays start_call
				// and queues tones at +1700, +4100 and +6500 ms.
				case NO_SIGNAL -> noSignalSequence(1000);
				case NO_SERVICE -> {
					play("start_call", false);
					noSignalSequence(1700);
				}
				case NO_QUOTA -> play("start_call", false);
				case VOICEMAIL -> play("answering_machine", false);
				case VOICEMAIL_END, ENDED -> play("end_call", false);
				default -> {
				}
			}
			// ENDED still plays end_call above, but both ENDED and CLOSED make visible() false
			// straight away.
			if (next.state() == CallEngine.State.CLOSED || next.state() == CallEngine.State.ENDED)
				returnToContacts = true;
		}
		if (changed && Minecraft.getInstance().screen instanceof PhoneScreen screen) screen.callChanged();
	}

	static void receiveContacts(PhoneCalls.ContactsPayload payload) {
		// Only a change in the contact list refreshes the screen. ownNumber and remainingMillis
		// are updated without notifying it.
		boolean changed = !contacts.equals(payload.contacts());
		contacts = payload.contacts();
		ownNumber = payload.ownNumber();
		remainingMillis = payload.remainingMillis();
		if (changed && Minecraft.getInstance().screen instanceof PhoneScreen screen)
			screen.contactsChanged();
	}

	static CallEngine.View current() {
		return view;
	}

	static boolean visible() {
		return view != null && !returnToContacts && view.state() != CallEngine.State.CLOSED
				&& view.state() != CallEngine.State.ENDED;
	}

	static boolean incoming() {
		return visible() && view.state() == CallEngine.State.INCOMING;
	}

	static boolean active() {
		return view != null && view.state() == CallEngine.State.ACTIVE;
	}

	static boolean muted() {
		return locallyMuted || view != null && view.muted();
	}

	static void dial(UUID player) {
		ModNetwork.sendToServer(new PhoneCalls.CallActionPayload("dial", player, false));
	}

	/**
	 * For "mute", the new mute state is applied locally at once. The payload's boolean carries the
	 * new speaker state for "speaker" and the new mute state for "mute", and is false for any
	 * other action. Example: unmuted, "mute" gives mute = true, which is both stored and sent.
	 */
	static void action(String action) {
		if (view == null) return;
		boolean mute = action.equals("mute") && !muted();
		if (action.equals("mute")) locallyMuted = mute;
		ModNetwork.sendToServer(new PhoneCalls.CallActionPayload(action, view.callId(),
				action.equals("speaker") ? !speakerphone() : mute));
		// Stops ringing or outgoing tones immediately instead of waiting for the server's next
		// state.
		if (action.equals("hangup") || action.equals("reject") || action.equals("answer")) stopSounds();
	}

	static String timer() {
		if (view == null) return "";
		if (view.state() == CallEngine.State.VOICEMAIL_END || view.state() == CallEngine.State.ENDED)
			return UiText.tr("End call");
		if (view.state() == CallEngine.State.INCOMING)
			return UiText.tr("Llamada entrante");
		// Adds the time since the last payload, clamped at 0. Example: a payload with 65000 ms,
		// read 2500 ms later, gives 67500, shown as "01:07".
		if (view.state() == CallEngine.State.ACTIVE)
			return format(view.elapsedMillis()
					+ Math.max(0L, PhoneCalls.now() - elapsedUpdated));
		if (view.state() == CallEngine.State.NO_SIGNAL) return format(view.elapsedMillis());
		if (view.state() == CallEngine.State.VOICEMAIL) return format(PhoneCalls.now() - stateStarted);
		return UiText.tr("Calling...");
	}

	/**
	 * Negative input counts as 0, and minutes are not capped. Example: 3725000 ms is 3725 s, shown
	 * as "62:05".
	 */
	static String format(long millis) {
		long seconds = Math.max(0L, millis) / 1000L;
		long minutes = seconds / 60L;
		return (minutes < 10L ? "0" : "") + minutes + ":" + (seconds % 60L < 10L ? "0" : "")
				+ seconds % 60L;
	}

	private static void noSignalSequence(long delay) {
		for (int i = 0; i < 3; i++)
			sounds.add(new ScheduledSound(stateStarted + delay + i * 2400L, "no_signal_call"));
	}

	/**
	 * Stops the current sound first, so at most one PhoneSound is playing at a time.
	 */
	private static void play(String sound, boolean loop) {
		if (currentSound != null) Minecraft.getInstance().getSoundManager().stop(currentSound);
		currentSound = new PhoneSound(sound, loop);
		Minecraft.getInstance().getSoundManager().play(currentSound);
	}

	private static void stopSounds() {
		sounds.clear();
		if (currentSound != null) Minecraft.getInstance().getSoundManager().stop(currentSound);
		currentSound = null;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		controlVoice();
		tickAudio();
	}

	static void tickAudio() {
		Minecraft mc = Minecraft.getInstance();
		long now = PhoneCalls.now();
		// Plays every tone already due. If several are due in one tick, each stops the previous
		// one, so only the last stays audible.
		while (!sounds.isEmpty() && sounds.getFirst().at <= now)
			play(sounds.removeFirst().sound, false);
		// After 8200 ms in NO_SIGNAL the UI goes back to contacts. With the 1000 ms delay, the
		// last tone starts at 5800 ms.
		if (view != null && view.state() == CallEngine.State.NO_SIGNAL
				&& !returnToContacts && now - stateStarted >= 8200L) {
			returnToContacts = true;
			if (mc.screen instanceof PhoneScreen screen) screen.callChanged();
		}
	}

	/**
	 * With proximity on and no active call, the user's settings are restored and left alone.
	 * Otherwise the config is set to voice activation, with onboarding marked done, mute taken
	 * from canTransmit, and voice disabled when there is neither a call nor proximity voice. Icons
	 * are hidden only while proximity is off. Each value is written only when it differs.
	 */
	private static void controlVoice() {
		ClientConfig config = VoicechatClient.CLIENT_CONFIG;
		if (config == null || !policyKnown) return;
		if (proximityEnabled && !active()) {
			restoreVoiceSettings();
			return;
		}
		// The snapshot is taken once per override period, so later ticks never mistake forced
		// values for the user's own.
		if (savedSettings == null)
			savedSettings = new VoiceSettings(config.hideIcons.get(), config.showHudIcons.get(),
					config.showGroupHud.get(), config.showNametagIcons.get(),
					config.microphoneActivationType.get(), config.muted.get(), config.disabled.get(),
					config.onboardingFinished.get());
		if (!config.onboardingFinished.get()) config.onboardingFinished.set(true);
		if (!proximityEnabled) {
			if (!config.hideIcons.get()) config.hideIcons.set(true);
			if (config.showHudIcons.get()) config.showHudIcons.set(false);
			if (config.showGroupHud.get()) config.showGroupHud.set(false);
			if (config.showNametagIcons.get()) config.showNametagIcons.set(false);
		}
		if (config.microphoneActivationType.get() != MicrophoneActivationType.VOICE)
			config.microphoneActivationType.set(MicrophoneActivationType.VOICE);
		ClientPlayerStateManager manager = ClientManager.getPlayerStateManager();
		if (manager != null) {
			boolean mute = !canTransmit();
			if (config.muted.get() != mute) config.muted.set(mute);
			boolean disabled = !active() && !proximityEnabled;
			// The player's state is resynced only when the disabled flag actually flips.
			if (config.disabled.get() != disabled) {
				config.disabled.set(disabled);
				manager.syncOwnState();
			}
		}
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		stopSounds();
		view = null;
		locallyMuted = false;
		policyKnown = false;
		proximityEnabled = false;
		speakerphoneAllowed = false;
		contacts = List.of();
		ownNumber = "";
		remainingMillis = -1L;
		ClientNetworkHandlers.messages.clear();
		ClientNetworkHandlers.notifications.clear();
		ClientNetworkHandlers.unreadMessages = false;
		ClientNetworkHandlers.unreadNotifications = false;
		// Runs after policyKnown is cleared, so controlVoice will not override the settings again
		// until a new policy arrives.
		restoreVoiceSettings();
	}

	private static void restoreVoiceSettings() {
		ClientConfig config = VoicechatClient.CLIENT_CONFIG;
		// Without a config, the snapshot is discarded without restoring anything.
		if (savedSettings == null || config == null) {
			savedSettings = null;
			return;
		}
		config.hideIcons.set(savedSettings.hideIcons);
		config.showHudIcons.set(savedSettings.hud);
		config.showGroupHud.set(savedSettings.group);
		config.showNametagIcons.set(savedSettings.names);
		config.microphoneActivationType.set(savedSettings.activation);
		config.muted.set(savedSettings.muted);
		config.disabled.set(savedSettings.disabled);
		config.onboardingFinished.set(savedSettings.onboarding);
		config.disabled.save();
		if (ClientManager.getPlayerStateManager() != null) ClientManager.getPlayerStateManager().syncOwnState();
		savedSettings = null;
	}

	@SubscribeEvent
	public static void hud(RenderGuiEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// The panel is skipped while the phone screen is open, since that screen shows the call
		// itself.
		if (!visible() || mc.screen instanceof PhoneScreen || mc.player == null) return;
		renderPip(event.getGuiGraphics());
	}

	static void renderPip(GuiGraphics g) {
		Minecraft mc = Minecraft.getInstance();
		// Scaling by 2 divided by the GUI scale makes one panel unit equal two window pixels at
		// any GUI scale. y centres the 142-unit panel in half the window height, with a minimum of
		// 4. Example: a 1080-pixel window gives (540 - 142) / 2 = 199.
		float factor = (float) (2.0 / mc.getWindow().getGuiScale());
		g.pose().pushPose();
		g.pose().scale(factor, factor, 1.0F);
		int x = 12, w = 102, h = 142;
		int y = Math.max(4, (mc.getWindow().getHeight() / 2 - h) / 2);
		g.drawManaged(() -> drawPip(g, x, y, w, h));
		g.pose().popPose();
	}

	private static void drawPip(GuiGraphics g, int x, int y, int w, int h) {
		Minecraft mc = Minecraft.getInstance();
		g.fill(x, y, x + w, y + h, 0xB5111315);
		g.drawCenteredString(mc.font, timer(), x + w / 2, y + 16, 0xCCFFFFFF);
		String name = mc.font.plainSubstrByWidth(view.name(), w - 12);
		g.drawCenteredString(mc.font, name, x + w / 2, y + 38, 0xEEFFFFFF);
		drawMic(g, x + w / 2, y + 80, muted(), 0xCCFFFFFF);
		if (speakerphone()) drawSpeaker(g, x + w - 16, y + 80, 0xCCFFFFFF);
		drawHandset(g, x + w / 2, y + 115, 0xEEDD4A4A, true);
	}

	static void drawMic(GuiGraphics g, int x, int y, boolean muted, int color) {
		g.fill(x - 3, y - 9, x + 3, y + 2, color);
		g.fill(x - 6, y - 3, x - 4, y + 5, color);
		g.fill(x + 4, y - 3, x + 6, y + 5, color);
		g.fill(x - 4, y + 4, x + 4, y + 6, color);
		g.fill(x - 1, y + 5, x + 1, y + 10, color);
		g.fill(x - 5, y + 9, x + 5, y + 11, color);
		// The slash is 19 overlapping 2x2 squares on the diagonal, running from (x - 9, y + 9) to
		// (x + 9, y - 9).
		if (muted) for (int i = -9; i <= 9; i++)
			g.fill(x + i, y - i, x + i + 2, y - i + 2, 0xFFE45A5A);
	}

	static void drawSpeaker(GuiGraphics g, int x, int y, int color) {
		g.fill(x - 9, y - 4, x - 4, y + 4, color);
		// Five one-pixel columns, each taller than the last, form the speaker cone.
		for (int i = 0; i < 5; i++) g.fill(x - 4 + i, y - 4 - i, x - 3 + i, y + 4 + i, color);
		g.fill(x + 4, y - 5, x + 6, y + 5, color);
		g.fill(x + 8, y - 8, x + 10, y + 8, color);
	}

	/**
	 * hangup draws a horizontal handset with its ends dropped. Otherwise a diagonal handset is
	 * drawn from upper left to lower right.
	 */
	static void drawHandset(GuiGraphics g, int x, int y, int color, boolean hangup) {
		if (hangup) {
			g.fill(x - 10, y - 5, x + 10, y - 1, color);
			g.fill(x - 13, y - 2, x - 7, y + 6, color);
			g.fill(x + 7, y - 2, x + 13, y + 6, color);
		} else {
			g.fill(x - 10, y - 11, x - 3, y - 2, color);
			g.fill(x - 7, y - 3, x - 2, y + 4, color);
			g.fill(x - 3, y + 1, x + 4, y + 7, color);
			g.fill(x + 3, y + 3, x + 12, y + 10, color);
		}
	}

	/**
	 * at is in PhoneCalls.now() time units, the same clock as stateStarted.
	 */
	private record ScheduledSound(long at, String sound) {
	}

	private record VoiceSettings(boolean hideIcons, boolean hud, boolean group, boolean names,
								 MicrophoneActivationType activation, boolean muted, boolean disabled,
								 boolean onboarding) {
	}

	/**
	 * Relative positioning with no attenuation makes call tones play at full volume wherever the
	 * player is. The empty tick means nothing changes while playing, and the sound is stopped only
	 * through the sound manager.
	 */
	private static final class PhoneSound extends AbstractTickableSoundInstance {
		PhoneSound(String name, boolean loop) {
			super(SoundEvent.createVariableRangeEvent(
						ResourceLocation.fromNamespaceAndPath("mobilenetworks", "calls." + name)),
					SoundSource.MASTER, SoundInstance.createUnseededRandom());
			volume = 1.0F;
			pitch = 1.0F;
			relative = true;
			looping = loop;
			delay = 0;
			attenuation = SoundInstance.Attenuation.NONE;
		}

		@Override
		public void tick() {
		}
	}
}
