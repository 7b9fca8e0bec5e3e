package app.ui2;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Every icon and image the launcher window shows. The repository holds no image files, so each
 * one is a blank, fully transparent placeholder made in code, sized to the spot the code places it
 * in (the bounds noted on each group).
 */
public final class IconAtlas {

    /** The frame's window icon. */
    public static final Image iconImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

    // Title bar (MainFrame): logo 36x24, screenshot 25x24, community link and web menu 21x26,
    // sidebar toggle 16x16, and the close, maximize and minimize buttons 33x26.
    public static final ImageIcon logoIcon = blank(36, 24);
    /**
     * Each rollover has the same size as its icon, so swapping them on hover does not shift the
     * layout.
     */
    public static final ImageIcon screenshotIcon = blank(25, 24);
    public static final ImageIcon screenshotRollover = blank(25, 24);
    /**
     * The community link and the web menu share one 21x26 size.
     */
    public static final ImageIcon discordIcon = blank(21, 26);
    public static final ImageIcon discordRollover = blank(21, 26);
    public static final ImageIcon menuIcon = blank(21, 26);
    public static final ImageIcon menuRollover = blank(21, 26);
    /**
     * These are open and closed states of one toggle. All four are 16x16, so switching state keeps
     * the toggle's place.
     */
    public static final ImageIcon sidebarOpenIcon = blank(16, 16);
    public static final ImageIcon sidebarOpenRollover = blank(16, 16);
    public static final ImageIcon sidebarClosedIcon = blank(16, 16);
    public static final ImageIcon sidebarClosedRollover = blank(16, 16);
    /**
     * The three window buttons share 33x26, so they line up in a row of equal cells.
     */
    public static final ImageIcon closeIcon = blank(33, 26);
    public static final ImageIcon closeRollover = blank(33, 26);
    public static final ImageIcon maximizeIcon = blank(33, 26);
    public static final ImageIcon maximizeRollover = blank(33, 26);
    public static final ImageIcon minimizeIcon = blank(33, 26);
    public static final ImageIcon minimizeRollover = blank(33, 26);

    // Side tab buttons (MainFrame), 31x30 each. The rollover icon also marks the active tab.
    public static final ImageIcon tab1Icon = blank(31, 30);
    /**
     * All seven side tabs share 31x30, so the column stays even.
     */
    public static final ImageIcon tab1Rollover = blank(31, 30);
    public static final ImageIcon tab2Icon = blank(31, 30);
    public static final ImageIcon tab2Rollover = blank(31, 30);
    public static final ImageIcon tab3Icon = blank(31, 30);
    public static final ImageIcon tab3Rollover = blank(31, 30);
    public static final ImageIcon tab4Icon = blank(31, 30);
    public static final ImageIcon tab4Rollover = blank(31, 30);
    public static final ImageIcon tab5Icon = blank(31, 30);
    public static final ImageIcon tab5Rollover = blank(31, 30);
    public static final ImageIcon tab6Icon = blank(31, 30);
    public static final ImageIcon tab6Rollover = blank(31, 30);
    public static final ImageIcon tab7Icon = blank(31, 30);
    public static final ImageIcon tab7Rollover = blank(31, 30);

    /** The hiscore panel's background (SkillPanel), 231x497. */
    public static final ImageIcon logo = blank(231, 497);

    // Settings tab (SettingsTab): search glass 22x22, checkbox 23x11, the spacer standing in for a
    // checkbox 23x11, and the arrow that opens a feature's panel 12x18.
    public static final ImageIcon searchIcon = blank(22, 22);
    /**
     * The checkbox, its selected state and the spacer share 23x11, so rows with and without a
     * checkbox line up.
     */
    public static final ImageIcon checkboxIcon = blank(23, 11);
    public static final ImageIcon checkboxSelectedIcon = blank(23, 11);
    public static final ImageIcon spacerIcon = blank(23, 11);
    /**
     * Both arrow states are the same size, so hovering does not move the row.
     */
    public static final ImageIcon arrowIcon = blank(12, 18);
    public static final ImageIcon arrowHoverIcon = blank(12, 18);

    /** The arrow in a settings panel's header that leads back to the settings list, 12x18. */
    public static final ImageIcon toggleIcon = blank(12, 18);

    // List rows of the settings panels: open the list file 12x18, clear or reload the list 14x14.
    public static final ImageIcon openIcon = blank(12, 18);
    /**
     * The open icon matches the 12x18 arrow size. Clear and reload share 14x14.
     */
    public static final ImageIcon openHoverIcon = blank(12, 18);
    public static final ImageIcon clearIcon = blank(14, 14);
    public static final ImageIcon clearHoverIcon = blank(14, 14);
    public static final ImageIcon reloadIcon = blank(14, 14);
    public static final ImageIcon reloadHoverIcon = blank(14, 14);

    /** The icon of the confirm and message dialogs (Dialogs), the usual 32x32 option pane size. */
    public static final ImageIcon dialogIcon = blank(32, 32);

    // Player panel tabs (PlayerPanel): 56 or 57 by 30 labels with a one pixel border, leaving 54x28.
    public static final ImageIcon tabOneIcon = blank(54, 28);
    /**
     * All four player panel tabs share one size.
     */
    public static final ImageIcon tabTwoIcon = blank(54, 28);
    public static final ImageIcon tabThreeIcon = blank(54, 28);
    public static final ImageIcon tabFourIcon = blank(54, 28);

    /**
     * No instances. The class only holds the constants.
     */
    private IconAtlas() {
    }

    private static ImageIcon blank(int width, int height) {
        // Each call makes its own image, so no two icons share pixels. A new ARGB image starts
        // fully transparent.
        return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }
}
