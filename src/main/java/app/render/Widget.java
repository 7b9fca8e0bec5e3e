package app.render;

import app.Client;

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
