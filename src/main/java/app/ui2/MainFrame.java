/*
 * Builds and runs an undecorated Swing window that hosts the game client on the left and a
 * switchable column of sidebar panels on the right, under a custom title bar of buttons. main
 * turns launch arguments into static Config and Client flags, queues frame creation on the event
 * thread, and then may register Discord rich presence. The constructor places every component with
 * absolute bounds, builds the seven sidebar panels, and starts a timer that creates and starts the
 * Client a few ticks later. From then on, updateLayout runs on every resize and recomputes the
 * title-bar buttons, sidebar panels and game area from the frame's current width and height.
 * switchTab and showComponent share activeTab to decide which sidebar panel is shown.
 */
package app.ui2;

import app.Client;
import app.Config;
import app.cache.Browser;
import app.storage.DataPaths;
import app.playerpanel.NewsPanel;
import app.playerpanel.PlayerPanel;
import app.playerpanel.Scheduler;
import app.playerpanel.SettingsTab;
import app.playerpanel.SkillPanel;
import app.playerpanel.TabPanel6;
import app.playerpanel.TabPanel7;
import app.ui.widgets.Dialogs;
import app.ui.widgets.PanelBuilder;
import app.ui.widgets.PanelColors;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;

import net.arikia.dev.drpc.DiscordEventHandlers;
import net.arikia.dev.drpc.DiscordRPC;
import net.arikia.dev.drpc.DiscordRichPresence;
import net.runelite.client.ui.FontManager;
import net.runelite.client.util.SwingUtil;

/**
 * Most widgets are static fields created when the class loads. The constructor configures them,
 * places them in the single content panel, and wires their listeners. Other code reaches the frame
 * through instance.
 */
public final class MainFrame extends JFrame {

    /**
     * Set by main on the event thread once the constructor returns. It is null until then, so
     * setWindowTitle does nothing before that point. The screenshot handler reads the frame's
     * bounds from it.
     */
    public static MainFrame instance = null;

    /**
     * Stays null until the start timer's third tick creates the Client. updateLayout and
     * resizeGamePanel check for null before positioning it.
     */
    private static Client clientView;
    /**
     * Its initial text is built from Config when the class loads; setWindowTitle replaces it.
     */
    private static JLabel titleLabel = new JLabel(Config.title + " - v" + Config.version);
    private static JPanel gamePanel = new JPanel();
    private static JPanel rootPanel = new JPanel();
    /**
     * The drop-down of link labels under the menu button, 60 by 80 pixels. It is hidden until
     * menuButton toggles it, and each label hides it again after opening its page.
     */
    public static JPanel menuPanel = new JPanel();

    /**
     * Offset inside floatPanel where the current press began. mouseDragged subtracts it from the
     * cursor's screen position, so the frame keeps the same point under the cursor. It is cleared
     * on release.
     */
    private Point drag;
    /**
     * Attached to the frame in the constructor, and given a new target size at startup and on
     * every sidebar toggle.
     */
    private WindowSizer windowSizer = new WindowSizer();

    /**
     * Transparent custom title bar, 27 pixels high. It holds the window buttons, logo and title,
     * and receives the double-click-to-maximize and drag-to-move listeners.
     */
    private static JPanel floatPanel = new JPanel();
    private static JButton screenshot = new JButton("");
    private static JButton discord = new JButton("");
    private static JButton menuButton = new JButton("");
    private static JButton closeButton = new JButton("");
    private static JButton maxButton = new JButton("");
    private static JButton minButton = new JButton("");
    private static JButton sidebarButton = new JButton("");

    private static JPanel sidebar = new JPanel();
    private static JButton tab1;
    private static JButton tab2;
    private static JButton tab3;
    private static JButton tab4;
    private static JButton tab5;
    private static JButton tab6;
    private static JButton tab7;

    /**
     * The sidebar panel currently shown, or null before the constructor's first switchTab.
     * switchTab compares panels with it by identity.
     */
    private static JComponent activeTab = null;

    /**
     * The seven sidebar panels, created by factory calls in the constructor. They all share one
     * slot to the right of the game area, and updateLayout gives them identical bounds.
     */
    private static JScrollPane newsScroll;
    private static JComponent settingsPanel;
    private static JPanel playerPanel;
    private static JPanel skillsPanel;
    private static JScrollPane schedulerPanel;
    private static JPanel saveLoadPanel;
    private static JPanel worldMapPanel;

    /**
     * Starts true, so every "sidebarOpen ? 0 : -263" shift in the constructor is zero at startup.
     * Only the sidebar button's listener flips it, and the game-area width formulas read it.
     */
    private boolean sidebarOpen = true;
    /**
     * Extended state captured by minButton just before iconifying; -1 means nothing is saved. The
     * next updateLayout call reapplies the saved state and clears it.
     */
    private int savedState = -1;

    /**
     * One shared instance, attached to closeButton, that decides whether to confirm before
     * exiting.
     */
    private static CloseListener closeListener = new CloseListener();


