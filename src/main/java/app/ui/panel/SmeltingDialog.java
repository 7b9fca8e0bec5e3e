/*
 * A smelting choice dialog with five quantity buttons and eight item slots. updateHover maps the
 * mouse to one of them and stores the hit in shared static hover indexes; getSelectionLabel and
 * activateHover only read those indexes, so updateHover must run first for them to match the
 * current mouse. drawDialog repeats the same hit boxes while painting, highlights the active
 * quantity and shows a name tooltip over the hovered item. Activating an item calls smeltItem,
 * which turns selectedQuantity into a count, sends it with the item id and resets the dialog mode;
 * the "X" button opens a text prompt instead.
 */
package app.ui.panel;

import app.Client;
import app.npc.ItemDefinitions;
import app.render.Font2;
import app.render.ImageFactory;
import app.render.Widget;
import app.render2.SoftCanvas;
import client.window.input.MouseHandler;

public final class SmeltingDialog {
	private static final String[] QUANTITY_LABELS = {"1", "5", "10", "X", "All"};
	/**
	 * Text centres of the five quantity buttons, whose left edges start at 310 and step by 40,
	 * e.g. button 0 spans 310..345 and centres near 327.
	 */
	private static final int[] QUANTITY_X_OFFSETS = {327, 366, 406, 447, 486};

	public static String selectedQuantity = "All";
	public static boolean customQuantityOpen = false;
	private static int[] SMELT_ITEM_IDS = {2349, 2351, 2355, 2353, 2357, 2359, 2361, 2363};
	private static int hoveredQuantityIndex = -1, hoveredItemIndex = -1;

	public static String getSelectionLabel() {
		if (hoveredQuantityIndex >= 0 && hoveredQuantityIndex < QUANTITY_LABELS.length) {
			return "Select " + QUANTITY_LABELS[hoveredQuantityIndex];
		}

		if (hoveredItemIndex >= 0 && hoveredItemIndex < SMELT_ITEM_IDS.length) {
			return "Smelt";
		}

		return "";
	}

	public static boolean updateHover() {
		// Only y is shifted to the dialog origin (panel-relative in the wide layout, fixed 338
		// otherwise); mx stays absolute, so the x boxes below are screen coordinates.
		int oy = Client.ui.isWide() ? Client.panelY - 165 : 338;
		int mx = MouseHandler.mouseX;
		int my = MouseHandler.mouseY - oy;
		// Cleared first so a miss leaves both at -1, making getSelectionLabel return "" and
		// activateHover do nothing.
		hoveredQuantityIndex = -1;
		hoveredItemIndex = -1;

		// Quantity buttons are tested before item slots and the first hit returns, so only one
		// index is ever set.
		for (int i = 0, x = 310, y = 15; i < QUANTITY_LABELS.length; i++, x += 40) {
			boolean selected = mx >= x && mx <= x + 35 && my >= y && my <= y + 30;

			if (selected) {
				hoveredQuantityIndex = i;
				return true;
			}
		}

		// Item slots are 59 pixels wide at 62-pixel steps from x 14, e.g. slot 2 covers x
		// 138..196.
		for (int i = 0, length = SMELT_ITEM_IDS.length, x = 14, y = 51; i < length; i++, x += 62) {
			boolean selected = mx >= x && mx <= x + 58 && my >= y && my <= y + 72;

			if (selected) {
				hoveredItemIndex = i;
				return true;
			}
		}

		return false;
	}

	public static void activateHover() {
		if (hoveredQuantityIndex >= 0 && hoveredQuantityIndex < QUANTITY_LABELS.length) {
			// Index 3 is the "X" button: it opens a quantity prompt and leaves selectedQuantity
			// unchanged until that input arrives.
			if (hoveredQuantityIndex == 3) {
				customQuantityOpen = true;
				Client.ui.inputEnabled = false;
				Client.ui.dialogMode = 1;
				Client.ui.promptTarget = Widget.widgets[31104].text;
				Client.ui.promptText = "";
				Client.needsRedraw = true;
			} else {
				selectedQuantity = QUANTITY_LABELS[hoveredQuantityIndex];
			}
		} else if (hoveredItemIndex >= 0 && hoveredItemIndex < SMELT_ITEM_IDS.length) {
			smeltItem(hoveredItemIndex);
		}
	}

