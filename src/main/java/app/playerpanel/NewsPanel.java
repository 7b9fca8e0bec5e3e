/*
 * Builds and refreshes a scrollable news list. createPanel lays out a placeholder row inside a
 * scroll pane and calls reload. reload fetches notifications on a background thread and hands the
 * array to show on the Swing event thread. show rebuilds every row with absolute bounds. All state
 * is static and is shared by these methods and one mouse listener, which opens a pressed row's
 * label text or, on the load-more row, raises displayLimit by ten and reloads. createPanel has to
 * run first, because show writes to the scroll pane and status labels that it creates.
 */
package app.playerpanel;

import app.api.ApiClient;
import app.Config;
import app.cache.Browser;
import app.net.news.Notification;
import app.ui2.MainFrame;
import app.ui.widgets.layout.RowLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import net.runelite.client.ui.FontManager;

public final class NewsPanel {
    /**
     * Holds every row. It uses a null layout (set in createPanel), so each child is placed by
     * setBounds, and the preferred height set in show decides how far the scroll pane can scroll.
     */
    private static JPanel newsPanel;
    private static JScrollPane scrollPane;
    /**
     * One listener instance is attached to every row's background label, including the placeholder
     * and the load-more row, and it tells them apart by text and height.
     */
    private static MouseListener itemMouseListener;
    /**
     * Number of notifications drawn before the load-more row. It starts at 10 and only grows, by
     * 10 per press.
     */
    private static int displayLimit;
    /** The placeholder row shown until the news arrives. */
    private static JLabel statusTitle;
    /**
     * Second line of the placeholder row. Together with statusTitle, show writes it only when the
     * fetch gives null.
     */
    private static JLabel statusText;

    static {
        NewsPanel.newsPanel = new JPanel();
        NewsPanel.itemMouseListener = new MouseAdapter() {
            @Override
            public final void mousePressed(final MouseEvent e) {
                final JLabel label = (JLabel) e.getSource();
                final String url = label.getText();
                // Rows built from notifications carry the message as their label text, so any text
                // longer than one character is opened with Browser. The placeholder and load-more
                // labels are created with no text and fall through to the height check.
                if (url != null && url.length() > 1) {
                    Browser.open(url);
                } else if (label.getHeight() == 30) {
                    // The 30px high entry is the "load more" button
                    NewsPanel.displayLimit += 10;
                    // The rebuild starts a fresh fetch, so the larger list appears once that fetch
                    // returns. The 100px placeholder matches neither branch and ignores presses.
                    reload();
                }
            }

            @Override
            public final void mouseEntered(final MouseEvent e) {
                final JLabel label = (JLabel) e.getSource();
                // Hover colours; the foreground now differs from the background, so the row's own
                // text becomes readable.
                label.setBorder(new LineBorder(new Color(11184810)));
                label.setBackground(new Color(2894892));
                label.setForeground(new Color(3355647));
                final Component[] components;
                // Switching each child's visibility off and back on makes Swing repaint it, so the
                // title, age and detail labels laid over the recoloured row are drawn again.
                final int length = (components = NewsPanel.newsPanel.getComponents()).length;
                for (int i = 0; i < length; ++i) {
                    final Component component = components[i];
                    component.setVisible(false);
                    component.setVisible(true);
                }
                // The same refresh for the main frame's menu panel, done only while it is shown so
                // that a hidden menu is not revealed.
                if (MainFrame.menuPanel.isVisible()) {
                    MainFrame.menuPanel.setVisible(false);
                    MainFrame.menuPanel.setVisible(true);
                }
            }

            @Override
            public final void mouseExited(final MouseEvent e) {
                final JLabel label = (JLabel) e.getSource();
                // Restores the colours that show gives new rows, with the foreground again equal
                // to the background.
                label.setBorder(new LineBorder(new Color(2894892)));
                label.setBackground(new Color(1447446));
                label.setForeground(new Color(1447446));
                final Component[] components;
                final int length = (components = NewsPanel.newsPanel.getComponents()).length;
                for (int i = 0; i < length; ++i) {
                    final Component component = components[i];
                    component.setVisible(false);
                    component.setVisible(true);
                }
                if (MainFrame.menuPanel.isVisible()) {
                    MainFrame.menuPanel.setVisible(false);
                    MainFrame.menuPanel.setVisible(true);
                }
            }
        };
        // On first display, up to ten notifications are shown.
        NewsPanel.displayLimit = 10;
    }

