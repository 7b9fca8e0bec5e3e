/*
 * Builds a hiscores panel with a search field, a three-column grid of skill labels, an overall
 * label and a detail area, and fills it from Hiscores. A search, either through search or by
 * pressing Enter in the field, formats the name, resets every label to "-", hides the detail area
 * and calls Hiscores.lookup. showSkillDetails writes the levels and places the highlight box.
 * Hovering a skill label fills the detail area for that skill. All widgets are static, and
 * getPanel must run before search, showSkillDetails or any hover, since it creates the skill
 * labels and the search field.
 */
package app.playerpanel;

import app.Client;
import app.Config;
import app.cache.NumberFormatter;
import app.cache.SkillNames;
import app.net.hiscores.Hiscores;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui.widgets.PanelColors;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public final class SkillPanel {
    private static JPanel panel = new JPanel();
    private static JTextField searchField;
    /**
     * Has 23 slots. getPanel creates all 23 labels but lays out only 22 of them.
     */
    private static JLabel[] skillLabels = new JLabel[23];
    private static JLabel selectedLabel = new JLabel("-");
    private static JLabel rankLabel = new JLabel("Rank: 338,933");
    private static JLabel experienceLabel = new JLabel("Experience: 19,878");
    private static JLabel expToLevelLabel = new JLabel("Exp to level (34): 346");
    private static JLabel skillTitle = new JLabel("Skill: Hunter");
    private static JProgressBar levelProgress = new JProgressBar();
    private static JLabel remainingLabel = new JLabel("-");

    /**
     * A bordered box that showSkillDetails moves over an icon position. It is hidden whenever a
     * search starts.
     */
    private static JLabel highlight = new JLabel();


    /**
     * Changes only the text; visibility is left as it is.
     */
    public static void setSkillTitle(String title) {
        skillTitle.setText(title);
    }

    // Skill 590 stands for the overall total.
    private static MouseListener createHoverListener(int skill) {
        // Each label gets its own listener that captures its skill index.
        return new MouseAdapter() {
            @Override
            public final void mouseEntered(MouseEvent event) {
                // Until Hiscores has a player, hovering changes nothing.
                if (Hiscores.getPlayer() == null) {
                    return;
                }
                // These are hidden first, so the overall branch, which returns early, leaves them
                // hidden.
                levelProgress.setVisible(false);
                expToLevelLabel.setVisible(false);
                if (skill == 590) {
                    skillTitle.setText("Skill: Overall");
                    rankLabel.setText("Rank: " + Hiscores.getOverallRank());
                    experienceLabel.setText("Experience: " + NumberFormat.getInstance(Locale.ENGLISH).format(Hiscores.getOverallXp()));
                    rankLabel.setVisible(true);
                    skillTitle.setVisible(true);
                    experienceLabel.setVisible(true);
                    return;
                }
                int level = Hiscores.getLevel(skill);
                int nextLevelXP = Client.xpForLevel(level + 1);
                int currentLevelXP = Client.xpForLevel(level);
                // XP span of the current level, from its start to the start of the next level.
                int levelRange = nextLevelXP - currentLevelXP;
                // XP already gained inside the current level.
                int currentLevelXPOppress = Hiscores.getSkillXp(skill) - currentLevelXP;
                int nextXP = nextLevelXP - Hiscores.getSkillXp(skill);
                skillTitle.setText("Skill: " + SkillNames.names[skill]);
                // The English locale groups thousands with commas, so 338933 is shown as
                // "338,933".
                rankLabel.setText("Rank: " + NumberFormat.getInstance(Locale.ENGLISH).format(Hiscores.getSkillRank(skill)));
                experienceLabel.setText("Experience: " + NumberFormat.getInstance(Locale.ENGLISH).format(Hiscores.getSkillXp(skill)));
                // The bar and the XP-to-level line are shown only for levels 1 to 98. Level 0, or
                // 99 and up, hides them.
                if (level > 0 && level <= 98) {
                    expToLevelLabel.setText("Exp to level(" + (level + 1) + "): " + NumberFormat.getInstance(Locale.ENGLISH).format(nextXP));
                    levelProgress.setMaximum(100);
                    // Whole percent through the level. If the level starts at 1000, the next at
                    // 1200, and the skill has 1150 XP, then 150 * 100 / 200 = 75.
                    levelProgress.setValue(currentLevelXPOppress * 100 / levelRange);
                    levelProgress.setVisible(true);
                    expToLevelLabel.setVisible(true);
                } else {
                    levelProgress.setVisible(false);
                    expToLevelLabel.setVisible(false);
                }

                rankLabel.setVisible(true);
                skillTitle.setVisible(true);
                experienceLabel.setVisible(true);
            }

            // Does nothing, so the details stay until another label is hovered.
            @Override
            public final void mouseExited(MouseEvent event) {
            }
        };
    }

    /**
     * Positions the highlight from skill and fills the overall label, remainingLabel and every
     * skill label from the given arrays.
     */
    public static void showSkillDetails(int skill, int overallLevel, int overall, int level, int[] skillLevels, int[] skillNames) {
        int highlightX = 37;
        int highlightY = 40;

        // Skills 2 to 4 sit on the first icon row, 47px apart; skill 3 gives x = 3 * 47 - 10 =
        // 131, with y at 40.
        if (skill > 1 && skill <= 4) {
            int iconspacing = 47;
            int highlightPadding = 10;
            highlightX = skill * iconspacing - highlightPadding;
        }

        // Skills 5 to 8 use the second row at y 65; skill 6 gives x = 2 * 47 - 10 = 84. Any other
        // value keeps 37,40.
        if (skill > 4 && skill <= 8) {
            int iconspacing = 47;
            int highlightPadding = 10;
            highlightX = (skill - 4) * iconspacing - highlightPadding;
            highlightY = 65;
        }

        highlight.setBounds(highlightX, highlightY, 19, 20);
        highlight.setVisible(true);
        // Hides the "Please wait..." title that a search leaves showing.
        skillTitle.setVisible(false);

        boolean enabled = Config.enabled;
        selectedLabel.setText("[" + overallLevel + "] " + overall);
        remainingLabel.setText(level + "");

        // Slot i shows the data at Hiscores.getSkillIndex(i), the same mapping getPanel used for
        // the hover listeners. skillNames must not be longer than the 23 labels.
        for (int i = 0; i < skillNames.length; ++i) {
            int index = Hiscores.getSkillIndex(i);
            skillLabels[i].setText("[" + skillLevels[index] + "] " + skillNames[index]);
        }
    }


    /**
     * Does nothing until the main frame exists and getPanel has created the search field.
     */
    public static void search(String query) {
        if (MainFrame.instance != null) {
            if (searchField != null) {
                // Switches to the tab first, so the cleared panel is what the user sees while the
                // lookup runs.
                MainFrame.instance.showTab4();
                // The formatted name is stored in the field, and the field text is what gets
                // looked up.
                searchField.setText(NumberFormatter.format(NumberFormatter.normalize(query)));
                skillTitle.setText("Please wait...");
                skillTitle.setVisible(true);

                for (int i = 0; i < skillLabels.length; ++i) {
                    skillLabels[i].setText("-");
                }

                selectedLabel.setText("-");
                remainingLabel.setText("-");
                levelProgress.setVisible(false);
                rankLabel.setVisible(false);
                experienceLabel.setVisible(false);
                expToLevelLabel.setVisible(false);
                highlight.setVisible(false);
                Hiscores.lookup(searchField.getText());
            }
        }
    }

    public static JPanel getPanel() {
        // Every call makes new label objects. Each listener is bound to the mapped skill index,
        // not to the slot number.
        for (int i = 0; i < skillLabels.length; ++i) {
            skillLabels[i] = new JLabel();
            skillLabels[i].setText("-");
            skillLabels[i].setHorizontalAlignment(SwingUtilities.CENTER);
            skillLabels[i].setFont(new Font("Arial", Font.BOLD, 11));
            skillLabels[i].setForeground(Color.LIGHT_GRAY);
            skillLabels[i].addMouseListener(createHoverListener(Hiscores.getSkillIndex(i)));
        }

        panel.setBorder(new LineBorder(new Color(44, 44, 44)));
        panel.setOpaque(false);
        // Same bounds as the news scroll pane, so the two panels share one spot and start hidden.
        panel.setBounds(771, 31, 231, 503);
        panel.setLayout(null);
        panel.setVisible(false);
        searchField = new JTextField();
        // Pressing Enter in the field does the same reset and lookup as search, but without the
        // tab switch or the main-frame check.
        searchField.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(ActionEvent e) {
                skillTitle.setText("Please wait...");
                skillTitle.setVisible(true);
                for (int i = 0; i < skillLabels.length; ++i) {
                    skillLabels[i].setText("-");
                }
                selectedLabel.setText("-");
                remainingLabel.setText("-");
                levelProgress.setVisible(false);
                rankLabel.setVisible(false);
                experienceLabel.setVisible(false);
                expToLevelLabel.setVisible(false);
                highlight.setVisible(false);
                searchField.setText(NumberFormatter.format(NumberFormatter.normalize(searchField.getText())));
                Hiscores.lookup(searchField.getText());
            }
        });
        searchField.setCaretColor(Color.LIGHT_GRAY);
        searchField.setSelectedTextColor(Color.LIGHT_GRAY);
        searchField.setSelectionColor(PanelColors.ACCENT_BLUE);
        searchField.setForeground(Color.LIGHT_GRAY);
        searchField.setFont(new Font("Arial", Font.BOLD, 12));
        searchField.setOpaque(false);
        searchField.setBorder(null);
        searchField.setBounds(15, 7, 183, 20);
        panel.add(searchField);
        searchField.setColumns(10);
        remainingLabel.setHorizontalAlignment(SwingUtilities.CENTER);
        remainingLabel.setForeground(Color.LIGHT_GRAY);
        remainingLabel.setFont(new Font("Arial", Font.BOLD, 11));
        remainingLabel.setBounds(137, 369, 64, 20);
        panel.add(remainingLabel);
        skillTitle.setHorizontalAlignment(SwingUtilities.LEFT);
        skillTitle.setForeground(Color.LIGHT_GRAY);
        skillTitle.setFont(new Font("Arial", Font.BOLD, 11));
        skillTitle.setBounds(11, 403, 213, 20);
        skillTitle.setVisible(false);
        panel.add(skillTitle);
        rankLabel.setHorizontalAlignment(SwingUtilities.LEFT);
        rankLabel.setForeground(Color.LIGHT_GRAY);
        rankLabel.setFont(new Font("Arial", Font.BOLD, 11));
        rankLabel.setBounds(12, 416, 213, 20);
        rankLabel.setVisible(false);
        panel.add(rankLabel);
        experienceLabel.setHorizontalAlignment(SwingUtilities.LEFT);
        experienceLabel.setForeground(Color.LIGHT_GRAY);
        experienceLabel.setFont(new Font("Arial", Font.BOLD, 11));
        experienceLabel.setBounds(12, 429, 213, 20);
        experienceLabel.setVisible(false);
        panel.add(experienceLabel);
        expToLevelLabel.setHorizontalAlignment(SwingUtilities.LEFT);
        expToLevelLabel.setForeground(Color.LIGHT_GRAY);
        expToLevelLabel.setFont(new Font("Arial", Font.BOLD, 11));
        expToLevelLabel.setBounds(12, 442, 213, 20);
        expToLevelLabel.setVisible(false);
        panel.add(expToLevelLabel);
        levelProgress.setFont(new Font("Arial", Font.BOLD, 12));
        // This value is never seen: the bar is hidden here, and the hover handler sets a new value
        // before showing it.
        levelProgress.setValue(82);
        levelProgress.setForeground(PanelColors.ACCENT_BLUE);
        levelProgress.setBorder(null);
        levelProgress.setBorderPainted(false);
        // An alpha of 0 leaves the bar's background transparent over the panel image.
        levelProgress.setBackground(new Color(34, 34, 34, 0));
        levelProgress.setOpaque(true);
        levelProgress.setStringPainted(true);
        levelProgress.setVisible(false);
        levelProgress.setBounds(12, 465, 208, 19);
        panel.add(levelProgress);

        highlight.setBorder(new LineBorder(new Color(1348812)));
        highlight.setBounds(37, 40, 19, 20);
        highlight.setVisible(false);
        panel.add(highlight);

        int x = 26;
        int y = 105;

        // Three columns of skill labels; the last array slot is not laid out.
        for (int i = 0; i < skillLabels.length - 1; ++i) {
            // Each label is 32px below the previous one. The breaks after slots 6 and 14 make
            // columns of 7, 8 and 7 labels at x 26, 97 and 168; slot 7, for example, lands at
            // 97,105.
            skillLabels[i].setBounds(x, y, 64, 20);
            panel.add(skillLabels[i]);
            y += 32;
            if (i == 6 || i == 14) {
                x += 71;
                y = 105;
            }
        }

        selectedLabel.setFont(new Font("Arial", Font.BOLD, 11));
        selectedLabel.setForeground(Color.LIGHT_GRAY);
        selectedLabel.setHorizontalAlignment(SwingUtilities.CENTER);
        selectedLabel.setBounds(73, 369, 64, 20);
        // Skill 590 routes the hover to the overall rank and XP.
        selectedLabel.addMouseListener(createHoverListener(590));
        panel.add(selectedLabel);
        JLabel background = new JLabel("");
        background.setIcon(IconAtlas.logo);
        background.setBounds(4, 1, 231, 497);
        // Added last, so Swing paints it beneath all earlier children as the panel's backdrop.
        panel.add(background);
        return panel;
    }

}
