package net.runelite.client.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Stand-in for the plugin host's combo-box renderer, which is not served from a registry: draws
 * each entry as its toString text in light grey on a dark row, lighter under the mouse or when
 * selected.
 */
public final class ComboBoxListRenderer extends JLabel implements ListCellRenderer<Object> {

   private static final Color BACKGROUND = Color.DARK_GRAY;
   private static final Color FOREGROUND = Color.LIGHT_GRAY;
   private static final Color SELECTED_BACKGROUND = new Color(0x5a5a5a);
   private static final Color SELECTED_FOREGROUND = Color.WHITE;

   private ComboBoxListRenderer() {
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
   }

   /**
    * A new renderer, for JComboBox.setRenderer.
    */
   public static ComboBoxListRenderer getRenderer() {
      return new ComboBoxListRenderer();
   }

   @Override
   public Component getListCellRendererComponent(JList<?> list, Object value, int index,
         boolean isSelected, boolean cellHasFocus) {
      setText(value == null ? "" : value.toString());
      setFont(list.getFont());
      setBackground(isSelected ? SELECTED_BACKGROUND : BACKGROUND);
      setForeground(isSelected ? SELECTED_FOREGROUND : FOREGROUND);
      setEnabled(list.isEnabled());
      return this;
   }
}
