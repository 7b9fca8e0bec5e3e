package app.ui;

import app.Client;
import app.graphics.clip.ClippedFont;
import app.render.Font2;

/**
 * The state of the chatbox's dialogs and prompts, and the fonts they are drawn with; the fonts
 * stay null until the client has loaded them.
 */
public final class ChatboxUi {

	/** Whether typed keys reach the chat input line; a prompt turns this off while it is open. */
	public boolean inputEnabled = true;
	/** What the chatbox shows: 0 the chat, 1 an amount prompt, other values a dialog. */
	public int dialogMode;
	/** The text the open prompt is for, such as the dialog's title. */
	public String promptTarget = "";
	/** What has been typed into the open prompt. */
	public String promptText = "";

	public Font2 titleFont;
	public Font2 hintFont;
	public Font2 labelFont;
	public ClippedFont numberFont;

	/**
	 * Where dialog choices of an item and an amount go: onto the game connection as a make packet;
	 * dropped while there is no connection.
	 */
	public Sender sender = (item, amount) -> {
		if (Client.instance != null && Client.instance.connection != null) {
			Client.instance.connection.make(item, amount);
		}
	};

	/**
	 * Whether the chatbox is laid out for a resizable game screen, where it sits at the bottom of
	 * the screen rather than at the fixed position.
	 */
	public boolean isWide() {
		return Client.instance.isResizable();
	}

	/**
	 * Sends a dialog choice to the game server.
	 */
	public interface Sender {

		void send(int item, int amount);
	}
}
