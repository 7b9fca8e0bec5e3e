package app.render;

import app.Client;
import app.cache.Archives;
import app.io.Packet;
import app.npc.ItemDefinitions;
import app.render2.SoftCanvas;
import app.ui.panel.SideTabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One interface component. The table is null until the interfaces are loaded.
 */
public final class Widget {

   /**
    * Ids are read as u16 (children, labels), so any id read indexes inside the table.
    */
   public static Widget[] widgets;

   public int id;
   /** 0 a container of children, 1 a text, 2 a sprite, 3 an item container, 4 a dropdown. */
   public int type;
   /** What a dropdown's choice does, null for nothing. */
   public MenuOptionAction action;
   /** A text's font: 0 the hint font, 1 the label font, 2 the title font. */
   public int font;
   /** The item containers and dropdowns drawn this frame, and where each was drawn. */
   public static final List<Widget> drawnContainers = new ArrayList<>();
   public int drawnX;
   public int drawnY;
   /** Extra values of the component; [2] of the teleport selector is the chosen spell's widget. */
   public int[] params;
   /** The menu actions of an item container. */
   public String[] actions;
   public int[] childIds;
   public int[] childX;
   public int[] childY;
   public int width;
   public int height;
   public int scrollWidth;
   public int scrollHeight;
   public int scrollX;
   public int scrollY;
   public int nestedId;
   public int offsetX;
   public int offsetY;
   /** Per row a client code and its operands: {5, varp} sets the varp to values[0] when pressed. */
   public int[][] clientCodes;
   /** The values the client codes use. */
   public int[] values;
   public String text = "";
   public int textColor;
   public boolean selected;
   /** The text component shown beside this one, such as a key binding's label. */
   public Widget label;
   /** The options of a dropdown component. */
   public Dropdown options;
   /** A dropdown's label component as read, 65535 for none. */
   private int labelId;

   /** The font chatbox dialogs and prompts are titled in; null until the client has loaded its fonts. */
   public static Font2 dialogFont;

   /** An item container's slots: each item's id plus one, 0 for an empty slot. */
   public int[] itemIds;
   /** The stack size in each slot of itemIds. */
   public int[] itemCounts;
   /** The bank-tab slots as last shown, the slots and filter they were worked out from. */
   private int[] shownIds;
   private int[] shownFrom;
   private String shownFilter;
   /** The sprite the component shows, such as a tab's background. */
   public ImageFactory icon;
   /** Whether the component and its children are left out of drawing and clicks. */
   public boolean hidden;
   /** The right-click options of the component; null entries are not offered. */
   public String[] menuOptions;
   /** Per child: the gap in px to the next child, and the child's offset down from its place. */
   public int[] childSpacing;
   public int[] childOffsets;

   /**
    * The slots as shown: itemIds, except that in a bank tab container (SideTabs.isTabId) a slot
    * whose item's name does not hold the bank filter (SideTabs.filter, any case) reads as empty.
    * Worked out again only when the filter or the slots have changed.
    */
   public int[] getItemIds() {
      String filter = SideTabs.filter;
      if (itemIds == null || filter == null || filter.isEmpty() || !SideTabs.isTabId(id)) {
         return itemIds;
      }
      // Worked out again only when the filter or the slots change. The slots are compared with a
      // copy, since itemIds may be changed in place.
      if (!filter.equals(shownFilter) || !Arrays.equals(itemIds, shownFrom)) {
         String wanted = filter.toLowerCase(Locale.ROOT);
         int[] shown = new int[itemIds.length];
         for (int i = 0; i < itemIds.length; i++) {
            // Slots hold the item id plus one, so 0 stays empty.
            if (itemIds[i] > 0 && ItemDefinitions.get(itemIds[i] - 1).name.toLowerCase(Locale.ROOT).contains(wanted)) {
               shown[i] = itemIds[i];
            }
         }
         shownIds = shown;
         // A copy, not the array: comparing itemIds with itself would always find it unchanged.
         shownFrom = itemIds.clone();
         shownFilter = filter;
      }
      return shownIds;
   }

