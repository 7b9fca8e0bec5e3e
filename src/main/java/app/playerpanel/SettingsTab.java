/*
 * Builds the Swing settings tab, a scrollable list with one row per client feature: a checkbox (or
 * a blank spacer), the feature's name and, for features that have one, an arrow that opens a
 * sub-panel. A search field filters the rows by a case-insensitive substring match on the name and
 * rebuilds the list on every edit. The static fields scrollPane, mainPanel, listPanel and
 * searchText are shared by all methods, and build() must run first because it creates scrollPane.
 * Clicking a checkbox runs the feature's Action, which flips a flag and usually persists it
 * through SettingsIO. Feature.refreshAll copies the flags back into the checkboxes. showPanel
 * moves a feature's checkbox into its sub-panel, and addToggle moves it back into the list.
 */
package app.playerpanel;

import app.Client;
import app.Config;
import app.npc.ItemDefinitions;
import app.render.Widget;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui2.WindowSizer;
import settings.SettingsIO;
import app.hd.ui.AttackOptionsPanel;
import app.hd.ui.ChatFilterPanel;
import app.hd.ui.CloseWarningPanel;
import app.hd.ui.GpuPanel;
import app.hd.ui.GroundItemsPanel;
import app.hd.ui.HdSettingsPanel;
import app.hd.ui.MenuEntrySwapPanel;
import app.hd.ui.NamesAboveHeadsPanel;
import app.hd.ui.NpcMarkerPanel;
import app.hd.ui.RenderToggles;
import app.hd.ui.SkyColor;
import app.hd.ui.StretchSettings;
import app.hd.ui.TileMarkers;
import app.hd.ui.TooltipPanel;
import app.hd.ui.WildernessLines;
import app.ui.widgets.DocumentChangeListener;
import app.ui.widgets.PanelBuilder;
import app.ui.widgets.PanelColors;
import app.ui.widgets.layout.RowLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import net.runelite.api.GameState;
import net.runelite.client.plugins.agility.AgilityPlugin;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.plugins.hd.HdPlugin;
import net.runelite.client.ui.FontManager;

public final class SettingsTab {

    /**
     * Stays null until build() assigns it; addToggle returns early while it is null, and
     * setPanelBounds dereferences it without a check.
     */
    private static JScrollPane scrollPane;
    /**
     * Uses absolute positioning (null layout), so every child needs explicit bounds; created once
     * in the static initializer below.
     */
    private static JPanel mainPanel;
    /**
     * Holds the feature rows; buildFeatureList empties and refills it on each search change.
     */
    private static JPanel listPanel = new JPanel();

    /**
     * The current filter; an empty string shows every feature. The search field's listener
     * overwrites it on each document change.
     */
    private static String searchText = "";

    static {
        mainPanel = new JPanel();
    }

    /**
     * Shows the settings list and puts a feature's checkbox back at that feature's row, usually
     * after showPanel moved it into a sub-panel. Adding a Swing component to a new container takes
     * it out of its old one. The row position is found by walking the same filtered list that
     * buildFeatureList uses, so the checkbox lines up with its label.
     */
    public static void addToggle(final Feature feature) {
        // Does nothing before the frame exists or before build() has created the scroll pane.
        if (MainFrame.instance == null || scrollPane == null) {
            return;
        }
        MainFrame.showComponent(scrollPane);
        // Only features with an Action ever get a checkbox, so there is nothing to place for the
        // others.
        if (feature != null && feature.toggle != null) {
            // Starts at 0 and steps by 30 like buildFeatureList, so the nth visible feature lands
            // at y = 30·(n−1); the third gets y 60 and checkbox bounds at y 110.
            int y = 0;
            // Features whose name contains the search text
            final Feature[] features = searchText.length() <= 0 ? Feature.values : ((Supplier<Feature[]>) () -> {
                final LinkedList<Feature> filtered = new LinkedList<>();
                final String lower = searchText.toLowerCase();
                for (final Feature feat : Feature.values) {
                    if (feat.name.toLowerCase().contains(lower)) {
                        filtered.add(feat);
                    }
                }
                return filtered.toArray(new Feature[0]);
            }).get();
            // If the feature is filtered out by the current search, the loop ends without adding
            // the checkbox, and it stays wherever it was.
            for (final Feature feat2 : features) {
                if (feat2 == feature) {
                    feat2.toggle.setBounds(8, y + 50, 23, 11);
                    listPanel.add(feat2.toggle);
                    return;
                }
                y += 30;
            }
        }
    }