	public static void drawDialog(int ox, int oy) {
		int mx = MouseHandler.mouseX;
		int my = MouseHandler.mouseY - oy;
		Client.ui.titleFont.drawCenteredString(Widget.widgets[31104].text, 155, oy + 30, 0x403020, false);
		Client.ui.hintFont.drawCenteredString("Choose a quantity, then click an item to begin.", 143, oy + 45, 6312008, false);

		for (int i = 0, bx = 310, by = 15; i < QUANTITY_LABELS.length; i++, bx += 40) {
			boolean selected = mx >= bx && mx <= bx + 35 && my >= by && my <= by + 30;
			boolean text = selectedQuantity.equals(QUANTITY_LABELS[i]);
			String label = QUANTITY_LABELS[i];

			// the X button shows the custom quantity unless it matches a preset
			if (i == 3) {
				label = "X: " + selectedQuantity;
				text = true;

				for (String str : QUANTITY_LABELS) {
					if (selectedQuantity.equals(str)) {
						label = "X";
						text = false;
						break;
					}
				}
			}

			// Sprite 730 marks a hovered or active button, 729 an idle one.
			int ord = !selected && !text ? 729 : 730;
			int color = text ? 0xFFFFFF : 0x403020;
			Client.sprites[ord].draw(bx, oy + 15);

			if (i == 3 && text) {
				Client.ui.hintFont.drawCenteredString(label, QUANTITY_X_OFFSETS[i], oy + 35, color, false);
			} else {
				Client.ui.labelFont.drawCenteredString(label, QUANTITY_X_OFFSETS[i], oy + 35, color, false);
			}
		}

		for (int i = 0, length = SMELT_ITEM_IDS.length, bx = 14, by = 51; i < length; i++, bx += 62) {
			boolean selected = mx >= bx && mx <= bx + 58 && my >= by && my <= by + 72;
			int spriteOrd = selected ? 752 : 751;
			Client.sprites[spriteOrd].draw(bx, oy + by);
			Client.ui.numberFont.drawStringCentered(String.valueOf(i + 1), bx + 29, oy + 124 + 10, 0x403020);
			int id = SMELT_ITEM_IDS[i];
			ItemDefinitions def = ItemDefinitions.get(id);
			int cost = 0;

			if (def != null) {
				// Integer truncation of value / 1.5, e.g. value 100 gives 66, which getIcon
				// receives with the icon.
				cost = (int) (def.value / 1.5d);
				String name = '(' + String.valueOf(i + 1) + ") " + def.name;

				if (selected) {
					Font2 font = Client.ui.labelFont;
					int width = font.stringWidth(name);
					int textCx = bx + 29;
					int textCy = oy + 132;
					int tx = textCx - width / 2 - 2;

					// keep the tooltip inside the dialog
					if (tx <= 0) {
						textCx = width / 2 + 3;
						tx = textCx - width / 2 - 2;
					} else if (tx + width + 5 > 518) {
						textCx = 515 - width + width / 2;
						tx = textCx - width / 2 - 2;
					}

					SoftCanvas.fillRectOpaque(tx, textCy - 1, width + 5, 19, 0x000000);
					SoftCanvas.fillRect(tx + 1, textCy, width + 3, 17, 0xFFFFA0);
					font.drawCenteredString(name, textCx, textCy + 14, 6312008, false);
				}
			}

			ImageFactory img = ItemDefinitions.getIcon(id, 1, cost, 0);

			if (img != null) {
				img.draw(bx + 29 - (img.width / 2), oy + 36 - (img.height / 2) + 48);
			}
		}
	}

	public static void smeltItem(int index) {
		if (index >= SMELT_ITEM_IDS.length) {
			return;
		}

		int id = SMELT_ITEM_IDS[index];
		int qty = 1;
		
		try {
			// "All" sends 28; a custom "X" value is parsed, and anything non-numeric falls back to
			// 1.
			if (selectedQuantity.equals("All")) {
				qty = 28;
			} else {
				qty = Integer.parseInt(selectedQuantity);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			qty = 1;
		}

		Client.ui.sender.send(id, qty);
		// Setting dialogMode to 0 closes the dialog once the request is sent.
		Client.ui.dialogMode = 0;
	}

	public static void openSmeltPrompt() {
		Widget.openPrompt(31104, "How many would you like to smelt?", Widget.dialogFont, 2, 0x403020, true, false);
	}
}
