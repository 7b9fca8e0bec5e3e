package app.ui;

import app.Client;
import app.Config;
import app.graphics.clip.ClippedFont;
import app.render.Font2;
import app.render.ImageFactory;
import app.render.Widget;
import app.render2.SoftCanvas;
import player.rank.PlayerRank;
import app.ui.panel.SideTabs;
import app.ui.panel.SmeltingDialog;
import app.ui.keys.InputListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * The state of the chatbox's dialogs and prompts, and the fonts they are drawn with; the fonts
 * stay null until the client has loaded them.
 */
public final class ChatboxUi implements InputListener {

	/** Whether typed keys reach the chat input line; a prompt turns this off while it is open. */
	public boolean inputEnabled = true;
	/** What the chatbox shows: 0 the chat, 1 an amount prompt, other values a dialog. */
	public int dialogMode;
	/** The text the open prompt is for, such as the dialog's title. */
	public String promptTarget = "";
	/** What has been typed into the open prompt. */
	public String promptText = "";

	/** What an amount prompt's amount goes to; null for the smelting dialog's X. */
	public IntConsumer amountTaker;

	public Font2 titleFont;
	public Font2 hintFont;
	public Font2 labelFont;
	public ClippedFont numberFont;

	/**
	 * Where dialog choices of an item and an amount go: onto the game connection as a make packet;
	 * dropped while there is no connection.
	 */
	public Sender sender = (item, amount) -> {
		// Before login, or with no client, the choice is dropped without an error.
		if (Client.instance != null && Client.instance.connection != null) {
			Client.instance.connection.make(item, amount);
		}
	};

	/**
	 * Whether the chatbox is laid out for a resizable game screen, where it sits at the bottom of
	 * the screen rather than at the fixed position.
	 */
	public boolean isWide() {
		// This is read on each call, so switching the screen mode takes effect on the next draw.
		return Client.instance.isResizable();
	}

	@Override
	public boolean isKeyDown(int keyCode) {
		// Key states are not tracked here; only typed characters are handled.
		return false;
	}

	@Override
	public boolean isKeyPressed(int keyCode) {
		return false;
	}

	/**
	 * While logged in the typed keys write the chat line: Enter sends it, a line starting "::"
	 * as a command, any other as chat; Backspace takes a character back. While a dialogue is open
	 * they write nothing.
	 */
	@Override
	public boolean isCharDown(char c) {
		Client client = Client.instance;
		// The amount prompt takes every key first, even while the bank is open.
		if (dialogMode == 1) {
			typePrompt(c);
			return true;
		}
		if (client.isBankOpen()) {
			// While the bank is open the typed keys are its item filter.
			String filter = SideTabs.filter;
			// A Backspace on an empty filter is ignored, because '\b' is below ' '.
			if (c == '\b' && !filter.isEmpty()) {
				SideTabs.setFilter(filter.substring(0, filter.length() - 1));
			} else if (c >= ' ' && filter.length() < 20) {
				SideTabs.setFilter(filter + c);
			}
			return true;
		}
		// Returning true consumes the key, so the chat line stays unchanged.
		if (client.dialogueId != -1) {
			// An open dialogue's options are chosen with the number keys (InputHandler).
			return true;
		}
		if (c == '\n') {
			String line = client.chatInput.trim();
			// A bare "::" is not a command; it is sent as ordinary chat.
			if (client.connection != null && line.startsWith("::") && line.length() > 2) {
				client.connection.execute(line.substring(2));
			} else if (client.connection != null && !line.isEmpty()) {
				client.connection.chat(line);
				// A rank with an icon puts the icon before the name, as an img tag of its index.
				// Until the local player is known it has no rank.
				String icon = client.rankIcon(client.localIndex) == null ? ""
						: "<img=" + PlayerRank.forId(client.ranks[client.localIndex]).ordinal() + ">";
				// This shows the sent line locally as type 2, with the rank icon before the name.
				client.sendMessage(line, 2, icon + client.myUsername);
			}
			// The line is cleared even when there was no connection to send it.
			client.chatInput = "";
		} else if (c == '\b') {
			client.chatInput = client.chatInput.isEmpty() ? "" : client.chatInput.substring(0, client.chatInput.length() - 1);
		} else if (c >= ' ' && client.chatInput.length() < 80) {
			client.chatInput += c;
		}
		return true;
	}