    //Shows the render toggles sub panel
    public static void refresh() {
        // Quietly does nothing while the main frame or the render-toggles panel is missing.
        if (MainFrame.instance == null || RenderToggles.getPanel() == null) {
            return;
        }
        MainFrame.showComponent(RenderToggles.getPanel());
    }

    /**
     * Lays out the header labels, the search icon and field, and the feature list inside
     * mainPanel, wraps them in the scroll pane and returns the pane hidden. Call it once, before
     * addToggle or setPanelBounds. The preferred height covers every feature whatever the filter:
     * 50 + 35·30 + 37 = 1137 pixels for the 35 constants.
     */
    public static JScrollPane build() {
        mainPanel.setPreferredSize(new Dimension(229, 50 + Feature.values.length * 30 + 37));
        mainPanel.setBackground(PanelColors.CHARCOAL);
        mainPanel.setOpaque(true);
        mainPanel.setLayout(null);
        final JLabel label = new JLabel("Settings tab");
        // Alignment 2 is SwingConstants.LEFT; the vertical alignment 1 below is
        // SwingConstants.TOP.
        label.setHorizontalAlignment(2);
        label.setForeground(Color.WHITE);
        label.setFont(FontManager.getRunescapeBoldFont());
        label.setBounds(7, 4, 200, 22);
        mainPanel.add(label);
        final JLabel label2 = new JLabel("Configure your client features");
        label2.setHorizontalAlignment(2);
        label2.setVerticalAlignment(1);
        label2.setForeground(Color.LIGHT_GRAY);
        label2.setFont(FontManager.getRunescapeSmallFont());
        label2.setBounds(7, 24, 200, 80);
        mainPanel.add(label2);
        // Alignment 0 centres the icon; its background is the same colour as the search field so
        // the two read as one box.
        final JLabel label3 = new JLabel(IconAtlas.searchIcon, 0);
        label3.setBackground(new Color(1447446));
        label3.setBounds(7, 44, 22, 22);
        label3.setOpaque(true);
        mainPanel.add(label3);
        final JTextField field = new JTextField();
        field.setCaretColor(Color.LIGHT_GRAY);
        field.setSelectedTextColor(Color.LIGHT_GRAY);
        field.setSelectionColor(PanelColors.ACCENT_BLUE);
        field.setForeground(Color.LIGHT_GRAY);
        field.setBackground(new Color(1447446));
        field.setOpaque(true);
        field.setBorder(null);
        field.setBounds(29, 44, 180, 22);
        // Each insert or removal in the field stores the full text and rebuilds the rows at once.
        field.getDocument().addDocumentListener((DocumentChangeListener) e -> {
            SettingsTab.searchText = field.getText();
            buildFeatureList();
        });
        mainPanel.add(field);
        // The first build runs with an empty search, so all features are listed.
        buildFeatureList();
        listPanel.setOpaque(false);
        listPanel.setLayout(null);
        // Sits at y 37 and puts rows at y + 50 inside itself, so the first row starts near y 87 in
        // mainPanel, below the search field at 44–66. Its height 50 + 35·30 = 1100 ends at 1137,
        // the bottom of mainPanel.
        listPanel.setBounds(0, 37, 231, 50 + Feature.values.length * 30);
        mainPanel.add(listPanel);
        (SettingsTab.scrollPane = new RowLayout(mainPanel)).getVerticalScrollBar().setUnitIncrement(8);
        SettingsTab.scrollPane.setBorder(new LineBorder(new Color(44, 44, 44)));
        SettingsTab.scrollPane.setBounds(771, 31, 231, 503);
        // Hidden until MainFrame.showComponent shows it, as addToggle does.
        SettingsTab.scrollPane.setVisible(false);
        PanelBuilder.initDefaults();
        return SettingsTab.scrollPane;
    }

