package app.render;

import app.Client;
import app.npc.ItemDefinitions;
import app.ui.panel.SideTabs;

import java.util.Arrays;
import java.util.Locale;

/**
 * One interface component. The table is null until the interfaces are loaded.
 */
public final class Widget {

   public static Widget[] widgets;

   public int id;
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
   public int[][] clientCodes;
   public int[] values;
   public String text = "";
   public int textColor;
   public boolean selected;
   /** The text component shown beside this one, such as a key binding's label. */
   public Widget label;
   /** The options of a dropdown component. */
   public Dropdown options;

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
      if (!filter.equals(shownFilter) || !Arrays.equals(itemIds, shownFrom)) {
         String wanted = filter.toLowerCase(Locale.ROOT);
         int[] shown = new int[itemIds.length];
         for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] > 0 && ItemDefinitions.get(itemIds[i] - 1).name.toLowerCase(Locale.ROOT).contains(wanted)) {
               shown[i] = itemIds[i];
            }
         }
         shownIds = shown;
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

      public Dropdown(Object[] choices) {
         this.choices = choices;
      }

      public Object[] getOptions() {
         return choices;
      }

      public void select(Object choice) {
         selected = choice;
      }

   }
}
