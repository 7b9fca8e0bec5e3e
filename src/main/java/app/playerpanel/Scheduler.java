package app.playerpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import app.Client;
import app.cache.SkillNames;
import app.ui.widgets.PanelColors;
import app.ui.widgets.StatBar;
import app.ui.widgets.layout.RowLayout;

/**
 * Side tab 5: a dark 231-wide scroll panel, the xp tracker. Each skill that gained xp since login
 * has a row of its gain, xp per hour, gains of the last size still needed to level, and progress
 * with the xp left.
 */
public final class Scheduler {
    private static final int ROW_HEIGHT = 80;
    private static final Font FONT = new Font("Arial", Font.BOLD, 11);

    private static final SkillTracker[] trackers = new SkillTracker[SkillNames.names.length];
    private static final StatLabels[] rows = new StatLabels[SkillNames.names.length];
    private static final boolean[] started = new boolean[SkillNames.names.length];
    private static final int[] lastXp = new int[SkillNames.names.length];
    private static int rowCount;

    private static JPanel content;
    private static JLabel emptyLabel;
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
        emptyLabel = label(0, 10, 229, SwingConstants.CENTER);
        emptyLabel.setText("No experience gained yet");

        scrollPane = new RowLayout(content);
        scrollPane.getVerticalScrollBar().setUnitIncrement(8);
        scrollPane.setBorder(new LineBorder(new Color(44, 44, 44)));
        scrollPane.setBounds(771, 31, 231, 503);
        scrollPane.setVisible(false);
        return scrollPane;
    }

    /**
     * Hands on a skill's xp as the game receives it: the first after login is the skill's starting
     * point, each rise after it a gain for the skill's tracker.
     */
    public static synchronized void xpReceived(int skill, int xp) {
        // On the first report after login lastXp still holds the earlier session's value, or 0, so
        // this gain is only used once started is set.
        int gain = xp - lastXp[skill];
        // The first value after login only sets the starting point. A drop or no change adds
        // nothing, but it still becomes the new starting point below.
        if (started[skill] && gain > 0) {
            if (trackers[skill] == null) {
                trackers[skill] = new SkillTracker(skill, gain);
                trackers[skill].setLevelBounds(99, 1);
            } else {
                trackers[skill].addGain(gain);
            }
        }
        started[skill] = true;
        lastXp[skill] = xp;
    }

    /**
     * A login starts the tracking over: the skills' next xp are their starting points, and the
     * rows of the earlier session go.
     */
    public static synchronized void loggedIn() {
        // lastXp is left as it is. With started false, the next value of each skill replaces it
        // before any gain is counted.
        Arrays.fill(started, false);
        Arrays.fill(trackers, null);
        // The row components are removed later, on the event thread. Swing components are only
        // touched there, and refresh runs after removeAll in the same task, so it rebuilds from
        // empty.
        Arrays.fill(rows, null);
        rowCount = 0;
        if (content != null) {
            SwingUtilities.invokeLater(() -> {
                content.removeAll();
                content.add(emptyLabel);
                refresh();
            });
        }
    }

    /**
     * Called on every side tab switch: scrolls the tab back to its top, so it opens there next
     * time, and refreshes its rows, as the tab may be the one opened. Does nothing before the panel
     * is built.
     */
    public static void reset() {
        if (scrollPane != null) {
            scrollPane.getVerticalScrollBar().setValue(0);
            // Only queued. The refresh runs on the event thread after the tab switch.
            SwingUtilities.invokeLater(Scheduler::refresh);
        }
    }

    /**
     * Called on every mouse press in the game: refreshes the tab's rows while it is on screen, so
     * it shows the current state. Does nothing before the panel is built.
     */
    public static void tick() {
        if (scrollPane != null && scrollPane.isShowing()) {
            SwingUtilities.invokeLater(Scheduler::refresh);
        }
    }

    // A row is added below the others for each skill whose first gain came since the last
    // refresh.
    private static synchronized void refresh() {
        // Synchronized with xpReceived and loggedIn, so the trackers and rows cannot change while
        // they are laid out.
        for (int skill = 0; skill < trackers.length; skill++) {
            SkillTracker tracker = trackers[skill];
            if (tracker == null) {
                continue;
            }
            if (rows[skill] == null) {
                // Rows stack in the order skills first gained, not in skill order. The third row
                // starts at y 160, and its bar at 216.
                int y = rowCount++ * ROW_HEIGHT;
                // The bar and labels are made once per skill. Later refreshes only set their
                // values.
                StatBar bar = new StatBar(205, 20, PanelColors.ACCENT_BLUE, 0, "", "");
                bar.setBounds(12, y + 56, 205, 20);
                content.add(bar);
                // The name on top, the xp per hour right of the gain, the gains to level below.
                rows[skill] = new StatLabels(label(12, y + 6, 205, SwingConstants.LEFT),
                        label(117, y + 22, 100, SwingConstants.RIGHT),
                        label(12, y + 22, 105, SwingConstants.LEFT),
                        label(12, y + 38, 205, SwingConstants.LEFT), bar);
            }
            StatLabels row = rows[skill];
            row.getNameLabel().setText(tracker.getSkillName());
            row.getXpLabel().setText("Gained: " + tracker.getTotalGainText());
            row.getRankLabel().setText(tracker.getXpPerHourText() + " xp/hr");
            row.getLevelLabel().setText("Gains to level: " + tracker.getTimeToLevelText());
            row.getTracker().setValues(tracker.getProgressPermille(),
                    "Lvl " + Client.skillState.xp[skill], tracker.getXpLeftText() + " xp left");
        }
        emptyLabel.setVisible(rowCount == 0);
        // The content grows with the rows, so the pane scrolls. 501 fills the 503-high pane inside
        // its border. Seven rows give 560.
        content.setPreferredSize(new Dimension(229, Math.max(501, rowCount * ROW_HEIGHT)));
        content.revalidate();
        content.repaint();
    }

    /**
     * The label is added to content when it is made, so this only works after createScrollPanel
     * has set content.
     */
    private static JLabel label(int x, int y, int width, int alignment) {
        JLabel label = new JLabel("", alignment);
        label.setFont(FONT);
        label.setForeground(Color.LIGHT_GRAY);
        label.setBounds(x, y, width, 16);
        content.add(label);
        return label;
    }
}