    /**
     * Clears listPanel and adds one 30-pixel row for each feature that passes the search filter.
     * Each row gets a checkbox or spacer at x 8–10, a name label at x 35 and an optional arrow at
     * x 204. A feature's checkbox is created once and reused on later rebuilds, so its selection
     * and Action survive filtering. The returned panel is always the shared listPanel.
     */
    private static JPanel buildFeatureList() {
        listPanel.removeAll();
        int y = 0;
        final Feature[] features = SettingsTab.searchText.length() <= 0 ? Feature.values : ((Supplier<Feature[]>) () -> {
            final LinkedList<Feature> filtered = new LinkedList<>();
            final String lower = SettingsTab.searchText.toLowerCase();
            for (final Feature feat : Feature.values) {
                if (feat.name.toLowerCase().contains(lower)) {
                    filtered.add(feat);
                }
            }
            return filtered.toArray(new Feature[0]);
        }).get();
        for (final Feature feature : features) {
            if (feature.action != null) {
                // First time only: the checkbox is built and stored on the feature; later rebuilds
                // just move it to its new row.
                if (feature.toggle == null) {
                    final JCheckBox toggle = new JCheckBox();
                    toggle.setIcon(IconAtlas.checkboxIcon);
                    toggle.setSelectedIcon(IconAtlas.checkboxSelectedIcon);
                    toggle.setBounds(8, y + 50, 23, 11);
                    toggle.setOpaque(false);
                    toggle.setLayout(null);
                    // Binds the click to the feature's Action, so toggling runs that action's flag
                    // flip and save.
                    toggle.setAction(feature.action);
                    feature.toggle = toggle;
                } else {
                    feature.toggle.setBounds(8, y + 50, 23, 11);
                }
                listPanel.add(feature.toggle);
            } else {
                // Features without an Action get a spacer icon in the checkbox slot so their names
                // line up with the others.
                final JLabel fakeToggle = new JLabel(IconAtlas.spacerIcon, 0);
                fakeToggle.setBounds(10, y + 50, 23, 11);
                listPanel.add(fakeToggle);
            }
            final JLabel label = new JLabel(feature.name);
            label.setHorizontalAlignment(2);
            label.setVerticalAlignment(1);
            label.setForeground(Color.LIGHT_GRAY);
            // The label sits 3 pixels above the checkbox row; for the second visible row (y 30)
            // the label is at 77 and the checkbox at 80.
            label.setBounds(35, y + 47, 200, 30);
            listPanel.add(label);
            // The arrow appears only for features built with a sub-panel; clicking it calls
            // showPanel, which swaps the visible panel.
            if (feature.panel != null) {
                final JLabel arrow = new JLabel(IconAtlas.arrowIcon, 0);
                arrow.setBounds(204, y + 46, 12, 18);
                arrow.addMouseListener(new MouseAdapter() {
                    @Override
                    public final void mouseClicked(final MouseEvent e) {
                        feature.showPanel();
                    }

                    @Override
                    public final void mouseEntered(final MouseEvent e) {
                        // The hover icon is swapped in on enter and restored on exit.
                        arrow.setIcon(IconAtlas.arrowHoverIcon);
                    }

                    @Override
                    public final void mouseExited(final MouseEvent e) {
                        arrow.setIcon(IconAtlas.arrowIcon);
                    }
                });
                listPanel.add(arrow);
            }
            // The step must match the 30 used in addToggle, or re-inserted checkboxes drift from
            // their labels.
            y += 30;
        }
        // Hiding and then showing the panel makes Swing lay out and repaint it with the children
        // just added.
        listPanel.setVisible(false);
        listPanel.setVisible(true);
        return listPanel;
    }

