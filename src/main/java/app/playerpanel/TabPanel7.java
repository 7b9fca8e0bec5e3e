package app.playerpanel;

import javax.swing.JPanel;

/**
 * Side tab 7: a plain dark panel like tab 6's, empty for now.
 */
public final class TabPanel7 {

    private TabPanel7() {
    }

    public static JPanel createPanel() {
        return TabPanel6.createPanel();
    }
}
