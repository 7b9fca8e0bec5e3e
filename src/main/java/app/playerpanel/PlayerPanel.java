/*
 * Builds and updates a Swing side panel that mirrors a game interface: a title, four tab labels
 * and fifty clickable text lines, all held in static fields so only one panel exists. createPanel
 * must run first; it places every child with absolute bounds, wires clicks to sendWidgetClick, and
 * ends with refresh, which copies title and line text from Widget.widgets. Later, setText2 and
 * setLineColor apply single widget updates, selectTab highlights a tab, resizeScroll follows the
 * panel height and clear resets everything. Line index i always maps to widget id 29451 + i, and
 * lastLine sizes the scrolling content.
 */
package app.playerpanel;

import app.Client;
import app.render.Widget;
import app.graphics.clip.ClippedFont;
import app.game.varp.VarpCache;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui.widgets.layout.RowLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.runelite.client.ui.FontManager;

/**
 * Side panel mirroring the in-game player panel: four tab buttons and a
 * scrollable list of fifty text lines taken from the game's widgets.
 */
public final class PlayerPanel {
    /**
     * Created in createPanel; resizeScroll and setText2 use it directly, and clear treats null
     * here as a sign that the panel was never built.
     */
    private static JScrollPane scrollPane;
    private static JPanel panel = new JPanel();
    private static JPanel content = new JPanel();
    private static JLabel title = new JLabel("Player Panel");
    private static JLabel tabOne = new JLabel(IconAtlas.tabOneIcon, 0);
    private static JLabel tabTwo = new JLabel(IconAtlas.tabTwoIcon, 0);
    private static JLabel tabThree = new JLabel(IconAtlas.tabThreeIcon, 0);
    private static JLabel tabFour = new JLabel(IconAtlas.tabFourIcon, 0);
    /**
     * Line labels; index i shows widget 29451 + i, so the 50 slots cover ids 29451 to 29500.
     */
    private static JLabel[] lines = new JLabel[50];
    /**
     * Index of the last line with non-empty text; content height is 12 + (lastLine + 1) * 21
     * pixels, so lastLine 9 gives 222.
     */
    private static int lastLine = 0;

    /**
     * Gives the chosen tab the lighter background and the others the darker one; a value outside 1
     * to 4, such as the 0 passed by clear, leaves all four unselected.
     */
    public static void selectTab(int tab) {
        tabOne.setBackground(new Color(tab == 1 ? 0x42372D : 0x2B241E));
        tabTwo.setBackground(new Color(tab == 2 ? 0x42372D : 0x2B241E));
        tabThree.setBackground(new Color(tab == 3 ? 0x42372D : 0x2B241E));
        tabFour.setBackground(new Color(tab == 4 ? 0x42372D : 0x2B241E));
    }