    /**
     * Each constant pairs a display name with an optional Action, which its checkbox runs, and an
     * optional sub-panel. Constructors that take a panel register it with MainFrame.addComponent
     * while the enum is being initialised, so every sub-panel factory runs the first time Feature
     * is used. Most actions follow the same order: flip a static flag, apply side effects such as
     * refreshLayout, then persist through SettingsIO.
     */
    public enum Feature {

        AGILITY_OBSTACLES("Agility obstacle markers", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                // Objects are reloaded only when the markers are switched on.
                AgilityPlugin.enableAgilityMarkers = !AgilityPlugin.enableAgilityMarkers;
                if (AgilityPlugin.enableAgilityMarkers) {
                    AgilityPlugin.reloadObjects();
                }
                SettingsIO.saveSettings();
            }
        }),
        ANIM_CHAT_ICONS("Animate chat icons", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.animateChatIcons = !Config.animateChatIcons;
                SettingsIO.saveSettings();
            }
        }),
        ANIM_INV_TEXTURE("Animate inventory textures", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.animateInvTextures = !Config.animateInvTextures;
                // Clears the cached item definitions after the flag changes, so they are built
                // again later.
                ItemDefinitions.cache.clear();
                SettingsIO.saveSettings();
            }
        }),
        /**
         * Panel-only entry: with no Action it shows a spacer instead of a checkbox, and isSelected
         * leaves it false.
         */
        ATTACK_OPTIONS(3, "Attack options", AttackOptionsPanel.createPanel()),
        BOUNTY_HUNTER("Bounty Hunter (overlay only)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.bountyHunter = !Config.bountyHunter;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        CLOSE_WARNING("Close client warning", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.closeWarning = !Config.closeWarning;
                SettingsIO.saveSettings();
            }
        }, CloseWarningPanel.createPanel()),
        COMBAT_OVERLAY("Combat overlay box", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.combatOverlay = !Config.combatOverlay;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        EXP_DROPS("Exp counter (and exp drops)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                final Client instance = Client.instance;
                instance.expCounter = !instance.expCounter;
                SettingsIO.saveSettings();
            }
        }),
        GAMECHAT_FILTER("Gamechat filter", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                // Only flips the flag; the filter rules themselves live in ChatFilterPanel.
                Client.gamechatFilter = !Client.gamechatFilter;
            }
        }, ChatFilterPanel.getPanel()),
        GPU("GPU", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                // The boolean picks the renderer, false for GPU here and true for HD below. The
                // new state is the inverse of the current one, and each renderer saves to its own
                // settings set.
                Client.instance.setRenderEnabled(!Client.isRenderEnabled(false), false);
                SettingsIO.saveGpuSettings();
            }
        }, GpuPanel.getPanel()),
        GROUND_ITEMS("Ground item names", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.groundItems = !Config.groundItems;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }, GroundItemsPanel.createPanel()),
        HD("HD", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Client.instance.setRenderEnabled(!Client.isRenderEnabled(true), true);
                SettingsIO.saveHdSettings();
            }
        }, HdSettingsPanel.getPanel()),
        HD_MINIMAP("HD Minimap", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                // After the minimap flag flips, the client is moved to GameState.LOADING.
                Client.instance.setHdMinimap(!Client.isHdMinimap());
                Client.instance.setGameState(GameState.LOADING);
                SettingsIO.saveHdSettings();
            }
        }),
        HITMARKS("New Hitmarkers", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.newHitmarkers = !Config.newHitmarkers;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        HIGHSCORE_LOOKUP("Highscore right-click lookup", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.highscoreLookup = !Config.highscoreLookup;
                SettingsIO.saveSettings();
            }
        }),
        HP_HEADS("Hitpoints above heads", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.hpAboveHeads = !Config.hpAboveHeads;
            }
        }),
        INV_STATUS_BARS("Inventory status bars", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                final Client instance = Client.instance;
                instance.invStatusBars = !instance.invStatusBars;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        INV_TAGS("Inventory tags", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.invTags = !Config.invTags;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        MENU_ENTRY_SWAP("Menu Entry Swapper", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.menuEntrySwap = !Config.menuEntrySwap;
                SettingsIO.saveSettings();
            }
        }, MenuEntrySwapPanel.createPanel()),
        MINIMAP_ORBS("Minimap orbs (HP/Pray/Run etc)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.minimapOrbs = !Config.minimapOrbs;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        MOUSE_TOOLTIPS("Mouse tooltips", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.mouseTooltips = !Config.mouseTooltips;
                SettingsIO.saveSettings();
            }
        }, TooltipPanel.getPanel()),
        NAMES_ABOVE_HEADS("Names above heads", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.namesAboveHeads = !Config.namesAboveHeads;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }, NamesAboveHeadsPanel.createPanel()),
        NIGHTMARE_CURSE("Nightmare cursed prayers", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.nightmareCurse = !Config.nightmareCurse;
                Widget.refresh();
                SettingsIO.saveSettings();
            }
        }),
        NPC_MARKER("Npc markers", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.npcMarkers = !Config.npcMarkers;
                // Marker features persist through saveMarkedNpcs or saveMarkedTiles instead of
                // saveSettings.
                SettingsIO.saveMarkedNpcs();
            }
        }, NpcMarkerPanel.getPanel()),
        OPAQUE_CHAT("Opaque chat area (resizable)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Client.opaqueChat = !Client.opaqueChat;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        OPAQUE_TAB("Opaque tab area (resizable)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Client.opaqueTabLayout = !Client.opaqueTabLayout;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        /**
         * A ticked box means locked. The action inverts the frame's resizable flag and copies it
         * to WindowSizer.resizable, which isSelected reads inverted: a non-resizable frame gives a
         * ticked box.
         */
        RESIZE_LOCK("Resize lock (locks resolution)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                final boolean resizable = !MainFrame.instance.isResizable();
                MainFrame.instance.setResizable(resizable);
                WindowSizer.resizable = resizable;
                // The chat notice is sent only when Client.showResizeMessages is set; the col tags
                // colour the word green or red.
                if (Client.showResizeMessages) {
                    Client.instance.sendMessage("Your client's resolution is now " + (resizable ? "<col=00ff00>unlocked" : "<col=ff0000>locked") + "</col>.", 0, "");
                }
            }
        }),
        ROOFTOPS("Rooftops (show/hide)", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.rooftops = !Config.rooftops;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        SHIFT_DROP("Shift to drop items", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.shiftDrop = !Config.shiftDrop;
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        SKILL_ORBS("Skilling XP orbs", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                final Client instance = Client.instance;
                instance.skillOrbs = !instance.skillOrbs;
                SettingsIO.saveSettings();
            }
        }),
        SKYBOX("Skybox Color", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                SkyColor.enabled = !SkyColor.enabled;
                // apply() runs after the flag flips, so it sees the new enabled state.
                SkyColor.apply();
                SettingsIO.saveSettings();
            }
        }, SkyColor.getPanel()),
        STRETCHED("Stretched mode", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Client.instance.setStretched(!Client.isStretched());
                // The resize is skipped when no main frame exists.
                Client.instance.applyStretched(true);
                if (MainFrame.instance != null) {
                    MainFrame.instance.resizeGamePanel();
                }
                SettingsIO.saveSettings();
            }
        }, StretchSettings.getPanel()),
        TILE_MARKER("Tile markers", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.tileMarkers = !Config.tileMarkers;
                SettingsIO.saveMarkedTiles();
            }
        }, TileMarkers.getPanel()),
        WASD_CAM("WASD Camera", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                // The chained assignment keeps Client.wasdCamera and Config.wasdCamera equal.
                Client.wasdCamera = Config.wasdCamera = !Config.wasdCamera;
                Client.instance.sendMessage("[@dre@CLIENT</col>] WASD Camera: " + (Config.wasdCamera ? "@gre@Enabled" : "@red@Disabled"), 0, "");
                Client.instance.refreshLayout();
                SettingsIO.saveSettings();
            }
        }),
        WILDY_LINES("Wilderness Lines", new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                Config.wildernessLines = !Config.wildernessLines;
                SettingsIO.saveSettings();
            }
        }, WildernessLines.getPanel());

        /**
         * Cached once because values() returns a new array on every call; all iteration in this
         * class uses this copy.
         */
        private static final Feature[] values = values();
        private String name;
        private JCheckBox toggle;
        private Action action;
        private JPanel panel;

        /**
         * Stores only the name and panel, so the feature has no Action and never gets a checkbox.
         */
        Feature(final int order, final String name, final JPanel panel) {
            this.name = name;
            this.panel = panel;
            MainFrame.addComponent(panel);
        }

        Feature(final String name, final Action action) {
            this.name = name;
            this.action = action;
        }

        Feature(final String name, final Action action, final JPanel panel) {
            this.name = name;
            this.action = action;
            this.panel = panel;
            MainFrame.addComponent(panel);
        }

        public final String getName() {
            return name;
        }

        /**
         * Pushes the current flags into every created checkbox and then into each sub-panel's own
         * controls. JCheckBox.setSelected does not fire the Action, so the flags are not flipped
         * again. saveDisabled is raised for the whole pass, and the finally block lowers it even
         * if one of the refreshes throws.
         */
        public static void refreshAll() {
            if (MainFrame.instance == null) {
                return;
            }
            // Does nothing until the main frame exists.
            SettingsIO.saveDisabled = true;
            try {
                for (final Feature feature : values) {
                    feature.updateToggle();
                }
                ChatFilterPanel.loadFilters();
                GpuPanel.refresh();
                HdSettingsPanel.refreshFromConfig();
                MenuEntrySwapPanel.syncCheckBoxes();
                TooltipPanel.syncCheckBoxes();
                NpcMarkerPanel.syncCheckBoxes();
                StretchSettings.refresh();
                SkyColor.refresh();
                WildernessLines.refresh();
            } finally {
                SettingsIO.saveDisabled = false;
            }
        }

        /**
         * Only x and height are applied: the list, the render-toggles panel and every feature
         * sub-panel are placed at y 31 with width 231, so they share one slot. scrollPane and the
         * render-toggles panel must already exist.
         */
        public static void setPanelBounds(final int x, final int y, final int width, final int height) {
            scrollPane.setBounds(x, 31, 231, height);
            RenderToggles.getPanel().setBounds(x, 31, 231, height);
            for (final Feature feature : values) {
                if (feature.panel != null) {
                    feature.panel.setBounds(x, 31, 231, height);
                }
            }
        }

        /**
         * Shows the feature's sub-panel and moves its checkbox to the panel's top-right corner at
         * (197, 14), which removes it from the list; addToggle puts it back. Does nothing without
         * a frame or sub-panel.
         */
        public final void showPanel() {
            if (MainFrame.instance == null || this.panel == null) {
                return;
            }
            MainFrame.showComponent(this.panel);
            if (this.toggle != null) {
                this.toggle.setBounds(197, 14, 23, 11);
                this.panel.add(this.toggle);
            }
        }

        public final void updateToggle() {
            // Does nothing until buildFeatureList has created this feature's checkbox.
            if (this.toggle != null) {
                this.toggle.setSelected(isSelected());
            }
        }

        /**
         * Maps each constant to the live flag its action flips; every constant has a case.
         * Features without a flag of their own, such as ATTACK_OPTIONS, stay false.
         */
        private boolean isSelected() {
            boolean selected = false;
            switch (this) {
                case HD: {
                    // Reads HdPlugin.isGpuEnabled rather than calling
                    // Client.isRenderEnabled(true).
                    selected = HdPlugin.isGpuEnabled;
                    break;
                }
                case GPU: {
                    selected = GpuPlugin.isGpuEnabled;
                    break;
                }
                case STRETCHED: {
                    selected = Client.instance.isStretched();
                    break;
                }
                case RESIZE_LOCK: {
                    // Inverted: ticked when the window is not resizable, matching the action
                    // above.
                    if (!WindowSizer.resizable) {
                        selected = true;
                    }
                    break;
                }
                case EXP_DROPS: {
                    selected = Client.instance.expCounter;
                    break;
                }
                case HP_HEADS: {
                    selected = Config.hpAboveHeads;
                    break;
                }
                case GROUND_ITEMS: {
                    selected = Config.groundItems;
                    break;
                }
                case NAMES_ABOVE_HEADS: {
                    selected = Config.namesAboveHeads;
                    break;
                }
                case MENU_ENTRY_SWAP: {
                    selected = Config.menuEntrySwap;
                    break;
                }
                case INV_STATUS_BARS: {
                    selected = Client.instance.invStatusBars;
                    break;
                }
                case ATTACK_OPTIONS: {
                    break;
                }
                case HITMARKS: {
                    selected = Config.newHitmarkers;
                    break;
                }
                case NIGHTMARE_CURSE: {
                    selected = Config.nightmareCurse;
                    break;
                }
                case WASD_CAM: {
                    selected = Config.wasdCamera;
                    break;
                }
                case SHIFT_DROP: {
                    selected = Config.shiftDrop;
                    break;
                }
                case BOUNTY_HUNTER: {
                    selected = Config.bountyHunter;
                    break;
                }
                case ROOFTOPS: {
                    selected = Config.rooftops;
                    break;
                }
                case COMBAT_OVERLAY: {
                    selected = Config.combatOverlay;
                    break;
                }
                case INV_TAGS: {
                    selected = Config.invTags;
                    break;
                }
                case HIGHSCORE_LOOKUP: {
                    selected = Config.highscoreLookup;
                    break;
                }
                case OPAQUE_CHAT: {
                    selected = Client.opaqueChat;
                    break;
                }
                case OPAQUE_TAB: {
                    selected = Client.opaqueTabLayout;
                    break;
                }
                case MINIMAP_ORBS: {
                    selected = Config.minimapOrbs;
                    break;
                }
                case SKILL_ORBS: {
                    selected = Client.instance.skillOrbs;
                    break;
                }
                case HD_MINIMAP: {
                    selected = Client.instance.isHdMinimap();
                    break;
                }
                case AGILITY_OBSTACLES: {
                    selected = AgilityPlugin.enableAgilityMarkers;
                    break;
                }
                case WILDY_LINES: {
                    selected = Config.wildernessLines;
                    break;
                }
                case CLOSE_WARNING: {
                    selected = Config.closeWarning;
                    break;
                }
                case TILE_MARKER: {
                    selected = Config.tileMarkers;
                    break;
                }
                case NPC_MARKER: {
                    selected = Config.npcMarkers;
                    break;
                }
                case SKYBOX: {
                    selected = SkyColor.enabled;
                    break;
                }
                case GAMECHAT_FILTER: {
                    selected = Client.gamechatFilter;
                    break;
                }
                case ANIM_CHAT_ICONS: {
                    selected = Config.animateChatIcons;
                    break;
                }
                case MOUSE_TOOLTIPS: {
                    selected = Config.mouseTooltips;
                    break;
                }
                case ANIM_INV_TEXTURE: {
                    selected = Config.animateInvTextures;
                    break;
                }
            }
            return selected;
        }
    }
}