   /**
    * Opens dialog id in the chatbox under title: the title becomes the component's text in colour
    * and is drawn in font (made the chatbox's title font; a null font keeps the one there), the
    * chatbox shows dialog mode (ChatboxUi.dialogMode: 1 an amount prompt, above 1 a dialog),
    * typed keys go on reaching the chat line only while inputEnabled, and what was typed into an
    * earlier prompt is kept only while keepText.
    */
   public static void openPrompt(int id, String title, Font2 font, int mode, int color, boolean inputEnabled, boolean keepText) {
      // The rest of the prompt is still set up when the interfaces are not loaded or id has no
      // component.
      if (widgets != null && widgets[id] != null) {
         widgets[id].text = title;
         widgets[id].textColor = color;
      }
      if (font != null) {
         Client.ui.titleFont = font;
      }
      Client.ui.dialogMode = mode;
      Client.ui.inputEnabled = inputEnabled;
      if (!keepText) {
         Client.ui.promptText = "";
      }
      Client.needsRedraw = true;
   }

   /**
    * Reads every interface component of the interfaces archive into widgets, the group id being
    * the component's id (file 0): u8 type, u16 width, u16 height, u8 1 when hidden, then for a
    * container u16 scroll height, u8 n and n x (u16 child, s16 x, s16 y); for a text the text
    * (0-ended), u32 colour and u8 font; for a sprite u16 sprite id; for an item container u8 n
    * and n menu actions (0-ended strings); for a dropdown u8 n and n choices, u8 the
    * MenuOptionAction its choice applies (255 none) and u16 its label, the text component showing
    * the choice (65535 none). Every component ends with u8 n and n s32 params, u8 n rows of client
    * codes, each u8 m and m s32, and u8 n and n s32 values; an array of none is left null.
    */
   public static void load() {
      widgets = new Widget[65536];
      // Ids past 65535 are not read.
      for (int id = 0; id < Archives.INTERFACES.getGroupCount() && id < widgets.length; id++) {
         byte[] data = Archives.INTERFACES.getFile(id, 0);
         if (data == null) {
            continue;
         }
         Packet buffer = new Packet(data);
         Widget widget = widgets[id] = new Widget();
         widget.id = id;
         widget.type = buffer.readUnsignedByte();
         widget.width = buffer.readUnsignedShort();
         widget.height = buffer.readUnsignedShort();
         widget.hidden = buffer.readUnsignedByte() == 1;
         if (widget.type == 0) {
            widget.scrollHeight = buffer.readUnsignedShort();
            int count = buffer.readUnsignedByte();
            widget.childIds = new int[count];
            widget.childX = new int[count];
            widget.childY = new int[count];
            // Not read from the file. They start at 0, so a container draws its children at their
            // read places until they are set.
            widget.childSpacing = new int[count];
            widget.childOffsets = new int[count];
            for (int i = 0; i < count; i++) {
               widget.childIds[i] = buffer.readUnsignedShort();
               widget.childX[i] = buffer.readShort();
               widget.childY[i] = buffer.readShort();
            }
         } else if (widget.type == 1) {
            widget.text = buffer.readCStringDecoded();
            widget.textColor = buffer.readInt();
            widget.font = buffer.readUnsignedByte();
         } else if (widget.type == 2) {
            widget.icon = SpriteCache.getSprite(buffer.readUnsignedShort());
         } else if (widget.type == 3) {
            widget.actions = new String[buffer.readUnsignedByte()];
            for (int i = 0; i < widget.actions.length; i++) {
               widget.actions[i] = buffer.readCStringDecoded();
            }
            // An item container's width and height count slots, not pixels, as draw and slotAt use
            // them. 8 by 10 gives 80 slots.
            widget.itemIds = new int[widget.width * widget.height];
            widget.itemCounts = new int[widget.itemIds.length];
         } else if (widget.type == 4) {
            String[] choices = new String[buffer.readUnsignedByte()];
            for (int i = 0; i < choices.length; i++) {
               choices[i] = buffer.readCStringDecoded();
            }
            widget.options = new Dropdown(choices);
            int action = buffer.readUnsignedByte();
            // 255 means the dropdown's choice does nothing.
            widget.action = action == 255 ? null : MenuOptionAction.values()[action];
            widget.labelId = buffer.readUnsignedShort();
         }
         widget.params = readInts(buffer);
         int rows = buffer.readUnsignedByte();
         // Null when there are no rows, like readInts.
         widget.clientCodes = rows == 0 ? null : new int[rows][];
         for (int i = 0; i < rows; i++) {
            widget.clientCodes[i] = readInts(buffer);
         }
         widget.values = readInts(buffer);
      }
      // Labels are linked after every component is read, since a label may have a higher id than
      // its dropdown.
      for (Widget widget : widgets) {
         if (widget != null && widget.type == 4 && widget.labelId != 65535) {
            // An id with no component leaves the label null, and select then updates no text.
            widget.options.label = widget.label = widgets[widget.labelId];
         }
      }
   }