    /**
     * May be called from any thread. Each call starts its own thread, so two quick calls fetch
     * twice, and whichever result is posted last decides the list.
     */
    public static void reload() {
        // Loading runs on a new thread so the network fetch does not block the UI; the rows are
        // then built on the Swing thread.
        new Thread(() -> {
            Notification[] fetched = null;
            try {
                boolean compactLayout = Config.compactLayout;
                fetched = ApiClient.fetchNotifications();
            } catch (Exception e) {
                // Any exception leaves fetched null, which show reports as a failed fetch.
                e.printStackTrace();
            }
            // Copied into a final local because the lambda below may only capture effectively
            // final variables.
            final Notification[] news = fetched;
            SwingUtilities.invokeLater(() -> show(news));
        }).start();
    }

    /**
     * Shows the fetched news, or that the fetch failed (null) in the placeholder row.
     */
    private static void show(final Notification[] news) {
            // An exception part-way through is printed, and the panel keeps whatever rows were
            // already added.
            try {
                if (news == null) {
                    NewsPanel.statusTitle.setText("Could not fetch the news");
                    NewsPanel.statusText.setText("The news service did not answer");
                    return;
                }
                System.out.println("Loaded " + news.length + " notifications");
                // This also drops the placeholder row, so after the first successful load the
                // status labels are no longer in the panel.
                NewsPanel.newsPanel.removeAll();
                int y = 0;
                int index = 0;
                // Records whether the extra row was added, which decides the extra 35px in the
                // height below.
                boolean loadMore = false;
                final Notification[] array;
                final int length = (array = news).length;
                for (int i = 0; i < length; ++i) {
                    final Notification notification = array[i];
                    // displayLimit items are drawn before the load-more row.
                    if (index++ < NewsPanel.displayLimit) {
                        // Timestamps are in seconds, since the clock is divided by 1000. Under one
                        // day the age is shown in whole hours, otherwise in whole days: 7200s
                        // gives "2h", and 200000s gives "2d".
                        final long duration = System.currentTimeMillis() / 1000L - notification.getTimestamp();
                        String age;
                        if (duration < 86400L) {
                            age = duration / 3600L + "h";
                        } else {
                            age = duration / 86400L + "d";
                        }
                        // Background label for the row. Its text is the message, drawn in the
                        // background colour until hovered, and the press handler reads it back as
                        // the link to open.
                        final JLabel panel = new JLabel(notification.getMessage());
                        panel.setVerticalAlignment(3);
                        panel.setFont(FontManager.getRunescapeSmallFont());
                        panel.setBorder(new LineBorder(new Color(2894892)));
                        panel.setBackground(new Color(1447446));
                        panel.setForeground(new Color(1447446));
                        // 100px high plus a 5px gap, which is why y advances by 105 per item.
                        panel.setBounds(3, y + 5, 213, 100);
                        panel.setOpaque(true);
                        panel.addMouseListener(NewsPanel.itemMouseListener);
                        final JLabel title = new JLabel(notification.getTitle());
                        title.setHorizontalAlignment(2);
                        title.setForeground(Color.WHITE);
                        title.setFont(FontManager.getRunescapeBoldFont());
                        title.setBounds(7, y + 4, 185, 22);
                        final JLabel ago = new JLabel(age);
                        // Right-aligned (SwingConstants.RIGHT) within a box that starts at the
                        // same x as the left-aligned title, so the age sits at the far end of the
                        // title line.
                        ago.setHorizontalAlignment(4);
                        ago.setForeground(Color.LIGHT_GRAY);
                        ago.setFont(FontManager.getRunescapeSmallFont());
                        ago.setBounds(7, y + 4, 203, 22);
                        final JLabel content = new JLabel(notification.getDetail());
                        content.setHorizontalAlignment(2);
                        content.setVerticalAlignment(1);
                        content.setForeground(Color.LIGHT_GRAY);
                        content.setFont(FontManager.getRunescapeSmallFont());
                        content.setBounds(7, y + 21, 203, 80);
                        // Swing paints lower child indexes on top, so the three text labels are
                        // added before the background label to appear above it.
                        NewsPanel.newsPanel.add(title);
                        NewsPanel.newsPanel.add(ago);
                        NewsPanel.newsPanel.add(content);
                        NewsPanel.newsPanel.add(panel);
                        y += 105;
                    } else {
                        // Reached at the (displayLimit+1)th notification. For example, 25 items
                        // with a limit of 20 give 20 rows and then this one, and the break skips
                        // the rest.
                        final JLabel panel = new JLabel();
                        panel.setVerticalAlignment(3);
                        panel.setFont(FontManager.getRunescapeSmallFont());
                        panel.setBorder(new LineBorder(new Color(2894892)));
                        panel.setBackground(new Color(1447446));
                        panel.setForeground(new Color(1447446));
                        // A height of 30 is exactly what the press handler checks to recognise
                        // this row.
                        panel.setBounds(3, y + 5, 213, 30);
                        panel.setOpaque(true);
                        panel.addMouseListener(NewsPanel.itemMouseListener);
                        final JLabel content = new JLabel("Load more news ..");
                        content.setHorizontalAlignment(0);
                        content.setVerticalAlignment(1);
                        content.setForeground(Color.LIGHT_GRAY);
                        content.setFont(FontManager.getRunescapeFont());
                        content.setBounds(7, y + 11, 203, 80);
                        NewsPanel.newsPanel.add(content);
                        NewsPanel.newsPanel.add(panel);
                        loadMore = true;
                        break;
                    }
                }
                // Each item takes 105px plus a 5px top margin, and the load-more row adds 35px; 20
                // items with a limit of 10 give 10 * 105 + 5 + 35 = 1090.
                final int h = ((NewsPanel.displayLimit < news.length) ? NewsPanel.displayLimit : news.length) * 105 + 5 + (loadMore ? 35 : 0);
                NewsPanel.newsPanel.setPreferredSize(new Dimension(229, h));
                // The toggle is done only when the pane is already showing, so it is refreshed for
                // the new size without being revealed while hidden.
                if (NewsPanel.scrollPane.isVisible()) {
                    NewsPanel.scrollPane.setVisible(false);
                    NewsPanel.scrollPane.setVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static JScrollPane createPanel() {
        // Temporary height until show sets one from the number of rows.
        NewsPanel.newsPanel.setPreferredSize(new Dimension(229, 800));
        NewsPanel.newsPanel.setBackground(new Color(2236962));
        NewsPanel.newsPanel.setOpaque(true);
        // A null layout lets every row be positioned by setBounds.
        NewsPanel.newsPanel.setLayout(null);
        final JLabel panel = new JLabel();
        panel.setBorder(new LineBorder(new Color(2894892)));
        panel.setBackground(new Color(1447446));
        panel.setForeground(new Color(1447446));
        panel.setBounds(3, 5, 213, 100);
        panel.setOpaque(true);
        panel.addMouseListener(NewsPanel.itemMouseListener);
        // References to the placeholder title and text are kept so that show can replace them with
        // the failure message.
        final JLabel title = NewsPanel.statusTitle = new JLabel("Please wait..");
        title.setHorizontalAlignment(2);
        title.setForeground(Color.WHITE);
        title.setFont(FontManager.getRunescapeBoldFont());
        title.setBounds(7, 4, 185, 22);
        final JLabel ago = new JLabel("now");
        ago.setHorizontalAlignment(4);
        ago.setForeground(Color.LIGHT_GRAY);
        ago.setFont(FontManager.getRunescapeSmallFont());
        ago.setBounds(7, 4, 203, 22);
        final JLabel content = NewsPanel.statusText = new JLabel("While we're fetching the latest news");
        content.setHorizontalAlignment(2);
        content.setVerticalAlignment(1);
        content.setForeground(Color.LIGHT_GRAY);
        content.setFont(FontManager.getRunescapeFont());
        content.setBounds(7, 21, 203, 80);
        NewsPanel.newsPanel.add(title);
        NewsPanel.newsPanel.add(ago);
        NewsPanel.newsPanel.add(content);
        NewsPanel.newsPanel.add(panel);
        (NewsPanel.scrollPane = new RowLayout(NewsPanel.newsPanel)).getVerticalScrollBar().setUnitIncrement(8);
        NewsPanel.scrollPane.setBorder(new LineBorder(new Color(44, 44, 44)));
        // Same bounds as the skill panel from SkillPanel.getPanel, so both occupy the same spot.
        // This one starts hidden.
        NewsPanel.scrollPane.setBounds(771, 31, 231, 503);
        NewsPanel.scrollPane.setVisible(false);
        // The fetch begins as soon as the panel is built. scrollPane is already assigned by now,
        // which show relies on.
        reload();
        return NewsPanel.scrollPane;
    }
}