	/**
	 * A typed key in the amount prompt: digits are the amount, Backspace takes one back, Enter
	 * gives it to what asked (the smelting dialog's X); an empty amount is nothing.
	 */
	private void typePrompt(char c) {
		// Nine digits at most keeps parseInt in range: 999999999 is below 2147483647.
		if (c >= '0' && c <= '9' && promptText.length() < 9) {
			promptText += c;
		} else if (c == '\b' && !promptText.isEmpty()) {
			promptText = promptText.substring(0, promptText.length() - 1);
		} else if (c == '\n') {
			if (SmeltingDialog.customQuantityOpen && !promptText.isEmpty()) {
				SmeltingDialog.selectedQuantity = promptText;
			} else if (amountTaker != null && !promptText.isEmpty()) {
				amountTaker.accept(Integer.parseInt(promptText));
			}
			amountTaker = null;
			inputEnabled = true;
			// This must run before the flag below is cleared: it returns to the smelting dialog
			// (mode 2) if that dialog asked, else to the chat.
			dialogMode = SmeltingDialog.customQuantityOpen ? 2 : 0;
			SmeltingDialog.customQuantityOpen = false;
		}
	}

	/**
	 * The chat box under the game view: the smelting dialog while it is open, the open dialogue,
	 * the amount prompt while one asks, else the newest messages the chat filters let through and the line being
	 * typed.
	 */
	public void draw(int x, int y) {
		SoftCanvas.fillRect(x, y, 512, 130, 0x2b2218);
		if (dialogMode == 2) {
			SmeltingDialog.updateHover();
			SmeltingDialog.drawDialog(0, 338);
			return;
		}
		int dialogue = Client.instance.dialogueId;
		// A dialogue id whose widget is not loaded falls through to the chat.
		if (dialogue != -1 && Widget.widgets[dialogue] != null) {
			Widget.widgets[dialogue].draw(x, y);
			return;
		}
		if (dialogMode == 1) {
			titleFont.drawCenteredString(promptTarget, x + 256, y + 50, 0, false);
			labelFont.drawCenteredString(promptText + "*", x + 256, y + 75, 0x0000ff, false);
			return;
		}
		int line = 0;
		for (String message : shownMessages()) {
			if (line == 7) {
				break;
			}
			int left = x + 6;
			// A leading img tag is the rank icon of that index, drawn before the text.
			if (message.startsWith("<img=") && message.indexOf('>') > 0) {
				// The index is the text between "<img=" (5 characters) and the first '>'.
				ImageFactory icon = PlayerRank.getBenefit(Integer.parseInt(message.substring(5, message.indexOf('>'))));
				message = message.substring(message.indexOf('>') + 1);
				if (icon != null) {
					icon.draw(left, y + 100 - 13 * line - icon.height);
					left += icon.width + 2;
				}
			}
			// The line counter advances only after the line's y has been worked out.
			hintFont.drawString(false, left, 0xffffff, message, y + 100 - 13 * line++);
		}
		labelFont.drawString(false, x + 6, 0x00ffff, Client.instance.isBankOpen() ? "Search: " + SideTabs.filter + "*"
				: Client.instance.myUsername + ": " + Client.instance.chatInput + "*", y + 120);
	}

	/**
	 * The messages newest first, without those the chat filter panel filters: ones holding a
	 * filtered text, ones ending with a filtered ending, and kill counts when those are filtered.
	 */
	public List<String> shownMessages() {
		List<String> shown = new ArrayList<>();
		// The list's lock is held for the whole pass, so writers that lock it wait until the copy
		// is done.
		synchronized (Client.instance.chatMessages) {
			for (String message : Client.instance.chatMessages) {
				// Both sides are lowercased, so the filters ignore case; Locale.ROOT keeps the
				// case mapping the same in every locale.
				String text = message.toLowerCase(Locale.ROOT);
				boolean hidden = Config.filterKillcounts && text.contains("kill count");
				for (String filter : Config.messageFilters) {
					// Empty entries are skipped, because every text contains "" and would
					// otherwise be hidden.
					hidden |= !filter.isEmpty() && text.contains(filter.toLowerCase(Locale.ROOT));
				}
				for (String ending : Config.endingFilters) {
					hidden |= !ending.isEmpty() && text.endsWith(ending.toLowerCase(Locale.ROOT));
				}
				if (!hidden) {
					shown.add(message);
				}
			}
		}
		return shown;
	}

	/**
	 * Sends a dialog choice to the game server.
	 */
	public interface Sender {

		void send(int item, int amount);
	}
}
