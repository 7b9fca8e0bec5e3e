package app.playerpanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

import app.Client;
import app.actor.Player;
import app.cache.Archives;
import app.io.Packet;
import app.map.layer.TileMap;
import app.render2.SoftCanvas;
import app.ui.widgets.PanelColors;

/**
 * Side tab 7: the world map, map "main" of the world-map archive with the floor colours of the
 * world-map ground archive (group 0, file 0: u24 colour of each floor id in turn). It is drawn by
 * TileMap centred on the local player's tile when logged in, else on the map's middle; a drag pans
 * it and the wheel zooms it from 1 to 8 pixels a tile. A cache without the map says so.
 */
public final class TabPanel7 extends JPanel {

    private static final String MAP = "main";

    /**
     * Written by load and read by paintComponent. Volatile, so a paint sees either null or the
     * finished map.
     */
    private static volatile TileMap map;
    /**
     * Static, so load can set its visibility whatever panel holds it.
     */
    private static final JLabel NO_MAP = new JLabel("The cache holds no world map.", SwingConstants.CENTER);

    private BufferedImage image;
    private int scale = 1;
    /** How far the view is dragged from its centre, in tiles. */
    private double panX;
    private double panY;
    private Point drag;

    private TabPanel7() {
        super(new BorderLayout());
        setBackground(PanelColors.CHARCOAL);
        setBorder(new LineBorder(new Color(44, 44, 44)));
        setBounds(771, 31, 231, 503);
        setVisible(false);
        NO_MAP.setForeground(Color.LIGHT_GRAY);
        NO_MAP.setVisible(false);
        add(NO_MAP);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // mouseDragged measures from this point, so a drag needs a press first.
                drag = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // screen y runs down, map y up
                panX -= (e.getX() - drag.x) / (double) scale;
                panY += (e.getY() - drag.y) / (double) scale;
                drag = e.getPoint();
                repaint();
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // A wheel turned away gives a negative rotation and so zooms in. The scale stays
                // from 1 to 8 pixels a tile.
                scale = Math.max(1, Math.min(8, scale - e.getWheelRotation()));
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        // follows the local player as it walks
        new Timer(600, e -> repaint()).start();
    }

    /**
     * Builds the tab's panel, hidden at first. MainFrame places and shows it.
     */
    public static JPanel createPanel() {
        return new TabPanel7();
    }

    /** Loads the map once every archive is in (Client.loadMedia). */
    public static void load() {
        HashMap<Integer, Integer> colours = new HashMap<>();
        // A missing file gives null. The loop below then adds no colours, and a trailing one or
        // two bytes are never read. 9 bytes give floors 0 to 2.
        byte[] ground = Archives.WORLDMAP_GROUND.getFile(0, 0);
        Packet rgb = new Packet(ground);
        for (int floor = 0; ground != null && floor < ground.length / 3; floor++) {
            colours.put(floor, rgb.readMedium());
        }
        TileMap loading = new TileMap(null, colours);
        if (Client.hasNames(Archives.WORLDMAP)) {
            loading.load(Archives.WORLDMAP, MAP, true);
        }
        // Only a map that finished loading is published.
        map = loading.loaded ? loading : null;
        // The label is changed on the event thread, as Swing needs.
        EventQueue.invokeLater(() -> NO_MAP.setVisible(map == null));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Read once, so the whole paint uses one map even if load replaces it meanwhile.
        TileMap shown = map;
        if (shown == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // The image is reused until the panel's size changes.
        if (image == null || image.getWidth() != w || image.getHeight() != h) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // the view's left and bottom edges in tiles from the map's origin
        Player player = Client.isLoggedIn() ? Client.localPlayer : null;
        // posX counts 128 units a tile, so 1600 is tile 12. At width 231 and scale 2 the left edge
        // is 57.75 tiles left of the centre.
        double left = panX - w / 2.0 / scale
                + (player != null ? Client.instance.getBaseX() + (player.posX >> 7) - shown.originX : shown.width / 2);
        double bottom = panY - h / 2.0 / scale
                + (player != null ? Client.instance.getBaseY() + (player.posY >> 7) - shown.originY : shown.height / 2);
        int fromX = (int) Math.floor(left);
        int fromY = (int) Math.floor(bottom);
        // Zero or negative: the part of the first tile cut off at the left. If left is 10.25 at
        // scale 4, fromX is 10 and dstX is -1.
        int dstX = (int) Math.round((fromX - left) * scale);
        // TileMap.draw takes the pixels over the tiles for its scale: a whole number of tiles,
        // scale pixels each, gives it exactly
        int tilesX = w / scale + 2;
        // SoftCanvas draws into one global buffer. The lock on Client.screenImage is held while
        // that buffer is this image, up to Client.screenImage.refresh().
        synchronized (Client.screenImage) {
            SoftCanvas.bindBuffers(h, w, pixels, null);
            // Cleared to black, so places off the map show black, not the last frame.
            Arrays.fill(pixels, 0);
            shown.draw(fromX, fromY, fromX + tilesX, fromY + h / scale + 2, dstX, dstX + tilesX * scale,
                    h + (int) Math.round((bottom - fromY) * scale), null, null, 0, 0, false);
            Client.screenImage.refresh();
        }
        g.drawImage(image, 0, 0, null);
    }
}
