/*
 * Collects keyboard and focus events on the AWT thread and hands them to the game loop. The
 * synchronized listener methods append QueuedEvents to queuedEvents. flush swaps that list with
 * activeEvents and dispatches the swapped-out events, so the listeners never write to the list
 * being iterated. keyPressed first updates the client's modifier flags and runs the hotkeys; a
 * hotkey that returns early never reaches keyStates or the queue.
 */
package client.window.input;

import app.Client;
import app.Config;
import app.io.Packet;
import app.hotkeys.KeyBindings;
import app.ui.keys.InputListener;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public final class InputHandler implements FocusListener, KeyListener {

	/**
	 * The events that have been queued.
	 */
	private Collection<QueuedEvent> queuedEvents = new ArrayList<>(100);

	/**
	 * The events that can be dispatched.
	 */
	private Collection<QueuedEvent> activeEvents = new ArrayList<>(100);

	/**
	 * The <code>InputListener</code>s that will be handed the events.
	 */
	private InputListener[] handlers = new InputListener[3];

	/**
	 * The state of pressed keys.
	 */
	private boolean[] keyStates;

	/**
	 * The number of flushes since the last new key press.
	 */
	public volatile int cycle = 0;

	/**
	 * Creates a new {@code InputHandler} instance.
	 */
	public InputHandler() {
		// Key codes of 255 and above have no slot, and every method that indexes this array checks
		// against its length, so such keys are neither tracked nor queued.
		keyStates = new boolean[255];
	}

	/**
	 * Attaches this handler to a component as key and focus listener.
	 * 
	 * @param component
	 *            The Component to add actions to.
	 */
	public final void attach(final Component component) {
		// With traversal keys disabled, Tab and Shift+Tab arrive as key events instead of moving
		// focus away.
		component.setFocusTraversalKeysEnabled(false);

		component.addKeyListener(this);
		component.addFocusListener(this);
	}

	/**
	 * Flushes the events.
	 */
	public final void flush() {
		cycle++;

		// After the swap, listeners append to the list emptied by the previous flush, while this
		// method iterates the other list without holding the lock.
		swapBuffers();

		for (final QueuedEvent e : activeEvents) {
			// Each event goes to the handler slots in order and stops at the first whose dispatch
			// returns true; only slot 0 is ever filled, by setHandler.
			for (int i = 0; i < handlers.length && !e.dispatch(this.handlers[i]); i++) {
				;
			}
		}

		activeEvents.clear();
	}

	/**
	 * Swaps the event references.
	 */
	private synchronized void swapBuffers() {
		final Collection<QueuedEvent> temp = activeEvents;
		activeEvents = queuedEvents;
		queuedEvents = temp;
	}

	@Override
	public final synchronized void keyTyped(final KeyEvent e) {
		if (!e.isConsumed()) {
			final char ch;

			// 0 and 65535 (KeyEvent.CHAR_UNDEFINED) mark key events that carry no character.
			if ((ch = e.getKeyChar()) != 0 && ch != 65535) {
				boolean valid = false;
				
				char c = ch;
				// Characters 1-127 and 160-255 pass directly, and others pass only if listed in
				// Packet.CP1252_CHARS. So 'é' (233) passes by range, while an unlisted character
				// is dropped but still consumed.
				if((c > 0 && c < 128) || (c >= 160 && c <= 255)) {
					valid = true;
				} else if(c != 0) {
					char[] charsCp1252 = Packet.CP1252_CHARS;
					for(int k = 0; k < charsCp1252.length; k++) {
						if(c == charsCp1252[k]) {
							valid = true;
							break;
						}
					}
				}
				
				
				if (valid) {
					queuedEvents.add(new QueuedEvent(QueuedEvent.KEY_TYPED, ch));
				}
			}
			e.consume();
		}
	}
	
	
	

	@Override
	public final synchronized void keyReleased(final KeyEvent e) {
		
		
		if (!e.isConsumed()) {
			final int n = e.getKeyCode();
			// A flag clears only when the release no longer reports that modifier held, so
			// releasing Shift with Ctrl still down keeps ctrlDown set.
			if (!e.isAltDown()) {
				Client.altDown = false;
			}
			if (!e.isControlDown()) {
				Client.ctrlDown = false;
			}
			if (!e.isShiftDown()) {
				Client.shiftDown = false;
			}
			if (n >= 0 && n < keyStates.length) {
				keyStates[n] = false;

				queuedEvents.add(new QueuedEvent(QueuedEvent.KEY_RELEASED, n));
			}

			e.consume();
		}
	}

	/**
	 * Sets the primary handler; the slot argument is not used.
	 * 
	 * @param handler
	 *            The handler to set.
	 * @param slot
	 *            Ignored.
	 */
	public final void setHandler(final InputListener handler, final int slot) {
		handlers[0] = handler;
	}

	/**
	 * Tells whether a key is held down: pressed, not released since, and not taken by a hotkey.
	 * 
	 * @param keyCode
	 *            The key code.
	 * @return true while the key is held.
	 */
	public final boolean isHeld(final int keyCode) {
		return keyCode >= 0 && keyCode < keyStates.length && keyStates[keyCode];
	}

	@Override
	public final synchronized void focusGained(final FocusEvent e) {
		queuedEvents.add(new QueuedEvent(QueuedEvent.FOCUS, 1));
	}

	@Override
	public final synchronized void focusLost(final FocusEvent e) {
		// The releases of keys held while focus moves away (Alt in Alt+Tab) go elsewhere, so the
		// modifiers are cleared here.
		Client.altDown = false;
		Client.ctrlDown = false;
		Client.shiftDown = false;
		// Each held key gets a synthetic KEY_RELEASED, queued before the FOCUS 0 event, so
		// handlers see every key go up before the focus loss.
		for (int i = 0; i < keyStates.length; i++) {
			if (keyStates[i]) {
				keyStates[i] = false;
				queuedEvents.add(new QueuedEvent(QueuedEvent.KEY_RELEASED, i));
			}
		}

		queuedEvents.add(new QueuedEvent(QueuedEvent.FOCUS, 0));
	}

	
	

	@Override
	public final synchronized void keyPressed(final KeyEvent e) {
		
		
		if (!e.isConsumed()) {

			int keyCode = e.getKeyCode();
			
			// The Alt press is consumed here, but processing continues, so Alt combinations still
			// reach the hotkeys and the key state below.
			if (e.isAltDown()) {
				Client.altDown = true;
				e.consume();
			}

			if (e.isControlDown()) {
				Client.ctrlDown = true;
			}
			if (e.isShiftDown()) {
				Client.shiftDown = true;
			}
			
			/**
			 * Client hotkeys, handled only while input is active.
			 */
			if (Client.inputActive) {
				if (Config.hotkeysEnabled && Client.instance.modalCount == 0) {
					// Enter toggles chat focus both ways, whereas slash and key code 59 only turn
					// it off.
					if(keyCode == KeyEvent.VK_ENTER && Client.canChat()) {
						Client.chatFocused = !Client.chatFocused;
						Client.chatChanged = true;
					}
					if(keyCode == KeyEvent.VK_SLASH && Client.canChat()) {
						if(Client.chatFocused) {
							Client.chatFocused = false;
							Client.chatChanged = true;
						}
					}
					if(keyCode == 59 && Client.canChat()) {
						if(Client.chatFocused) {
							Client.chatFocused = false;
							Client.chatChanged = true;
						}
					}
				}
				
				
				/**
				 * Global hotkeys support
				 */
				if (Client.ctrlDown) {
					// Every Ctrl hotkey returns early, so these presses are never tracked in
					// keyStates or queued.
					if (keyCode == KeyEvent.VK_H) {
						Client.instance.connection.execute("home");
						e.consume();
						return;
					}
					if (keyCode == KeyEvent.VK_Y) {
						Client c = Client.instance;
						c.chatInput = "::yell ";
						Client.chatFocused = false;
						Client.chatChanged = true;
						e.consume();
						return;
					}
					if (keyCode == KeyEvent.VK_G) {
						Client c = Client.instance;
						c.chatInput = "::gyell ";
						Client.chatFocused = false;
						Client.chatChanged = true;
						e.consume();
						return;
					}
					if (keyCode == KeyEvent.VK_T) {
						Client c = Client.instance;
						c.connection.execute("ctrlt");
						e.consume();
						return;
					}
					if(keyCode == KeyEvent.VK_C) {
						Client c = Client.instance;
						// Copies the current chat input; the null owner means no notice when
						// another program replaces the clipboard.
						StringSelection stringSelection = new StringSelection(c.chatInput);
					    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					    clipboard.setContents(stringSelection, null);

						Client.chatFocused = false;
						Client.chatChanged = true;
						e.consume();
						return;
					}
					if (keyCode == KeyEvent.VK_V) {
						Client c = Client.instance;
						try {
							String data = (String)Toolkit.getDefaultToolkit()
								    .getSystemClipboard().getData(DataFlavor.stringFlavor);
							// Both the paste and the combined input are capped at 80 characters:
							// 70 typed plus a 30-character paste gives 100, cut back to 80.
							if(data.length() > 80)
								data = data.substring(0, 80);
							c.chatInput += data;
							if(c.chatInput.length() > 80)
								c.chatInput = c.chatInput.substring(0, 80);
							Client.chatFocused = false;
							Client.chatChanged = true;
						} catch (HeadlessException | UnsupportedFlavorException | IOException exception) {
							System.out.println("Failed Ctrl+V");
						}
						e.consume();
						return;
					}
					
				}

				if (Client.instance.dialogueId != -1 && !Client.instance.dialogueBusy && Client.instance.pendingAction == 0) {
					if (!Client.instance.pendingLock) {
						int widgetId = -1;

						if (keyCode >= KeyEvent.VK_1 && keyCode <= KeyEvent.VK_5) {
							// Keys 1 to 5 give offsets 0 to 4 added to a base for each dialogue,
							// so key 3 in dialogue 2469 selects widget 2473. Other dialogue ids
							// leave widgetId at -1.
							int optionIndex = keyCode - KeyEvent.VK_1; // 0-4

							switch (Client.instance.dialogueId) {
								case 2459:
									widgetId = 2461 + optionIndex;
									break;

								case 2469:
									widgetId = 2471 + optionIndex;
									break;

								case 2480:
									widgetId = 2482 + optionIndex;
									break;

								case 2492:
									widgetId = 2494 + optionIndex;
									break;
							}
						}

						if (widgetId != -1) {
							Client.instance.connection.select(widgetId);
							e.consume();
							return;
						}
					}
				}
				// Bound keys fire their hotkey and are swallowed before they reach the key state and
				// queue.
				if (KeyBindings.triggerKey(keyCode)) {
					e.consume();
					return;
				}
				
				if (keyCode == KeyEvent.VK_ESCAPE && Config.hotkeysEnabled) {
					if (Client.openInterfaceId != -1) {
						if (Client.openInterfaceId != 51750 && Client.openInterfaceId != 6976 && Client.openInterfaceId != 45000) {
							Client.instance.closeInterface();
						}
		                e.consume();
		                return;
		            } else if (Client.menuState == 3 && Client.menuValues[3] == 26700) {
						Client.menuValues[3] = 3213;
						Client.menuRedraw = true;
						e.consume();
						return;
					}
				}
			}

			// Only a press of a key not already held resets cycle; auto-repeat presses still queue
			// KEY_PRESSED but leave cycle counting.
			if (keyCode >= 0 && keyCode < keyStates.length) {
				if (!keyStates[keyCode]) {
					cycle = 0;

				}
				keyStates[keyCode] = true;
				queuedEvents.add(new QueuedEvent(QueuedEvent.KEY_PRESSED, keyCode));
			}

			e.consume();
			return;
		}
	}
}
