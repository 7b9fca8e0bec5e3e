package app.playerpanel;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import app.ui.widgets.PanelColors;

/**
 * Side tab 7: a plain dark 231-wide panel, empty for now.
 */
public final class TabPanel7 {

    private TabPanel7() {
    }

    /**
     * Builds the tab's panel, hidden at first. MainFrame places and shows it.
     */
    public static JPanel createPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(null);
        panel.setOpaque(true);
        panel.setBackground(PanelColors.CHARCOAL);
        panel.setBorder(new LineBorder(new Color(44, 44, 44)));
        panel.setBounds(771, 31, 231, 503);
        panel.setVisible(false);
        return panel;
    }
}
