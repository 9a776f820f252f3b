/*
 * Shows the antenna settings the server sends in an OpenAntennaPayload and turns each click into a
 * payload sent back to the server. The screen never changes its own data; it waits for the server
 * to push a new payload through update(), which swaps the payload and rebuilds every widget.
 * matches() lets the caller pick the open screen for a given block position. The antenna's own
 * networks are shown three at a time with a scroll offset that survives rebuilds, and detected
 * networks become join buttons until the panel runs out of room. Text is drawn in renderText after
 * the widgets so it sits on top.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.MobileNetworkData;
import com.pelbelor.mobilenetworks.ModNetwork;
import com.pelbelor.mobilenetworks.SignalTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class AntennaConfigScreen extends NoBlurScreen {
	private ModNetwork.OpenAntennaPayload payload;
	private EditBox nameBox;
	private int ownScroll;

	public AntennaConfigScreen(ModNetwork.OpenAntennaPayload payload) {
		super(Component.translatable("screen.mobilenetworks.antenna"));
		this.payload = payload;
	}

	/**
	 * Lets an incoming payload be routed to this screen only when it is for the same antenna
	 * position.
	 */
	public boolean matches(BlockPos pos) {
		return payload.pos().equals(pos);
	}

	/**
	 * ownScroll is kept across updates; if the list shrinks, the Math.max in the window start
	 * keeps the rows inside the list.
	 */
	public void update(ModNetwork.OpenAntennaPayload payload) {
		this.payload = payload;
		rebuild();
	}

	@Override
	protected void init() {
		rebuild();
	}

	private void rebuild() {
		clearWidgets();
		int x = panelX();
		int y = panelY();
		int w = panelWidth();
		addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
				.bounds(x + w - 34, y + 12, 22, 20).build());
		// The label shows the current maximum tier; clicking asks the server for the next
		// configurable tier instead of changing it here.
		addRenderableWidget(Button.builder(Component.literal(UiText.tr("Señal: ") + payload.maxTier().label()),
				button -> cycleTier()).bounds(x + 18, y + 54, (w - 44) / 2, 22).build());
		addRenderableWidget(Button.builder(Component.literal(payload.powered() ? "ON" : "OFF"),
				button -> togglePower()).bounds(x + 24 + (w - 44) / 2, y + 54, (w - 44) / 2, 22).build());
		// The name box is created fresh on every rebuild, so any unsent text is lost when the
		// server pushes an update.
		nameBox = new EditBox(font, x + 18, y + 92, w - 72, 20,
				Component.literal(UiText.tr("Nombre de red")));
		nameBox.setMaxLength(24);
		nameBox.setHint(Component.literal(UiText.tr("Nombre")));
		addRenderableWidget(nameBox);
		addRenderableWidget(Button.builder(Component.literal("+"), button -> addNetwork())
			.bounds(x + w - 52, y + 92, 34, 20).build());
		int ownY = y + 136;
		// Scroll arrows appear only with more than three networks; "^" raises ownScroll, which
		// moves the window toward the start of the list.
		if (payload.ownNetworks().size() > 3) {
			addRenderableWidget(Button.builder(Component.literal("^"), button -> scrollOwn(1))
				.bounds(x + w - 24, y + 126, 14, 16).build());
			addRenderableWidget(Button.builder(Component.literal("v"), button -> scrollOwn(-1))
				.bounds(x + w - 24, y + 174, 14, 16).build());
		}
		// The visible window counts back from the end of the list: with 5 networks and ownScroll
		// 0, start is 2 and rows 2 to 4 show; ownScroll 2 gives start 0. renderText repeats this
		// formula so names line up with their buttons.
		int start = Math.max(0, payload.ownNetworks().size() - 3 - ownScroll);
		int end = Math.min(payload.ownNetworks().size(), start + 3);
		for (int i = start; i < end; i++) {
			MobileNetworkData.ConfigNetwork network = payload.ownNetworks().get(i);
			// Each visible row gets a tier button and a "Cfg" button; the network name itself is
			// drawn in renderText at the same ownY.
			addRenderableWidget(Button.builder(Component.literal(network.tier()),
					button -> cycleNetworkTier(network))
				.bounds(x + w - 116, ownY - 2, 46, 18).build());
			addRenderableWidget(Button.builder(Component.literal(UiText.tr("Cfg")),
					button -> openUsers(network.id()))
				.bounds(x + w - 64, ownY - 2, 36, 18).build());
			ownY += 20;
		}
		int rowY = y + 222;
		for (MobileNetworkData.ConfigNetwork network : payload.detectedNetworks()) {
			// Join rows stop once the next one would start less than 34px above the panel bottom,
			// and later detected networks are not shown.
			if (rowY > y + panelHeight() - 34) break;
			addRenderableWidget(Button.builder(Component.literal(UiText.tr("Unir ")
					+ network.name() + "  " + network.tier()), button -> linkNetwork(network.id()))
					.bounds(x + 18, rowY, w - 36, 20).build());
			rowY += 24;
		}
	}

	private void addNetwork() {
		// The name is trimmed and blank names are not sent; the new network shows up only when the
		// server answers with a new payload.
		String name = nameBox == null ? "" : nameBox.getValue().trim();
		if (!name.isBlank()) {
			// Antenna actions go as a code plus a string: this screen sends 0 with a name, 1 with
			// a network id, 2 with a tier name and 3 with "true" or "false".
			ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 0, name));
			nameBox.setValue("");
		}
	}

	private void linkNetwork(String id) {
		ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 1, id));
	}

	private void openUsers(String id) {
		ModNetwork.sendToServer(new ModNetwork.NetworkUsersRequestPayload(payload.pos(), id));
	}

	private void cycleTier() {
		SignalTier next = SignalTier.nextConfigurable(payload.maxTier());
		ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 2, next.name()));
	}

	private void cycleNetworkTier(MobileNetworkData.ConfigNetwork network) {
		// A network's tier travels as a string, so it is parsed with byName before finding the
		// next one.
		SignalTier next = SignalTier.nextConfigurable(SignalTier.byName(network.tier()));
		ModNetwork.sendToServer(new ModNetwork.NetworkConfigActionPayload(
			payload.pos(), network.id(), 2, next.name(), false));
	}

	private void togglePower() {
		// Sends the opposite of the powered flag the server last reported.
		ModNetwork.sendToServer(new ModNetwork.AntennaActionPayload(payload.pos(), 3,
				Boolean.toString(!payload.powered())));
	}

	private void scrollOwn(int delta) {
		// The offset is kept between 0 and the number of hidden rows, for example 0 to 2 for five
		// networks.
		int maxScroll = Math.max(0, payload.ownNetworks().size() - 3);
		ownScroll = Math.max(0, Math.min(maxScroll, ownScroll + delta));
		rebuild();
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
		// Order matters: panel background first, then widgets through super, then text over them.
		renderPanel(guiGraphics);
		super.render(guiGraphics, mouseX, mouseY, partialTick);
		renderText(guiGraphics);
	}

	private void renderPanel(GuiGraphics guiGraphics) {
		int x = panelX();
		int y = panelY();
		int w = panelWidth();
		int h = panelHeight();
		guiGraphics.fill(0, 0, width, height, 0x99000000);
		guiGraphics.fill(x, y, x + w, y + h, 0xff18202a);
		guiGraphics.fill(x + 8, y + 8, x + w - 8, y + h - 8, 0xff222b36);
	}

	private void renderText(GuiGraphics guiGraphics) {
		int x = panelX();
		int y = panelY();
		int w = panelWidth();
		guiGraphics.drawCenteredString(font, UiText.tr("Antena de ") + UiText.tr(payload.kind().label()),
				x + w / 2, y + 18, 0xffeaf7ff);
		guiGraphics.drawCenteredString(font, payload.pos().getX() + ", " + payload.pos().getY() + ", "
				+ payload.pos().getZ(), x + w / 2, y + 34, 0xffb7c1d0);
		guiGraphics.drawString(font, UiText.tr("Crear red"), x + 18, y + 82, 0xff8dffc7, false);
		guiGraphics.drawString(font, UiText.tr("Redes emitidas"), x + 18, y + 122, 0xff8dffc7, false);
		int ownY = y + 136;
		if (payload.ownNetworks().isEmpty()) {
			guiGraphics.drawString(font, UiText.tr("Ninguna"), x + 22, ownY, 0xffb7c1d0, false);
		} else {
			int start = Math.max(0, payload.ownNetworks().size() - 3 - ownScroll);
			int end = Math.min(payload.ownNetworks().size(), start + 3);
			for (int i = start; i < end; i++) {
				MobileNetworkData.ConfigNetwork network = payload.ownNetworks().get(i);
				guiGraphics.drawString(font, "- " + clip(network.name(), 18), x + 22, ownY,
					0xffe4eaf2, false);
				ownY += 20;
			}
			if (payload.ownNetworks().size() > 3) {
				int railX = x + w - 16;
				guiGraphics.fill(railX, y + 144, railX + 3, y + 170, 0xff3d4655);
				// maxScroll is at least 1 so the division cannot be by zero. At ownScroll 0 the
				// thumb sits at the bottom (y+162) since the end of the list is shown, and at the
				// maximum it reaches the top (y+144).
				int maxScroll = Math.max(1, payload.ownNetworks().size() - 3);
				int thumbY = y + 144 + (int)((double)(maxScroll - Math.min(ownScroll, maxScroll))
					/ maxScroll * 18);
				guiGraphics.fill(railX - 2, thumbY, railX + 5, thumbY + 8, 0xff8dffc7);
			}
		}
		guiGraphics.drawString(font, UiText.tr("Seleccionar existente"), x + 18, y + 202, 0xff8dffc7, false);
		// The powered-off message takes priority over the empty-list message.
		if (!payload.powered()) {
			guiGraphics.drawCenteredString(font, UiText.tr("Antena apagada"), x + w / 2, y + 238, 0xffb7c1d0);
		} else if (payload.detectedNetworks().isEmpty()) {
			guiGraphics.drawCenteredString(font, UiText.tr("No llegan redes de otras antenas"),
					x + w / 2, y + 238, 0xffb7c1d0);
		}
	}

	private String clip(String text, int max) {
		// Longer text keeps max-1 characters plus ".", so the result is never longer than max; a
		// 19-character name with max 18 becomes 17 characters and a dot.
		return text.length() <= max ? text : text.substring(0, max - 1) + ".";
	}

	private int panelWidth() {
		// Width stays between 280 and 360 and height between 300 and 360, based on the window size
		// less 24.
		return Math.min(360, Math.max(280, width - 24));
	}

	private int panelHeight() {
		return Math.min(360, Math.max(300, height - 24));
	}

	private int panelX() {
		return (width - panelWidth()) / 2;
	}

	private int panelY() {
		return (height - panelHeight()) / 2;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