   /** Reads u8 n and n s32 values; null when n is 0. */
   private static int[] readInts(Packet buffer) {
      int count = buffer.readUnsignedByte();
      if (count == 0) {
         return null;
      }
      int[] values = new int[count];
      for (int i = 0; i < count; i++) {
         values[i] = buffer.readInt();
      }
      return values;
   }

   /**
    * Draws the component with its top left at (x, y): a container's children at their places,
    * scrolled and kept inside it; a text in its font; a sprite; an item container's icons, a
    * width by height grid of 32 by 32 slots 10 and 4 px apart.
    */
   public void draw(int x, int y) {
      if (hidden) {
         return;
      }
      if (type == 0) {
         // A pane scrolls no further than its scroll height allows.
         scrollY = Math.max(0, Math.min(scrollY, scrollHeight - height));
         // The clip is saved and restored, so children are cut to the pane and siblings drawn
         // after it get the old clip.
         int[] clip = new int[4];
         SoftCanvas.saveClip(clip);
         SoftCanvas.intersectClip(x, y, x + width, y + height);
         for (int i = 0; i < childIds.length; i++) {
            Widget child = widgets[childIds[i]];
            if (child != null) {
               child.draw(x + childX[i], y + childY[i] + childOffsets[i] - scrollY);
            }
         }
         SoftCanvas.restoreClip(clip);
      } else if (type == 1) {
         // Any font value other than 1 or 2 uses the hint font.
         Font2 shown = font == 2 ? Client.ui.titleFont : font == 1 ? Client.ui.labelFont : Client.ui.hintFont;
         shown.drawString(true, x, textColor, text, y + shown.baseline);
      } else if (type == 2) {
         icon.draw(x, y);
      } else if (type == 4) {
         // Recorded where drawn, so slotAt can map clicks on it.
         drawnContainers.add(this);
         drawnX = x;
         drawnY = y;
         SoftCanvas.fillRect(x, y, width, height, 0x3e3529);
         SoftCanvas.drawRect(x, y, width, height, 0x726451);
      } else if (type == 3) {
         drawnContainers.add(this);
         drawnX = x;
         drawnY = y;
         int[] ids = getItemIds();
         for (int slot = 0; slot < ids.length; slot++) {
            ImageFactory item = ids[slot] > 0 ? ItemDefinitions.getIcon(ids[slot] - 1, itemCounts[slot], itemCounts[slot]) : null;
            if (item != null) {
               // 32 px icons, 42 px apart across and 36 px down. At width 8, slot 9 draws at (42,
               // 36).
               item.draw(x + slot % width * 42, y + slot / width * 36);
            }
         }
      }
   }

   /** The slot of this item container drawn under a canvas point, -1 for none. */
   public int slotAt(int x, int y) {
      // Division truncates toward zero, so points just left of or above the grid give 0. The
      // inside check rejects them by the x and y bounds.
      int column = (x - drawnX) / 42;
      int row = (y - drawnY) / 36;
      // The remainders leave out the gaps between slots. x at drawnX + 50 is column 1, and 50 % 42
      // = 8 is inside the icon.
      boolean inside = x >= drawnX && y >= drawnY && column < width && row < height
            && (x - drawnX) % 42 < 32 && (y - drawnY) % 36 < 32;
      return inside ? row * width + column : -1;
   }

   /** Whether component id is this one or stands anywhere under it. */
   public boolean holds(int id) {
      if (this.id == id) {
         return true;
      }
      for (int i = 0; childIds != null && i < childIds.length; i++) {
         if (widgets[childIds[i]] != null && widgets[childIds[i]].holds(id)) {
            return true;
         }
      }
      return false;
   }

   public void setText(String text) {
      this.text = text;
   }

   /**
    * Has the open interfaces drawn again.
    */
   public static void refresh() {
      Client.needsRedraw = true;
   }

   /**
    * A dropdown's choices and the one selected.
    */
   public static final class Dropdown {

      private final Object[] choices;
      public Object selected;
      /** The text component showing the choice, null for none. */
      private Widget label;

      public Dropdown(Object[] choices) {
         this.choices = choices;
      }

      public Object[] getOptions() {
         return choices;
      }

      public void select(Object choice) {
         selected = choice;
         if (label != null) {
            // The label shows the choice as text. A null choice shows "null".
            label.setText(String.valueOf(choice));
         }
      }

   }
}