    /**
     * The panel uses a null layout, so each child needs explicit setBounds; it starts hidden.
     */
    public static JPanel createPanel() {
        panel.setBorder(new LineBorder(new Color(44, 44, 44)));
        panel.setBackground(new Color(0x383128));
        panel.setBounds(771, 31, 231, 503);
        panel.setLayout(null);
        panel.setOpaque(true);
        panel.setVisible(false);

        title.setHorizontalAlignment(SwingConstants.LEFT);
        title.setFont(FontManager.getRunescapeBoldFont());
        title.setForeground(new Color(0xF7AA25));
        title.setBounds(7, 4, 200, 22);
        panel.add(title);

        JLabel note = new JLabel("A clone from your in-game player panel");
        note.setHorizontalAlignment(SwingConstants.LEFT);
        note.setVerticalAlignment(SwingConstants.TOP);
        note.setFont(FontManager.getRunescapeSmallFont());
        note.setForeground(new Color(0xFF9040));
        note.setBounds(7, 24, 200, 80);
        panel.add(note);

        tabOne.setBorder(new LineBorder(new Color(0x635A4B)));
        tabOne.setBackground(new Color(0x2B241E));
        tabOne.setBounds(1, 40, 56, 30);
        tabOne.setOpaque(true);
        // Sends the tab's widget click, then mirrors the widget's client code into VarpCache;
        // updateVarp runs only when the stored value actually changes, so a repeat click with the
        // same value does nothing locally.
        tabOne.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                if (Client.isLoggedIn() && Client.instance.connection != null) {
                    Client.instance.connection.sendWidgetClick(29402);

                    // Client code 5 copies the widget's first value into its varp
                    Widget w;
                    if ((w = Widget.widgets[29402]).clientCodes != null) {
                        if (w.clientCodes[0][0] == 5) {
                            int varpId = w.clientCodes[0][1];
                            if (VarpCache.values[varpId] != w.values[0]) {
                                VarpCache.values[varpId] = w.values[0];
                                Client.instance.updateVarp(varpId);
                            }
                        }
                    }
                }
            }
        });
        panel.add(tabOne);

        tabTwo.setBorder(new LineBorder(new Color(0x635A4B)));
        tabTwo.setBackground(new Color(0x2B241E));
        tabTwo.setBounds(58, 40, 57, 30);
        tabTwo.setOpaque(true);
        // Same handling as the first tab, for widget 29403.
        tabTwo.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                if (Client.isLoggedIn() && Client.instance.connection != null) {
                    Client.instance.connection.sendWidgetClick(29403);

                    Widget w;
                    if ((w = Widget.widgets[29403]).clientCodes != null) {
                        if (w.clientCodes[0][0] == 5) {
                            int varpId = w.clientCodes[0][1];
                            if (VarpCache.values[varpId] != w.values[0]) {
                                VarpCache.values[varpId] = w.values[0];
                                Client.instance.updateVarp(varpId);
                            }
                        }
                    }
                }
            }
        });
        panel.add(tabTwo);

        tabThree.setBorder(new LineBorder(new Color(0x635A4B)));
        tabThree.setBackground(new Color(0x2B241E));
        tabThree.setBounds(116, 40, 57, 30);
        tabThree.setOpaque(true);
        // Same handling as the first tab, for widget 29404.
        tabThree.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                if (Client.isLoggedIn() && Client.instance.connection != null) {
                    Client.instance.connection.sendWidgetClick(29404);

                    Widget w;
                    if ((w = Widget.widgets[29404]).clientCodes != null) {
                        if (w.clientCodes[0][0] == 5) {
                            int varpId = w.clientCodes[0][1];
                            if (VarpCache.values[varpId] != w.values[0]) {
                                VarpCache.values[varpId] = w.values[0];
                                Client.instance.updateVarp(varpId);
                            }
                        }
                    }
                }
            }
        });
        panel.add(tabThree);

        tabFour.setBorder(new LineBorder(new Color(0x635A4B)));
        tabFour.setBackground(new Color(0x2B241E));
        tabFour.setBounds(174, 40, 56, 30);
        tabFour.setOpaque(true);
        // Same handling as the first tab, for widget 29405.
        tabFour.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                if (Client.isLoggedIn() && Client.instance.connection != null) {
                    Client.instance.connection.sendWidgetClick(29405);

                    Widget w;
                    if ((w = Widget.widgets[29405]).clientCodes != null) {
                        if (w.clientCodes[0][0] == 5) {
                            int varpId = w.clientCodes[0][1];
                            if (VarpCache.values[varpId] != w.values[0]) {
                                VarpCache.values[varpId] = w.values[0];
                                Client.instance.updateVarp(varpId);
                            }
                        }
                    }
                }
            }
        });
        panel.add(tabFour);

        // Default height 432 is 12 + 20 * 21, room for twenty lines before any text arrives;
        // refresh and setText2 later resize it from lastLine.
        content.setPreferredSize(new Dimension(229, 432));
        content.setBackground(new Color(0x25211B));
        content.setOpaque(true);
        content.setLayout(null);
        for (int i = 0; i < 50; i++) {
            lines[i] = new JLabel("");
            lines[i].setHorizontalAlignment(SwingConstants.LEFT);
            lines[i].setForeground(new Color(0xFF9040));
            lines[i].setBounds(15, 5 + i * 21, 200, 21);
            // Copy of i for the listener, since the changing loop variable cannot be captured.
            final int j = i;
            lines[i].addMouseListener(new MouseAdapter() {
                @Override
                public final void mouseClicked(MouseEvent event) {
                    if (Client.isLoggedIn() && Client.instance.connection != null) {
                        // Each line clicks its own widget, 29451 + j.
                        Client.instance.connection.sendWidgetClick(29451 + j);
                    }
                }

                @Override
                public final void mouseEntered(MouseEvent event) {
                    lines[j].setForeground(new Color(0xffffff));
                }

                @Override
                public final void mouseExited(MouseEvent event) {
                    // On exit the line takes the widget's current text colour, falling back to the
                    // default colour when widgets are not loaded or the slot is empty.
                    int c = 0xFF9040;
                    if (Widget.widgets != null) {
                        Widget w;
                        if ((w = Widget.widgets[29451 + j]) != null) {
                            c = w.textColor;
                        }
                    }
                    lines[j].setForeground(new Color(c));
                }
            });
            content.add(lines[i]);
        }

        // The unit increment of 8 sets the pixels moved per wheel or arrow step.
        scrollPane = new RowLayout(content);
        scrollPane.getVerticalScrollBar().setUnitIncrement(8);
        scrollPane.setBorder(new LineBorder(new Color(44, 44, 44)));
        // Starts just below the tab row, which ends at y 70.
        scrollPane.setBounds(0, 70, 231, 433);
        panel.add(scrollPane);
        // Fills title and lines from whatever widget data is already loaded.
        refresh();

        return panel;
    }

    /** Fits the scroll pane to the panel's current height. */
    public static void resizeScroll() {
        // Keeps the pane starting at y 70 and takes those 70 pixels off the panel height, so a 503
        // pixel panel gives the 433 used in createPanel. Needs createPanel to have run, since
        // scrollPane is set there.
        scrollPane.setBounds(0, 70, 231, panel.getHeight() - 45 - 25);
    }

    /**
     * Applies a text update for widget id i: 29407 sets the title, 29451 to 29500 set one line,
     * and other ids are ignored. Text is decoded and tag-stripped before the conversions below.
     */
    public static void setText2(int i, String text) {
        if (MainFrame.instance == null || Widget.widgets == null) {
            return;
        }
        String s = ClippedFont.stripTags(Client.decodeText(text));
        if (i == 29407) {
            // The title shows the widget text inside brackets unless it is the plain panel name.
            if (!s.equals("Player Panel")) {
                s = "Player Panel [" + s + "]";
            }
            title.setText(s);
        }
        if (i >= 29451 && i < 29501) {
            // Drop short "<img=N>" tags
            int j;
            int k;
            // Removes img tags whose value is one or two characters: for "<img=3>" j is 0 and k is
            // 6, so characters 0 to 6 go; "<img=123>" puts k at 8 and ends the loop, as does a tag
            // with no closing bracket, where k is -1.
            for (; s.contains("<img="); s = s.substring(0, j) + s.substring(k + 1)) {
                j = s.indexOf("<img=");
                k = s.indexOf(">", j + 5);
                if (k != j + 6 && k != j + 7) {
                    break;
                }
            }
            // Colour tags become HTML font tags, which a JLabel renders only inside an html
            // wrapper: "<col=ff0000>" turns into "<font color='#ff0000'>".
            if (s.contains("<col=")) {
                s = s.replaceAll("</col>", "</font>");
                s = s.replaceAll("<col=(\\w+)>", "<font color='#$1'>");
                s = "<html>" + s + "</html>";
            }
            i -= 29451;
            lines[i].setText(s);

            // A non-empty line past lastLine grows the content. Blanking a line at or before
            // lastLine rescans all fifty for the highest non-empty index; if none is found
            // lastLine keeps its old value. Filling a line before lastLine, or blanking one after
            // it, changes no size. Each resize scrolls back to the top.
            if (i > lastLine && !s.equals("")) {
                lastLine = i;
                content.setPreferredSize(new Dimension(229, 12 + (lastLine + 1) * 21));
                scrollPane.getVerticalScrollBar().setValue(0);
            } else if (i <= lastLine && s.equals("")) {
                for (int n = 0; n < 50; n++) {
                    if (!lines[n].getText().equals("")) {
                        lastLine = n;
                    }
                }
                content.setPreferredSize(new Dimension(229, 12 + (lastLine + 1) * 21));
                scrollPane.getVerticalScrollBar().setValue(0);
            }
        }
    }

    /**
     * Sets a line's colour only for ids 29451 to 29500; the value is read as a 24-bit RGB int,
     * since Color(int) ignores the alpha bits.
     */
    public static void setLineColor(int i, int color) {
        if (MainFrame.instance == null || Widget.widgets == null) {
            return;
        }
        if (i >= 29451 && i < 29501) {
            lines[i - 29451].setForeground(new Color(color));
        }
    }

    /**
     * Rebuilds title and lines from Widget.widgets: lastLine restarts at 0 and ends at the highest
     * line whose converted text is non-empty; lines whose widget slot is null keep their previous
     * text and colour.
     */
    public static void refresh() {
        if (Widget.widgets == null) {
            return;
        }
        Widget w;
        if ((w = Widget.widgets[29407]) != null) {
            String s = w.text;
            if (!s.equals("Player Panel")) {
                s = "Player Panel [" + s + "]";
            }
            title.setText(s);
        }
        lastLine = 0;
        for (int i = 0; i < 50; i++) {
            if ((w = Widget.widgets[i + 29451]) != null) {
                String s = w.text;
                if (s.contains("<col=")) {
                    s = s.replaceAll("<col=(\\w+)>", "<font color='#$1'>");
                    s = "<html>" + s + "</html>";
                }
                // Drop short "@crN@" markers
                int j;
                int k;
                // Cuts markers with one or two characters between "@cr" and the closing "@":
                // "@cr5@" gives k = j + 4 and "@cr12@" gives k = j + 5; a longer one, or one with
                // no closing "@", ends the loop and stays.
                for (; s.contains("@cr"); s = s.substring(0, j) + s.substring(k + 1)) {
                    j = s.indexOf("@cr");
                    k = s.indexOf("@", j + 3);
                    if (k != j + 4 && k != j + 5) {
                        break;
                    }
                }
                lines[i].setText(s);
                lines[i].setForeground(new Color(w.textColor));
                if (!s.equals("")) {
                    lastLine = i;
                }
            }
        }
        content.setPreferredSize(new Dimension(229, 12 + (lastLine + 1) * 21));
        scrollPane.getVerticalScrollBar().setValue(0);
    }

    /**
     * Returns the panel to its empty state without touching Widget.widgets: default title, blank
     * lines in the default colour, the twenty-line height 432 and no tab selected.
     */
    public static void clear() {
        if (scrollPane == null) {
            return;
        }
        title.setText("Player Panel");
        for (int i = 0; i < 50; i++) {
            if (lines[i] != null) {
                lines[i].setText("");
                lines[i].setForeground(new Color(0xFF9040));
            }
        }
        content.setPreferredSize(new Dimension(229, 432));
        scrollPane.getVerticalScrollBar().setValue(0);
        selectTab(0);
    }
}
