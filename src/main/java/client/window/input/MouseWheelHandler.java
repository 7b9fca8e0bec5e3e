/*
 * Routes mouse wheel rotation, in order, to the scrollable pane of the open side tab, to
 * scrollable children of an open dialog widget and the widgets nested in them, to the chat area,
 * and finally to camera zoom. Each scroll target moves 30 px per notch, writing static state on
 * Client and Widget. Hit tests compare MouseHandler's stored position with layout origins that
 * differ between fixed and resizable modes. The wheelActive flag records whether a tab pane or
 * dialog child took the event, and zoom runs only when none did and no dialog is open.
 */
package client.window.input;

import app.Client;
import app.game.varp.VarpCache;
import app.render.Widget;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public final class MouseWheelHandler implements MouseWheelListener {

	/**
	 * Set at the start of each event and cleared when a tab pane or dialog child takes the
	 * scroll. Zoom runs only while it is true.
	 */
	private boolean wheelActive = true;

	public static boolean scrollEnabled = false;
	public static int scrollIndexX = 0;
	public static int scrollIndexY = 0;

	@Override
	public final void mouseWheelMoved(MouseWheelEvent event) {
		// Per AWT, positive when the wheel turns toward the user, negative away from them.
		int notches = event.getWheelRotation();
		if (!event.isConsumed()) {
			wheelActive = true;
			int xOffset = 0;
			int yOffset = 0;
			int lastScrollablePaneWidth = 0;
			int lastScrollablePaneHeight = 0;
			int panel = 0;
			// A tab id of -1 means no widget is shown for the current tab.
			int tab = Client.tabIds[Client.tabIndex];
			boolean fixedLayout = !Client.instance.isResizable();
			if (tab != -1) {
				Widget widget = Widget.widgets[tab];
				if (widget != null) {
					// Fixed layout puts the tab area at 558,205; resizable anchors it 217 px left
					// of and 298 px above the bottom-right corner.
					int scrollPositionX = 558;
					int scrollPositionY = 205;
					if (!fixedLayout) {
						scrollPositionX = Client.windowWidth - 217;
						scrollPositionY = Client.windowHeight - 298;
					}
					// Only the first child with scrollHeight above 0 is used; if none is, width
					// and height stay 0 and the hit test below cannot pass.
					for (int p = 0; p < widget.childIds.length; p++) {
						Widget widget2 = Widget.widgets[widget.childIds[p]];
						if (widget2.scrollHeight > 0) {
							panel = p;
							xOffset = widget.childX[p];
							yOffset = widget.childY[p];
							lastScrollablePaneWidth = Widget.widgets[widget.childIds[p]].width;
							lastScrollablePaneHeight = Widget.widgets[widget.childIds[p]].height;
							break;
						}
					}

					if (Client.hasTabScroll && MouseHandler.mouseX > scrollPositionX + xOffset && MouseHandler.mouseY > scrollPositionY + yOffset && MouseHandler.mouseX < scrollPositionX + xOffset + lastScrollablePaneWidth && MouseHandler.mouseY < scrollPositionY + yOffset + lastScrollablePaneHeight) {
						wheelActive = false;
						// Moves 30 px per notch; this branch applies no range clamp.
						Widget.widgets[widget.childIds[panel]].scrollY += notches * 30;
					} else {
						wheelActive = true;
					}
				}
			}
			if (Client.dialogWidgetId != -1) {
				// Starts centred, then in resizable mode makes up to four 30 px nudges left or up
				// while the 512x334 box would overlap the 225 px side area or the 182 px bottom
				// area, never below 0; e.g. width 765 steps dialogX 142 to 22.
				int dialogX = Client.windowWidth / 2 - 240;
				int dialogY = Client.windowHeight / 2 - 167;
				boolean resizable = Client.instance.isResizable();
				if (resizable) {
					for (int i = 0; i < 4; i++) {
						if (dialogX + 512 > Client.windowWidth - 225) {
							dialogX -= 30;
							if (dialogX < 0)
								dialogX = 0;
						}
						if (dialogY + 334 > Client.windowHeight - 182) {
							dialogY -= 30;
							if (dialogY < 0)
								dialogY = 0;
						}
					}
				}
				Widget dialog = Widget.widgets[Client.dialogWidgetId];
				if (dialog != null && dialog.childIds != null) {
					// Fixed layout uses the constant origin 20,4 and ignores the computed
					// position.
					int left = !Client.instance.isResizable() ? 20 : dialogX;
					int top = !Client.instance.isResizable() ? 4 : dialogY;
					for (int child = 0; child < dialog.childIds.length; child++) {
						Widget dialogChild = Widget.widgets[dialog.childIds[child]];
						// Vertical scroll is tried first, so a child scrollable both ways scrolls
						// only vertically.
						if (dialogChild.scrollHeight > dialogChild.height) {
							int x = dialog.childX[child];
							int y = dialog.childY[child];
							int childWidth = dialogChild.width;
							int childHeight = dialogChild.height;
							if (MouseHandler.mouseX >= left + x && MouseHandler.mouseY >= top + y && MouseHandler.mouseX < left + x + childWidth && MouseHandler.mouseY < top + y + childHeight) {
								wheelActive = false;
								int scrollHeight = notches * 30;
								// Clamp to the remaining content: e.g. scrollHeight 200, height
								// 100, scrollY 80 leaves 20, so 3 notches (90) become 20.
								if (scrollHeight > dialogChild.scrollHeight - dialogChild.height - dialogChild.scrollY) {
									scrollHeight = dialogChild.scrollHeight - dialogChild.height - dialogChild.scrollY;
								} else if (scrollHeight < -dialogChild.scrollY) {
									scrollHeight = -dialogChild.scrollY;
								}
								// In a nonzero scroll mode the client's scroll position also moves
								// by the negated amount.
								if (Client.instance.getScrollMode() != 0) {
									Client.instance.setScrollPosition(Client.instance.getScrollPosition() - scrollHeight);
								}
								dialogChild.scrollY += scrollHeight;
								break;
							}
							// A miss sets the flag back to true; zoom still cannot run because it
							// requires no open dialog.
							wheelActive = true;
						} else if (dialogChild.scrollWidth > dialogChild.width) {
							int x = dialog.childX[child];
							int y = dialog.childY[child];
							int childWidth = dialogChild.width;
							int childHeight = dialogChild.height;
							if (MouseHandler.mouseX >= left + x && MouseHandler.mouseY >= top + y && MouseHandler.mouseX < left + x + childWidth && MouseHandler.mouseY < top + y + childHeight) {
								wheelActive = false;
								int scrollWidth = notches * 30;
								if (scrollWidth > dialogChild.scrollWidth - dialogChild.width - dialogChild.scrollX) {
									scrollWidth = dialogChild.scrollWidth - dialogChild.width - dialogChild.scrollX;
								} else if (scrollWidth < -dialogChild.scrollX) {
									scrollWidth = -dialogChild.scrollX;
								}
								dialogChild.scrollX += scrollWidth;
								break;
							}
							wheelActive = true;
						}
						// Descends through nestedId with the origin moved by the child's position
						// and offset; a hit inside neither ends this loop nor changes wheelActive.
						if (dialogChild.childIds != null)
							scrollChildren(notches, dialogChild.nestedId, left + dialog.childX[child] + dialogChild.offsetX, top + dialog.childY[child] + dialogChild.offsetY);
					}
				}
			}
			if (Client.scrollbarVisible) {
				// Chat area: x 0..512, y between 165 and 25 px above the bottom edge. Wheel down
				// lowers the offset, which is clamped to 0..scrollMax-110, and to 0 when scrollMax
				// is below 110.
				if (MouseHandler.mouseX > 0 && MouseHandler.mouseX < 512 && MouseHandler.mouseY > Client.windowHeight - 165 && MouseHandler.mouseY < Client.windowHeight - 25) {
					int scrollable_height = Client.scrollOffset;
					// E.g. offset 200, scrollMax 250, notches -2: 200 + 60 = 260, clamped to 140.
					scrollable_height -= notches * 30;
					if (scrollable_height > Client.scrollMax - 110) {
						scrollable_height = Client.scrollMax - 110;
					}
					if (scrollable_height < 0) {
						scrollable_height = 0;
					}
					if (Client.scrollOffset != scrollable_height) {
						Client.scrollOffset = scrollable_height;
					}
					// Marked dirty on any wheel over chat, even when the offset did not change.
					Client.scrollDirty = true;
				}
			}
			if (Client.dialogWidgetId == -1 && wheelActive) {
				if (Client.scrollbarVisible) {
					// Wheel over the chat area never zooms, even when no widget took the event.
					if (MouseHandler.mouseX > 0 && MouseHandler.mouseX < 512 && MouseHandler.mouseY > Client.windowHeight - 165 && MouseHandler.mouseY < Client.windowHeight - 25) {
						return;
					}
				}
				boolean fixedMode = !Client.instance.isResizable();
				// Zoom floor is 256 in fixed mode and 206 in resizable mode.
				int maxZoomDistance = fixedMode ? 256 : 206;
				int cameraZoom = Client.cameraZoom;
				// One step of 50 per event, however many notches: a positive rotation steps toward
				// the mode's floor, a negative one toward 1556, and 0 (part of a notch on a fine
				// wheel) not at all. Bounds are checked before the step, so the result can pass
				// them by less than 50.
				if (notches > 0) {
					if (cameraZoom > maxZoomDistance) {
						cameraZoom -= 50;
					}
				} else if (notches < 0 && cameraZoom < 1556) {
					cameraZoom += 50;
				}
				Client.setCameraZoom(cameraZoom);
				// Zoom level bucket (0-4) is mirrored into varp 824
				int zoom = 0;
				// Reads the value after setCameraZoom; thresholds differ by mode, e.g. 950 gives
				// bucket 4 in fixed mode but 2 in resizable.
				if (Client.cameraZoom > (fixedMode ? 900 : 2000)) {
					zoom = 4;
				} else if (Client.cameraZoom > (fixedMode ? 700 : 1000)) {
					zoom = 3;
				} else if (Client.cameraZoom > (fixedMode ? 500 : 800)) {
					zoom = 2;
				} else if (Client.cameraZoom > (fixedMode ? 300 : 600)) {
					zoom = 1;
				}
				VarpCache.values[824] = zoom;
			}
		}
	}

	/**
	 * Depth-first search of interfaceId's children, positioned from originX/originY, for the first
	 * one that scrolls vertically and contains the mouse; it is scrolled by 30 per notch, clamped
	 * as in the dialog branch, and the search returns. Horizontal scrolling is not handled here.
	 */
	private void scrollChildren(int scroll, int interfaceId, int originX, int originY) {
		Widget widget = Widget.widgets[interfaceId];
		if (widget == null || widget.childIds == null) {
			return;
		}
		for (int i = 0; i < widget.childIds.length; i++) {
			Widget child = Widget.widgets[widget.childIds[i]];
			if (child.scrollHeight > child.height) {
				int x = widget.childX[i] + child.offsetX;
				int y = widget.childY[i] + child.offsetY;
				int w = child.width;
				int h = child.height;
				if (MouseHandler.mouseX >= originX + x && MouseHandler.mouseY >= originY + y && MouseHandler.mouseX < originX + x + w && MouseHandler.mouseY < originY + y + h) {
					int height = scroll * 30;
					if (height > child.scrollHeight - child.height - child.scrollY) {
						height = child.scrollHeight - child.height - child.scrollY;
					} else if (height < -child.scrollY) {
						height = -child.scrollY;
					}
					if (Client.instance.getScrollMode() != 0) {
						Client.instance.setScrollPosition(Client.instance.getScrollPosition() - height);
					}
					child.scrollY += height;
					return;
				}
			}
			if (child.childIds != null) {
				// Nested widgets are searched only after this child missed or does not scroll
				// vertically.
				scrollChildren(scroll, child.nestedId, originX + widget.childX[i] + child.offsetX, originY + widget.childY[i] + child.offsetY);
			}
		}
	}
}
