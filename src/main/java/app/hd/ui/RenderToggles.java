/*
 * Builds a hidden settings panel of eleven render switches using a null layout and fixed pixel
 * bounds. Each checkbox copies its selection into a matching static Config flag when clicked. A
 * header label and a clickable icon sit above the checkbox column. The finished panel is handed to
 * MainFrame and also returned to the caller. All widgets are static, so each call to build adds
 * its components again to the same shared panel.
 */
package app.hd.ui;

import app.Config;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.playerpanel.SettingsTab;
import app.ui.widgets.PanelBuilder;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import lombok.Getter;

public final class RenderToggles {

    /**
     * This is the single panel that build fills and returns, and Lombok generates a static getter
     * for it; build leaves it invisible.
     */
    @Getter
    private static JPanel panel = new JPanel();

    /**
     * There is one static checkbox per Config flag. Each is placed by PanelBuilder.addCheckBox and
     * read back only inside its own action.
     */
    private static JCheckBox renderPlayers = new JCheckBox();
    private static JCheckBox renderNpcs = new JCheckBox();
    private static JCheckBox renderGfx = new JCheckBox();
    private static JCheckBox renderScene = new JCheckBox();
    private static JCheckBox renderOverlays = new JCheckBox();
    private static JCheckBox renderEntityUpdates = new JCheckBox();
    private static JCheckBox renderHintIcons = new JCheckBox();
    private static JCheckBox renderCustomOverlay = new JCheckBox();

    private static JCheckBox renderChat = new JCheckBox();
    private static JCheckBox renderMinimap = new JCheckBox();
    private static JCheckBox renderTabs = new JCheckBox();

    public static JPanel build() {
        panel.setBorder(new LineBorder(new Color(44, 44, 44)));
        // With a null layout these bounds are absolute: the panel sits at 771,31 in its parent and
        // is 231 by 503, which leaves room below the last row at y 342.
        panel.setBounds(771, 31, 231, 503);
        panel.setOpaque(false);
        panel.setLayout(null);
        panel.setVisible(false);
        JLabel lblHeader = new JLabel("Render Toggles");
        lblHeader.setHorizontalAlignment(SwingConstants.LEFT);
        lblHeader.setForeground(Color.WHITE);
        lblHeader.setFont(new Font("Arial", Font.BOLD, 12));
        lblHeader.setBounds(35, 7, 180, 22);
        panel.add(lblHeader);
        // The icon label gets a dark gray background that only shows while it is opaque, which the
        // hover handlers switch on and off.
        JLabel imgClose = new JLabel(IconAtlas.toggleIcon, SwingConstants.CENTER);
        imgClose.setBackground(Color.DARK_GRAY);
        imgClose.setBounds(8, 10, 12, 18);
        imgClose.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                SettingsTab.addToggle(null);
            }

            // Changing opacity alone does not force a repaint, so hiding and showing the label
            // again makes Swing redraw it with or without the gray background.
            public void mouseEntered(MouseEvent e) {
                imgClose.setOpaque(true);
                imgClose.setVisible(false);
                imgClose.setVisible(true);
            }

            public void mouseExited(MouseEvent e) {
                imgClose.setOpaque(false);
                imgClose.setVisible(false);
                imgClose.setVisible(true);
            }
        });
        panel.add(imgClose);

        // Rows are placed by index: row i sits at 42 + 30 * i, so the eleventh row (index 10)
        // lands at 342.
        final int startY = 42;
        final int yInc = 30;
        // Each action reads the box's selection at click time and writes it straight into Config.
        // Nothing is saved to disk here, and Config is never read back into the boxes.
        PanelBuilder.addCheckBox(startY, "Render players", renderPlayers, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderPlayers = renderPlayers.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc, "Render npcs", renderNpcs, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderNpcs = renderNpcs.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 2, "Render gfx", renderGfx, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderGfx = renderGfx.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 3, "Render scene", renderScene, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderScene = renderScene.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 4, "Render overlays", renderOverlays, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderOverlays = renderOverlays.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 5, "Render Entity Updates", renderEntityUpdates, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderEntityUpdates = renderEntityUpdates.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 6, "Render Hint icons", renderHintIcons, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderHintIcons = renderHintIcons.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 7, "Render Custom Overlay", renderCustomOverlay, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderCustomOverlay = renderCustomOverlay.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 8, "Render chat", renderChat, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderChat = renderChat.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 9, "Render minimap", renderMinimap, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderMinimap = renderMinimap.isSelected();
            }
        });
        PanelBuilder.addCheckBox(startY + yInc * 10, "Render tabs", renderTabs, panel, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Config.renderTabs = renderTabs.isSelected();
            }
        });

        // The panel is registered with the main frame before it is returned, so the caller
        // receives the instance that is already attached.
        MainFrame.addComponent(panel);

        return panel;
    }
}
