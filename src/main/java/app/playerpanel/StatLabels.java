/*
 * Groups the four labels and the stat bar of one stat row so that they can be passed around and
 * reached together. The references are set once, in the constructor, and never change afterwards.
 */
package app.playerpanel;

import app.ui.widgets.StatBar;

import javax.swing.JLabel;

final class StatLabels {
    private final JLabel nameLabel;
    private final JLabel rankLabel;
    private final JLabel xpLabel;
    private final JLabel levelLabel;

    private final StatBar tracker;

    /**
     * Stores the given references as they are; none of the arguments is checked for null.
     */
    public StatLabels(JLabel nameLabel, JLabel rankLabel, JLabel xpLabel,
                      JLabel levelLabel, StatBar tracker) {
        this.nameLabel = nameLabel;
        this.rankLabel = rankLabel;
        this.xpLabel = xpLabel;
        this.levelLabel = levelLabel;
        this.tracker = tracker;
    }

    public final JLabel getNameLabel() {
        return nameLabel;
    }

    public final JLabel getRankLabel() {
        return rankLabel;
    }

    public final JLabel getXpLabel() {
        return xpLabel;
    }

    public final JLabel getLevelLabel() {
        return levelLabel;
    }

    public final StatBar getTracker() {
        return tracker;
    }
}
