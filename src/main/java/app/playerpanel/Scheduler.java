package app.playerpanel;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import app.ui.widgets.PanelColors;
import app.ui.widgets.layout.RowLayout;

/**
 * Side tab 5: a dark 231-wide scroll panel, empty for now.
 */
public final class Scheduler {
    private static JPanel content;
    private static JScrollPane scrollPane;

    private Scheduler() {
    }

    /**
     * Builds the tab's scroll panel, hidden at first. MainFrame places and shows it.
     */
    public static JScrollPane createScrollPanel() {
        content = new JPanel();
        content.setLayout(null);
        content.setOpaque(true);
        content.setBackground(PanelColors.CHARCOAL);
        // 229 leaves the 1 pixel line border on each side of the 231-wide pane.
        content.setPreferredSize(new Dimension(229, 501));

        scrollPane = new RowLayout(content);
        scrollPane.getVerticalScrollBar().setUnitIncrement(8);
        scrollPane.setBorder(new LineBorder(new Color(44, 44, 44)));
        scrollPane.setBounds(771, 31, 231, 503);
        scrollPane.setVisible(false);
        return scrollPane;
    }

    /**
     * Called on every side tab switch: scrolls the tab back to its top, so it opens there next
     * time. Does nothing before the panel is built.
     */
    public static void reset() {
        if (scrollPane != null) {
            scrollPane.getVerticalScrollBar().setValue(0);
        }
    }

    /**
     * Called on every mouse press in the game: repaints the tab while it is on screen, so it shows
     * the current state. Does nothing before the panel is built.
     */
    public static void tick() {
        if (scrollPane != null && scrollPane.isShowing()) {
            scrollPane.repaint();
        }
    }
}
