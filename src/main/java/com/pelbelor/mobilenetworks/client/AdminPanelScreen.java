/*
 * Base for admin panels that lay out buttons, labelled text fields, number fields, checkboxes and
 * tabs inside a centred panel sized from the window. Subclasses fill in build(), which rebuild()
 * calls after it clears all widgets and labels and adds the back and close buttons. Widgets read
 * the busy flag only when they are created, so a change to busy or to the layout needs another
 * rebuild(). renderFixed paints the backdrop, panel and labels, then the subclass draw(), the
 * widgets, and last the error line above the footer.
 */
package com.pelbelor.mobilenetworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class AdminPanelScreen extends FixedScaleScreen {
	protected final Screen parent;
	protected String error = "";
	protected boolean busy;
	private final List<Label> labels = new ArrayList<>();
	protected static final int TEXT = 0xffecedef;
	protected static final int MUTED = 0xffafb3b9;
	protected static final int ACCENT = 0xff66c7a5;

	AdminPanelScreen(String title, Screen parent) {
		super(Component.literal(title));
		this.parent = parent;
	}

	/**
	 * The panel is capped at 580x408 and otherwise keeps a 12px margin on each side, for example a
	 * 400px wide window gives pw() 376 and px() 12.
	 */
	protected int pw() { return Math.min(580, width - 24); }
	protected int ph() { return Math.min(408, height - 24); }
	protected int px() { return (width - pw()) / 2; }
	protected int py() { return (height - ph()) / 2; }
	/**
	 * body() starts 64px below the panel top, under the title and the tab row at py()+39; foot()
	 * sits 38px above the bottom for the save button and error line.
	 */
	protected int body() { return py() + 64; }
	protected int foot() { return py() + ph() - 38; }

	@Override
	protected void initFixed() {
		rebuild();
	}

	protected final void rebuild() {
		// Labels live in their own list rather than as widgets, so they are cleared here too or
		// they would pile up with every rebuild.
		clearWidgets();
		labels.clear();
		button("<", px() + 14, py() + 12, 26, this::onClose);
		// "<" goes back to parent through onClose, while "X" closes the whole stack by setting no
		// screen.
		button("X", px() + pw() - 40, py() + 12, 26, () -> minecraft.setScreen(null));
		build();
	}

	protected abstract void build();

	protected Button button(String text, int x, int y, int w, Runnable action) {
		Button b = addRenderableWidget(Button.builder(
				Component.literal(text), v -> action.run()).bounds(x, y, w, 22).build());
		// The active state is fixed at creation, so buttons made while busy stay disabled until
		// the next rebuild.
		b.active = !busy;
		return b;
	}

	protected void label(String text, int x, int y, int w) {
		labels.add(new Label(text, x, y, w));
	}

	protected EditBox field(String text, String value, int y, int max,
			Consumer<String> update) {
		// Each field's caption is a label drawn 13px above its box, using the same inset and
		// width.
		label(text, px() + 18, y - 13, pw() - 36);
		EditBox box = new EditBox(font, px() + 18, y, pw() - 36, 20,
				Component.literal(text));
		box.setMaxLength(max);
		box.setValue(value);
		box.setTextShadow(false);
		box.setResponder(update);
		addRenderableWidget(box);
		return box;
	}

	protected void number(String text, int value, int y, IntConsumer update) {
		// Text that does not parse, such as "" or "-", is dropped, so the last valid number stays
		// in effect.
		EditBox box = field(text, Integer.toString(value), y, 9, v -> {
			try {
				update.accept(Integer.parseInt(v));
			} catch (NumberFormatException ignored) {
			}
		});
		// The filter allows an optional minus and at most seven digits, so parsing can never
		// overflow an int; "-1234567" is accepted and an eighth digit is rejected.
		box.setFilter(v -> v.matches("-?[0-9]{0,7}"));
	}

	protected void check(String text, boolean value, int y, Consumer<Boolean> update) {
		Checkbox box = Checkbox.builder(Component.literal(text), font)
				.pos(px() + 18, y).selected(value)
				.onValueChange((b, v) -> update.accept(v)).build();
		box.active = !busy;
		addRenderableWidget(box);
	}

	protected void tabs(String[] titles, int selected, IntConsumer change) {
		// Tabs share the inner width equally, and each is drawn 4px narrower to leave a gap. An
		// empty titles array would divide by zero. The selected tab is disabled to mark it.
		int w = (pw() - 36) / titles.length;
		for (int i = 0; i < titles.length; i++) {
			int index = i;
			button(titles[i], px() + 18 + i * w, py() + 39, w - 4,
					() -> change.accept(index)).active &= i != selected;
		}
	}

	protected void save(Runnable action) {
		// The save button is 120px wide and ends 18px from the panel's right edge, lining up with
		// the field inset.
		button(BillingText.tr("Save", "Guardar"), px() + pw() - 138, foot(), 120, action);
	}

	@Override
	protected void renderFixed(GuiGraphics g, int x, int y, float partial) {
		g.fill(0, 0, width, height, 0x99000000);
		g.fill(px(), py(), px() + pw(), py() + ph(), 0xff25282b);
		g.fill(px(), py() + 35, px() + pw(), py() + 36, 0xff44474b);
		g.drawCenteredString(font, title, px() + pw() / 2, py() + 18, TEXT);
		// Each label is cut to its own width, but never to less than 12px.
		for (Label l : labels) g.drawString(font, font.plainSubstrByWidth(l.text,
				Math.max(12, l.w)), l.x, l.y, MUTED, false);
		draw(g, x, y, partial);
		renderWidgets(g, x, y, partial);
		// The error text passes through BillingText.error and is cut to the inner width so it
		// never runs past the panel.
		if (!error.isEmpty()) {
			g.drawString(font, font.plainSubstrByWidth(BillingText.error(error), pw() - 36),
					px() + 18, foot() - 13, 0xffffa3a3, false);
		}
	}

	protected void draw(GuiGraphics g, int x, int y, float partial) {
	}

	@Override
	public void onClose() {
		minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private record Label(String text, int x, int y, int w) {
	}
}