    /**
     * Passed to the confirmation dialog, so confirming ends the JVM with status 0.
     */
    private static ActionListener exitListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            System.exit(0);
        }
    };

    /**
     * Updates both the label on the custom title bar and the frame's own title, so the two stay in
     * step.
     */
    public static void setWindowTitle(final String title)
    {
        if (instance == null) {
            return;
        }

        titleLabel.setText(title);
        instance.setTitle(title);
    }


    /**
     * Each argument is matched exactly, case-sensitively and in order, and unknown arguments are
     * ignored. For example, "local nodiscord" turns on local mode, points js5Host at the loopback
     * address, and turns rich presence off.
     */
    public static void main(String[] args) throws IOException {
        try {
            final String os = Client.osName;
            // Rich presence defaults to on only when Client.osName contains the lowercase text;
            // any exception from this check is printed and startup continues.
            if (os.contains("windows")) {
                Client.rpcEnabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (args != null && args.length > 0) {
            for (String s : args) {
                switch (s) {
                    case "local":
                        Config.localMode = true;
                        Config.js5Host = "127.0.0.1";
                        break;

                    case "staff":
                        Config.staffWorldId = 43595;
                        break;

                    case "launcher":
                        Client.launcherMode = true;
                        break;

                    case "noframe":
                        // Hands off to Client.startFrameless and returns from main at once. No
                        // frame is built, the Discord block is skipped, and any later arguments
                        // are never read.
                        Client.startFrameless();
                        return;

                    case "nodiscord":
                        System.out.println("[DISCORD] RPC Disabled");
                        // Runs after the operating-system check above, so this argument can turn
                        // presence off even on Windows.
                        Client.rpcEnabled = false;
                        break;
                }
            }
        }

        // Frame construction is queued on the Swing event thread, so main goes straight on to the
        // Discord block, possibly before the frame exists.
        EventQueue.invokeLater(new Runnable()
        {
            public void run() {
                try {
                    // The UI defaults and font are installed before the frame is built. An
                    // exception here or in the constructor is only printed, and no frame is shown.
                    SwingUtil.setupDefaults();
                    SwingUtil.setFont(FontManager.getRunescapeFont());

                    instance = new MainFrame();
                    instance.setVisible(true);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




        // Discord setup is skipped in local mode or when presence is off. Any exception while
        // connecting is reported by class name, and the client keeps running.
        if(!Config.localMode && Client.rpcEnabled) {
            try {
                final DiscordEventHandlers eventHandlers = new DiscordEventHandlers();
                final boolean force = Config.debugFlag;
                DiscordRPC.a("YOUR_DISCORD_APP_ID", eventHandlers, true);

                // The presence object is stored in Client.richPresence so that it stays reachable
                // after main returns.
                Client.richPresence = new DiscordRichPresence();
                Client.richPresence.largeImageText = Config.title;
                Client.richPresence.smallImageText = "#1 RSPS Community";
                Client.richPresence.largeImageKey = "home";
                Client.richPresence.smallImageKey = "logo";
                Client.richPresence.details = "#1 RSPS Community";
                DiscordRPC.a(Client.richPresence);
                // The hook runs on every normal JVM exit, including the System.exit calls behind
                // the close button.
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                    public final void run() {
                        DiscordRPC.a();
                    }
                }));

            } catch (Exception e) {
                System.out.println("Failed connecting to discord: " + e.getClass());
            }
        }



    }

    /**
     * Create the frame.
     */
    public MainFrame() {
        // With no native title bar, floatPanel supplies the title, dragging, and the minimize,
        // maximize and close buttons.
        setUndecorated(true);
        setIconImage(IconAtlas.iconImage);
        setTitle(titleLabel.getText());
        setResizable(true);

        // UIManager entries are global defaults. They apply to Swing components created after this
        // point anywhere in the program, not only inside this frame.
        ColorUIResource scrollbarColor = new ColorUIResource(new Color(34, 34, 34));

        UIManager.put("ScrollBar.thumb", scrollbarColor);
        UIManager.put("ScrollBar.track", scrollbarColor);

        UIManager.put("scrollbar", scrollbarColor);
        UIManager.put("ScrollBar.border", BorderFactory.createEmptyBorder());

        UIManager.put("ComboBox.background", new ColorUIResource(Color.DARK_GRAY));
        UIManager.put("ComboBox.foreground", new ColorUIResource(Color.LIGHT_GRAY));
        UIManager.put("ComboBox.selectionBackground", new ColorUIResource(new Color(35, 35, 35)));
        UIManager.put("ComboBox.selectionForeground", new ColorUIResource(Color.LIGHT_GRAY));

        UIManager.put("Spinner.background", new ColorUIResource(Color.DARK_GRAY));
        UIManager.put("Spinner.foreground", new ColorUIResource(Color.LIGHT_GRAY));

        UIManager.put("FormattedTextField.background", new ColorUIResource(Color.DARK_GRAY));
        UIManager.put("FormattedTextField.foreground", new ColorUIResource(Color.LIGHT_GRAY));

        UIManager.put("ToolTip.background", new ColorUIResource(Color.LIGHT_GRAY));
        UIManager.put("ToolTip.border", new BorderUIResource.LineBorderUIResource(Color.DARK_GRAY));

        UIManager.put("Separator.foreground", new ColorUIResource(Color.DARK_GRAY));

        UIManager.put("OptionPane.background", new ColorUIResource(PanelColors.CHARCOAL));
        UIManager.put("OptionPane.messageForeground", new ColorUIResource(Color.LIGHT_GRAY));

        UIManager.put("Panel.background", new ColorUIResource(PanelColors.CHARCOAL));

        UIManager.put("Button.background", new ColorUIResource(Color.LIGHT_GRAY));

        // This applies to close requests that come from the system. The custom close button goes
        // through CloseListener instead.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Only the width changes with sidebarOpen: 1037 when open, or 775 (765 + 10) when closed.
        setBounds(100, 100, 1037, 539);
        if(!sidebarOpen)
            setSize(765+10, 539);
        else
            setSize(1037, 539);

        // Centers the frame on screen, replacing the 100,100 position given above.
        setLocationRelativeTo( null );

        rootPanel.setBackground(new Color(34, 34, 34));
        rootPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(rootPanel);
        // With a null layout every child is placed by setBounds, so updateLayout has to move each
        // one by hand when the frame's size changes.
        rootPanel.setLayout(null);

        // Gives 874 with the sidebar open and 611 when closed, which puts the menu 19 pixels left
        // of menuButton. updateLayout later moves it to width minus 162.
        menuPanel.setBounds(893+(sidebarOpen ? 0 : -263)-19, 30, 60, 80);
        menuPanel.setBorder(new LineBorder(new Color(44, 44, 44)));
        menuPanel.setBackground(new Color(1447446));
        menuPanel.setOpaque(true);
        menuPanel.setLayout(null);
        menuPanel.setVisible(false);
        rootPanel.add(menuPanel);

        gamePanel.setOpaque(true);
        gamePanel.setBackground(Color.BLACK);
        // The 765 by 503 game area sits below the 27-pixel title bar, inside the 5-pixel border.
        gamePanel.setBounds(5, 31, 765, 503);
        gamePanel.setLayout(null);
        rootPanel.add(gamePanel);

        floatPanel.setOpaque(false);
        floatPanel.setBounds(0, 0, 1037, 27);
        rootPanel.add(floatPanel);
        floatPanel.setLayout(null);
        // A double-click on the title bar toggles maximize. When restoring in the resizable layout
        // (neither fixed nor compact), the width is reset to 765 plus 272, which is 1037 with the
        // sidebar open, or 765 plus 10, which is 775 with it closed. The height is reset to 539.
        floatPanel.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int clicks = e.getClickCount();
                if (clicks == 2 && !e.isConsumed()) {
                    e.consume();
                    // The equality test fails if any other state bit is also set.
                    if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                        setExtendedState(JFrame.NORMAL);
                        if(!Client.instance.isFixedLayout() && !Client.isCompactLayout()) {
                            int w = sidebarOpen ? 265+7 : 10;
                            setSize(765+w, 539);
                        }
                    } else {
                        setExtendedState(JFrame.MAXIMIZED_BOTH);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {}

            @Override
            public void mouseReleased(MouseEvent e) {}

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}
        });

        screenshot.setRolloverIcon(IconAtlas.screenshotRollover);
        screenshot.setIcon(IconAtlas.screenshotIcon);
        screenshot.setFocusPainted(false);
        screenshot.setContentAreaFilled(false);
        screenshot.setBorderPainted(false);
        screenshot.setBorder(null);
        // Gives x 841 with the sidebar open and 578 when closed. updateLayout later pins it at
        // width minus 195, which is 842 at a width of 1037.
        screenshot.setBounds(841+(sidebarOpen ? 0 : -263), 6, 25, 24);
        screenshot.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                try {
                    // Robot copies screen pixels inside the frame's rectangle, so any window lying
                    // on top of it is captured as well.
                    Robot robot = new Robot();
                    BufferedImage bufferedImage = robot.createScreenCapture(new Rectangle(instance.getX(), instance.getY(), instance.getWidth(), instance.getHeight()));

                    // Uses local time in the uuuu-MM-dd_HH-mm-ss pattern. Names are therefore
                    // unique only to the second, and a second shot within the same second writes
                    // to the same file.
                    final ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
                    final DateTimeFormatter format = DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss");
                    String time = now.format(format);

                    String screenshotFilePath = DataPaths.getBaseDir() + "Screenshots" + File.separator;

                    // When logged in, shots go into a subfolder named after the username. The
                    // folder chain is created if it is missing.
                    if(Client.isLoggedIn()) {
                        screenshotFilePath += Client.instance.myUsername + File.separator;
                    }

                    File file = new File(screenshotFilePath);

                    if (!file.exists()) {
                        Files.createDirectories(Paths.get(screenshotFilePath));
                    }

                    screenshotFilePath += "Screenshot-" + time + ".png";
                    file = new File(screenshotFilePath);

                    ImageIO.write(bufferedImage, "png", file);

                    // The chat confirmation appears only when logged in. IO and Robot failures are
                    // only printed, so the user gets no message.
                    if(Client.isLoggedIn())
                        Client.instance.sendMessage("Saved screenshot to: " + screenshotFilePath, 0, "");

                } catch (IOException | AWTException e) {
                    e.printStackTrace();
                }
            }
        });
        floatPanel.add(screenshot);

        discord.setRolloverIcon(IconAtlas.discordRollover);
        discord.setIcon(IconAtlas.discordIcon);
        discord.setFocusPainted(false);
        discord.setContentAreaFilled(false);
        discord.setBorderPainted(false);
        discord.setBorder(null);
        // Gives x 869 with the sidebar open; the click opens a fixed web address through
        // Browser.open.
        discord.setBounds(869+(sidebarOpen ? 0 : -263), 4, 21, 26);
        discord.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                final boolean force = Config.debugFlag;
                Browser.open("https://game.example/discord");
            }
        });
        floatPanel.add(discord);

        menuButton.setRolloverIcon(IconAtlas.menuRollover);
        menuButton.setIcon(IconAtlas.menuIcon);
        menuButton.setFocusPainted(false);
        menuButton.setContentAreaFilled(false);
        menuButton.setBorderPainted(false);
        menuButton.setBorder(null);
        menuButton.setBounds(893+(sidebarOpen ? 0 : -263), 4, 21, 26);
        // Uses a mouse listener rather than an action listener, so only mouse clicks toggle the
        // menu; keyboard activation of the button does not.
        menuButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                menuPanel.setVisible(!menuPanel.isVisible());
            }
        });
        floatPanel.add(menuButton);

        // Each label fills one 20-pixel row of the 80-pixel-tall menu: Home at 0, Vote at 20,
        // Store at 40 and Wiki at 60. A click opens that label's page and closes the menu.
        JLabel menuHome = new JLabel("  Home");
        menuHome.setHorizontalAlignment(SwingConstants.LEFT);
        menuHome.setFont(new Font("Arial", Font.PLAIN, 12));
        menuHome.setBorder(new LineBorder(new Color(44, 44, 44)));
        menuHome.setForeground(Color.LIGHT_GRAY);
        menuHome.setBounds(0, 0, 80, 20);
        menuHome.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                final boolean force = Config.debugFlag;
                Browser.open("https://game.example");
                menuPanel.setVisible(false);
            }
        });
        menuPanel.add(menuHome);

        JLabel menuVote = new JLabel("  Vote");
        menuVote.setHorizontalAlignment(SwingConstants.LEFT);
        menuVote.setFont(new Font("Arial", Font.PLAIN, 12));
        menuVote.setBorder(new LineBorder(new Color(44, 44, 44)));
        menuVote.setForeground(Color.LIGHT_GRAY);
        menuVote.setBounds(0, 20, 80, 20);
        menuVote.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                final boolean force = Config.debugFlag;
                Browser.open("https://vote.game.example");
                menuPanel.setVisible(false);
            }
        });
        menuPanel.add(menuVote);

        JLabel menuStore = new JLabel("  Store");
        menuStore.setHorizontalAlignment(SwingConstants.LEFT);
        menuStore.setFont(new Font("Arial", Font.PLAIN, 12));
        menuStore.setBorder(new LineBorder(new Color(44, 44, 44)));
        menuStore.setForeground(Color.LIGHT_GRAY);
        menuStore.setBounds(0, 40, 80, 20);
        menuStore.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                final boolean force = Config.debugFlag;
                Browser.open("https://game.example/store");
                menuPanel.setVisible(false);
            }
        });
        menuPanel.add(menuStore);

        JLabel menuWiki = new JLabel("  Wiki");
        menuWiki.setHorizontalAlignment(SwingConstants.LEFT);
        menuWiki.setFont(new Font("Arial", Font.PLAIN, 12));
        menuWiki.setBorder(new LineBorder(new Color(44, 44, 44)));
        menuWiki.setForeground(Color.LIGHT_GRAY);
        menuWiki.setBounds(0, 60, 80, 20);
        menuWiki.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                final boolean force = Config.debugFlag;
                Browser.open("https://wiki.game.example");
                menuPanel.setVisible(false);
            }
        });
        final boolean force = Config.debugFlag;
        menuPanel.add(menuWiki);

        closeButton.setRolloverIcon(IconAtlas.closeRollover);
        closeButton.setIcon(IconAtlas.closeIcon);
        closeButton.setFocusPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setBorderPainted(false);
        closeButton.setBorder(null);
        // Close, maximize and minimize start at 1000, 968 and 940 for the 1037 width and move 263
        // left when the sidebar is closed. updateLayout's width minus 36, 69 and 97 give 1001, 968
        // and 940 at that same width.
        closeButton.setBounds(1000, 3, 33, 26);
        if (!sidebarOpen) {
            closeButton.setBounds(closeButton.getX() - 263, closeButton.getY(), closeButton.getWidth(), closeButton.getHeight());
        }
        closeButton.addActionListener(closeListener);
        floatPanel.add(closeButton);

        maxButton.setRolloverIcon(IconAtlas.maximizeRollover);
        maxButton.setIcon(IconAtlas.maximizeIcon);
        maxButton.setFocusPainted(false);
        maxButton.setContentAreaFilled(false);
        maxButton.setBorderPainted(false);
        maxButton.setBorder(null);
        maxButton.setBounds(968, 3, 33, 26);
        if (!sidebarOpen) {
            maxButton.setBounds(maxButton.getX() - 263, maxButton.getY(), maxButton.getWidth(), maxButton.getHeight());
        }
        // Toggles between maximized and normal. Unlike the title-bar double-click, it does not
        // reset the width when restoring.
        maxButton.addActionListener(e -> {
            if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                setExtendedState(JFrame.NORMAL);
                return;
            }
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        });
        floatPanel.add(maxButton);

        minButton.setRolloverIcon(IconAtlas.minimizeRollover);
        minButton.setIcon(IconAtlas.minimizeIcon);
        minButton.setFocusPainted(false);
        minButton.setContentAreaFilled(false);
        minButton.setBorderPainted(false);
        minButton.setBorder(null);
        minButton.setBounds(940, 3, 33, 26);
        if (!sidebarOpen) {
            minButton.setBounds(minButton.getX() - 263, minButton.getY(), minButton.getWidth(), minButton.getHeight());
        }
        // Saving the state first lets updateLayout put back, for example, MAXIMIZED_BOTH after the
        // window is restored from the taskbar.
        minButton.addActionListener(e -> {
            savedState = getExtendedState();
            setExtendedState(JFrame.ICONIFIED);
        });
        floatPanel.add(minButton);

        windowSizer.attach(this);
        // Gives 1037 by 539 with the sidebar open or 775 by 539 closed, the same sizes set on the
        // frame above.
        windowSizer.resize(new Dimension(sidebarOpen ? 1029 + 8 : 765 + 10, 539));

        // Shows or hides the sidebar and sets a new target size for windowSizer. It then resizes
        // the frame and swaps the button's icons. It relies on activeTab being non-null, which the
        // constructor's switchTab call ensures.
        sidebarButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sidebarOpen = !sidebarOpen;
                activeTab.setVisible(sidebarOpen);
                sidebar.setVisible(sidebarOpen);
                // Worked values: 1037 by 539 when opening and 775 by 539 when closing. The fixed
                // layout adds 1 and 26, giving 1038 by 565 or 776 by 565.
                int maxWidth = 765+(sidebarOpen ? 265+7 : 10);
                int maxHeight = 539;

                if(Client.instance.isFixedLayout()) {
                    maxWidth += 1;
                    maxHeight += 26;
                }
                windowSizer.resize(new Dimension(maxWidth, maxHeight));

                Dimension maxSize = Toolkit.getDefaultToolkit().getScreenSize();
                int maxScreenWidth = (int) maxSize.getWidth();

                // This is a bitmask test for MAXIMIZED_BOTH. It tolerates other state bits, unlike
                // the equality checks elsewhere.
                if ((getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
                    // When maximized, the frame keeps the screen width, and updateLayout is called
                    // directly to move the panels for the new sidebar state.
                    setSize(maxScreenWidth, getHeight());
                    updateLayout();
                } else {
                    if(!sidebarOpen) {
                        // In a normal window, toggling the sidebar shrinks or grows the frame by
                        // 262 pixels, from 1037 to 775. The result is then clamped between 775 (the
                        // 765 game width plus 10) and the screen width.
                        maxScreenWidth = getWidth() - 262;
                    } else {
                        maxScreenWidth = getWidth() + 262;
                    }

                    if(maxScreenWidth < 765+10) {
                        maxScreenWidth = 765+10;

                    } else if(maxScreenWidth > maxSize.getWidth()) {
                        maxScreenWidth = (int) maxSize.getWidth();
                    }
                    setSize(maxScreenWidth, getHeight());
                }

                if (!sidebarOpen) {
                    sidebarButton.setIcon(IconAtlas.sidebarClosedIcon);
                    sidebarButton.setRolloverIcon(IconAtlas.sidebarClosedRollover);
                } else {
                    sidebarButton.setIcon(IconAtlas.sidebarOpenIcon);
                    sidebarButton.setRolloverIcon(IconAtlas.sidebarOpenRollover);
                }
            }
        });
        // Picks the starting icons to match sidebarOpen; the listener above swaps them on each
        // toggle.
        if (!sidebarOpen) {
            sidebarButton.setIcon(IconAtlas.sidebarClosedIcon);
            sidebarButton.setRolloverIcon(IconAtlas.sidebarClosedRollover);
        } else {
            sidebarButton.setIcon(IconAtlas.sidebarOpenIcon);
            sidebarButton.setRolloverIcon(IconAtlas.sidebarOpenRollover);
        }
        sidebarButton.setFocusPainted(false);
        sidebarButton.setContentAreaFilled(false);
        sidebarButton.setBorderPainted(false);
        sidebarButton.setBorder(null);
        // Gives x 917 with the sidebar open; updateLayout later puts it at width minus 119, which
        // is 918 at 1037.
        sidebarButton.setBounds(917+(sidebarOpen ? 0 : -263), 8, 16, 16);
        floatPanel.add(sidebarButton);

        JLabel logo = new JLabel("");
        logo.setIcon(IconAtlas.logoIcon);
        logo.setBounds(7, 2, 36, 24);
        floatPanel.add(logo);

        titleLabel.setForeground(Color.LIGHT_GRAY);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 12));
        titleLabel.setBounds(32, 8, 200, 14);
        titleLabel.setPreferredSize(new Dimension(200, 14));
        floatPanel.add(titleLabel);

        sidebar.setOpaque(false);
        // The tab strip starts at x 1002. updateLayout moves it to width minus 35, also 1002 at
        // 1037, but only while it is visible.
        sidebar.setBounds(1002, 31, 46, 512);
        rootPanel.add(sidebar);
        sidebar.setLayout(null);

        // The seven tab buttons are stacked 30 pixels apart, from y 0 to 180. Each one shows its
        // panel through switchTab.
        tab1 = new JButton("");
        tab1.setRolloverIcon(IconAtlas.tab1Rollover);
        tab1.setIcon(IconAtlas.tab1Icon);
        tab1.setFocusPainted(false);
        tab1.setContentAreaFilled(false);
        tab1.setBorderPainted(false);
        tab1.setBorder(null);
        tab1.setBounds(0, 0, 31, 30);
        tab1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(newsScroll);
            }
        });
        sidebar.add(tab1);

        tab2 = new JButton("");
        tab2.setRolloverIcon(IconAtlas.tab2Rollover);
        tab2.setIcon(IconAtlas.tab2Icon);
        tab2.setFocusPainted(false);
        tab2.setContentAreaFilled(false);
        tab2.setBorderPainted(false);
        tab2.setBorder(null);
        tab2.setBounds(0, 30, 31, 30);
        tab2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(settingsPanel);
            }
        });
        sidebar.add(tab2);

        tab3 = new JButton("");
        tab3.setRolloverIcon(IconAtlas.tab3Rollover);
        tab3.setIcon(IconAtlas.tab3Icon);
        tab3.setFocusPainted(false);
        tab3.setContentAreaFilled(false);
        tab3.setBorderPainted(false);
        tab3.setBorder(null);
        tab3.setBounds(0, 60, 31, 30);
        tab3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(playerPanel);
            }
        });
        sidebar.add(tab3);

        tab4 = new JButton("");
        tab4.setRolloverIcon(IconAtlas.tab4Rollover);
        tab4.setIcon(IconAtlas.tab4Icon);
        tab4.setFocusPainted(false);
        tab4.setContentAreaFilled(false);
        tab4.setBorderPainted(false);
        tab4.setBorder(null);
        tab4.setBounds(0, 90, 31, 30);
        tab4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(skillsPanel);
            }
        });
        sidebar.add(tab4);

        tab5 = new JButton("");
        tab5.setRolloverIcon(IconAtlas.tab5Rollover);
        tab5.setIcon(IconAtlas.tab5Icon);
        tab5.setFocusPainted(false);
        tab5.setContentAreaFilled(false);
        tab5.setBorderPainted(false);
        tab5.setBorder(null);
        tab5.setBounds(0, 120, 31, 30);
        tab5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(schedulerPanel);
            }
        });
        sidebar.add(tab5);

        tab6 = new JButton("");
        tab6.setRolloverIcon(IconAtlas.tab6Rollover);
        tab6.setIcon(IconAtlas.tab6Icon);
        tab6.setFocusPainted(false);
        tab6.setContentAreaFilled(false);
        tab6.setBorderPainted(false);
        tab6.setBorder(null);
        tab6.setBounds(0, 150, 31, 30);
        tab6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(saveLoadPanel);
            }
        });
        sidebar.add(tab6);

        tab7 = new JButton("");
        tab7.setRolloverIcon(IconAtlas.tab7Rollover);
        tab7.setIcon(IconAtlas.tab7Icon);
        tab7.setFocusPainted(false);
        tab7.setContentAreaFilled(false);
        tab7.setBorderPainted(false);
        tab7.setBorder(null);
        tab7.setBounds(0, 180, 31, 30);
        tab7.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                switchTab(worldMapPanel);
            }
        });
        sidebar.add(tab7);

        // The panels must exist before switchTab runs, because switchTab matches tab buttons to
        // panels by comparing against these fields. updateLayout sets their bounds.
        newsScroll = NewsPanel.createPanel();
        rootPanel.add(newsScroll);

        settingsPanel =  SettingsTab.build();
        rootPanel.add(settingsPanel);

        playerPanel = PlayerPanel.createPanel();
        rootPanel.add(playerPanel);

        skillsPanel = SkillPanel.getPanel();
        rootPanel.add(skillsPanel);

        schedulerPanel = Scheduler.createScrollPanel();
        rootPanel.add(schedulerPanel);

        saveLoadPanel = TabPanel6.createPanel();
        rootPanel.add(saveLoadPanel);

        worldMapPanel = TabPanel7.createPanel();
        rootPanel.add(worldMapPanel);

        // Selecting the news panel first makes activeTab non-null before the sidebar can be
        // toggled. Its visibility and the strip's are then matched to sidebarOpen.
        switchTab(newsScroll);
        activeTab.setVisible(sidebarOpen);
        sidebar.setVisible(sidebarOpen);

        // starts the game client on the third timer tick
        ActionListener startListener = new ActionListener() {
            private int ticks = 0;
            private boolean started = false;

            @Override
            public void actionPerformed(ActionEvent event) {
                ticks++;
                // The client is created on the third tick of a 1 ms repeating timer, which lets
                // the frame finish showing first; the timer stops once it has.
                if(ticks >= 3 && !started) {
                    // Once the client is added and started, started is set and the timer stops. A
                    // failure in start is printed and is not retried.
                    clientView = new Client();
                    clientView.setBounds(0, 0, 765, 503);
                    gamePanel.add(clientView);
                    clientView.setBackground(new Color(0, 0, 0));

                    try {
                        clientView.start(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    clientView.setFocusTraversalKeysEnabled(false);
                    clientView.setLayout(null);
                    gamePanel.setVisible(true);

                    started = true;
                    ((Timer) event.getSource()).stop();
                }
            }
        };

        // A 1 ms repeating Swing timer fires on the event thread, so the client is built there
        // too.
        Timer startTimer = new Timer(1, startListener);
        startTimer.setRepeats(true);
        startTimer.start();

        drag = null;
        // A second mouse listener on the title bar handles only dragging: a press records the
        // offset and a release clears it.
        floatPanel.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
                drag = null;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                drag = e.getPoint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
            }

        });

        floatPanel.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseMoved(MouseEvent e) {
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point p = e.getLocationOnScreen();
                setLocation(p.x - drag.x, p.y - drag.y);
            }
        });

        // Every size change runs updateLayout, including the setSize calls in the sidebar toggle
        // and in maximizing.
        addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateLayout();
            }

            @Override
            public void componentMoved(ComponentEvent e) {

            }

            @Override
            public void componentShown(ComponentEvent e) {

            }

            @Override
            public void componentHidden(ComponentEvent e) {

            }
        });
    }

    /**
     * Anchors the window buttons and the sidebar column to the frame's right edge. At width 1037
     * and height 539 the panels sit at x 771 (width minus 266), 231 wide and 503 high. The game
     * area is 765 wide with the sidebar open, or width minus 10 when closed.
     */
    public void updateLayout() {
        // update layout for frame size change
        if(savedState != -1) {
            setExtendedState(savedState);
            savedState = -1;
        }

        // Stretches the title bar to the full frame width so that dragging and double-clicking
        // work all the way across it.
        floatPanel.setBounds(floatPanel.getX(), floatPanel.getY(), getWidth(), floatPanel.getHeight());

        closeButton.setBounds(getWidth()-36, closeButton.getY(), closeButton.getWidth(), closeButton.getHeight());
        maxButton.setBounds(getWidth()-69, maxButton.getY(), maxButton.getWidth(), maxButton.getHeight());
        minButton.setBounds(getWidth()-97, minButton.getY(), minButton.getWidth(), minButton.getHeight());
        screenshot.setBounds(getWidth()-195, screenshot.getY(), screenshot.getWidth(), screenshot.getHeight());
        discord.setBounds(getWidth()-167, discord.getY(), discord.getWidth(), discord.getHeight());
        menuButton.setBounds(getWidth()-143, menuButton.getY(), menuButton.getWidth(), menuButton.getHeight());
        sidebarButton.setBounds(getWidth()-119, sidebarButton.getY(), sidebarButton.getWidth(), sidebarButton.getHeight());

        menuPanel.setBounds(getWidth()-143-19, menuPanel.getY(), menuPanel.getWidth(), menuPanel.getHeight());

        // A hidden strip keeps its old position until it is visible during a later resize.
        if(sidebar.isVisible()) {
            sidebar.setBounds(getWidth() - 35, 31, 46, 512);
        }

        newsScroll.setBounds(getWidth()-265-1, 31, 231, getHeight()-36);
        playerPanel.setBounds(getWidth()-265-1, 31, 231, getHeight()-36);
        PlayerPanel.resizeScroll();
        skillsPanel.setBounds(getWidth()-265-1, 31, 231, getHeight()-36);
        schedulerPanel.setBounds(getWidth()-265-1, 31, 231, getHeight()-36);
        saveLoadPanel.setBounds(getWidth()-265-1, 31, 231, getHeight()-36);
        worldMapPanel.setBounds(getWidth()-265-1, 31, 231, getHeight()-36);
        // Scroll panes built by PanelBuilder and the settings feature panel receive the same
        // height, and for the latter the same bounds, as the sidebar panels.
        PanelBuilder.resizeScrollPanes(getHeight()-36);
        SettingsTab.Feature.setPanelBounds(getWidth()-265-1, 31, 231, getHeight()-36);

        // Hiding and then showing the visible panel again makes Swing lay it out and repaint it at
        // its new bounds.
        if(activeTab != null && activeTab.isVisible()) {
            activeTab.setVisible(false);
            activeTab.setVisible(true);
        }

        // The height of frame height minus 36 gives 503 at 539, which matches the client's 765 by
        // 503 size.
        gamePanel.setBounds(5, 31, getWidth()-(sidebarOpen ? 255+17: 7+3), getHeight()-31-5);

        if(clientView != null) {
            // In the resizable layout the client stays 765 by 503, centered horizontally. For
            // example, a 1648-wide game area puts it at x 441. The fixed and compact layouts
            // stretch it over the whole game area instead.
            if(!Client.instance.isFixedLayout() && !Client.isCompactLayout()) {
                clientView.setBounds((gamePanel.getWidth()-765)/2, 0, 765, 503);
            } else {
                clientView.setBounds(0, 0, getWidth()-(sidebarOpen ? 255+17: 7+3), getHeight()-31-5);
            }
        }
    }

    /**
     * The root panel has a null layout, so the caller must set the component's bounds and
     * visibility itself.
     */
    public static void addComponent(JComponent component) {
        rootPanel.add(component);
    }

    /**
     * Performs only the game-area part of updateLayout, without moving the title bar or the
     * sidebar.
     */
    public void resizeGamePanel() {
        gamePanel.setBounds(5, 31, getWidth()-(sidebarOpen ? 255+17: 7+3), getHeight()-31-5);

        if(clientView != null) {
            if(!Client.instance.isFixedLayout() && !Client.isCompactLayout()) {
                clientView.setBounds((gamePanel.getWidth()-765)/2, 0, 765, 503);
            } else {
                clientView.setBounds(0, 0, getWidth()-(sidebarOpen ? 255+17: 7+3), getHeight()-31-5);
            }
        }
    }

    /**
     * Replaces the settingsPanel field, so tab2 and showTab2 afterwards switch to this component.
     * The previous panel is only hidden, and no tab icon is changed.
     */
    public static void showComponent(JComponent component) {
        if (activeTab != null) {
            activeTab.setVisible(false);
        }

        settingsPanel = component;
        activeTab = component;
        component.setVisible(true);
    }

    private static class CloseListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // Confirmation is asked for always in mode 0, and only while logged in for mode 1. Any
            // other mode, or closeWarning being off, exits at once.
            if(Config.closeWarning
                    && (Config.exitWarningMode == 0
                    || (Config.exitWarningMode == 1 && Client.isLoggedIn()))) {
                Dialogs.showConfirm("Exit client warning", "Are you sure you want to close the client?", exitListener);
                return;
            }
            System.exit(0);
        }
    }

    /**
     * Does nothing if the panel is already active. On a real switch it hides the old panel, shows
     * the new one, resets the Scheduler, gives the new panel's tab its rollover icon and restores
     * the old tab's normal icon. activeTab is updated last because the else-if branches compare
     * against the old value.
     */
    private static void switchTab(JComponent nextTab) {
        if (activeTab != nextTab) {
            if (activeTab != null) {
                activeTab.setVisible(false);
            }
            nextTab.setVisible(true);

            Scheduler.reset();

            if (nextTab == newsScroll) {
                tab1.setIcon(IconAtlas.tab1Rollover);
            } else if (activeTab == newsScroll) {
                tab1.setIcon(IconAtlas.tab1Icon);
            }

            if (nextTab == settingsPanel) {
                tab2.setIcon(IconAtlas.tab2Rollover);
            } else if (activeTab == settingsPanel) {
                tab2.setIcon(IconAtlas.tab2Icon);
            }

            if (nextTab == playerPanel) {
                tab3.setIcon(IconAtlas.tab3Rollover);
            } else if (activeTab == playerPanel) {
                tab3.setIcon(IconAtlas.tab3Icon);
            }

            if (nextTab == skillsPanel) {
                tab4.setIcon(IconAtlas.tab4Rollover);
            } else if (activeTab == skillsPanel) {
                tab4.setIcon(IconAtlas.tab4Icon);
            }

            if (nextTab == schedulerPanel) {
                tab5.setIcon(IconAtlas.tab5Rollover);
            } else if (activeTab == schedulerPanel) {
                tab5.setIcon(IconAtlas.tab5Icon);
            }

            if (nextTab == saveLoadPanel) {
                tab6.setIcon(IconAtlas.tab6Rollover);
            } else if (activeTab == saveLoadPanel) {
                tab6.setIcon(IconAtlas.tab6Icon);
            }

            if (nextTab == worldMapPanel) {
                tab7.setIcon(IconAtlas.tab7Rollover);
            } else if (activeTab == worldMapPanel) {
                tab7.setIcon(IconAtlas.tab7Icon);
            }

            activeTab = nextTab;
        }
    }

    /**
     * Before maximizing, the frame's maximum bounds are set to the screen area minus its insets.
     * For example, a 1920 by 1080 screen with a 40-pixel bottom inset gives 0,0,1920,1040. It then
     * resizes the game area and reads Client.instance and clientView, so it expects the start
     * timer to have created the client.
     */
    @Override
    public synchronized void setExtendedState(int state)
    {
        if ((state & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH)
        {
            final GraphicsConfiguration graphicsConfiguration = getGraphicsConfiguration();
            final Insets insets = getToolkit().getScreenInsets(graphicsConfiguration);
            final Rectangle bounds = graphicsConfiguration.getBounds();

            int x = 0, y = 0, w = bounds.width, h = bounds.height;

            x += insets.left;
            y += insets.top;
            w -= (insets.right + insets.left);
            h -= (insets.bottom + insets.top);

            super.setMaximizedBounds(new Rectangle(x, y, w, h));
        }

        super.setExtendedState(state);
        // The height here is frame height minus 31, whereas updateLayout subtracts 36; the next
        // resize event applies updateLayout's figure.
        gamePanel.setBounds(5, 31, getWidth()-(sidebarOpen ? 255+17: 7+3), getHeight()-31);

        if(!Client.instance.isFixedLayout()) {
            clientView.setBounds((gamePanel.getWidth()-765)/2, clientView.getY(), 765, 503);
        } else {
            clientView.setBounds(0, 0, getWidth()-(sidebarOpen ? 255+17: 7+3), getHeight()-31-5);
        }
    }


    /**
     * Opens the sidebar first by calling the sidebar button's first listener directly, which is
     * the one the constructor added and which never reads its event, and then shows the settings
     * panel.
     */
    public void showTab2() {
        if (!sidebarOpen) {
            sidebarButton.getActionListeners()[0].actionPerformed(null);
        }
        switchTab(settingsPanel);
    }

    /**
     * Unlike showTab2, it leaves the sidebar open or closed as it is.
     */
    public void showTab4() {
        switchTab(skillsPanel);
    }


}
