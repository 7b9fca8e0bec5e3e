package app.ui2;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Lets the undecorated frame be resized by dragging its edges and corners. The listener sits on
 * the frame's content pane, so it sees the presses that land on the pane's own border strip (and
 * on children that do not listen to the mouse themselves).
 */
public final class WindowSizer {

    /** False while the resize lock is on: the edges then no longer resize the frame. */
    public static boolean resizable = true;

    // How far from an edge, in pixels, a press still grabs that edge.
    private static final int GRIP = 5;

    /**
     * These are single bits, so corners combine. NORTH | WEST is 5.
     */
    private static final int NORTH = 1;
    private static final int SOUTH = 2;
    private static final int WEST = 4;
    private static final int EAST = 8;

    private JFrame frame;
    private Component pane;
    /**
     * Until resize is called the minimum is 0 by 0, so a drag can shrink the frame to nothing.
     */
    private final Dimension minimum = new Dimension(0, 0);

    // The edges being dragged, with the frame bounds and pointer position at the press.
    private int dragEdges;
    private Rectangle startBounds;
    private Point startPoint;

    public void attach(JFrame frame) {
        this.frame = frame;
        this.pane = frame.getContentPane();

        MouseAdapter listener = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // edgesAt gives 0 while resizing is off, so the plain cursor shows then.
                pane.setCursor(Cursor.getPredefinedCursor(cursorFor(edgesAt(e))));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // During a drag the resize cursor is kept even when the pointer leaves the pane.
                if (dragEdges == 0) {
                    pane.setCursor(Cursor.getDefaultCursor());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A press off the edges sets 0, so the drag that follows is ignored.
                dragEdges = edgesAt(e);
                if (dragEdges != 0) {
                    // Screen coordinates are used because dragging the west or north edge moves
                    // the frame, and with it the pane, under the pointer.
                    startBounds = WindowSizer.this.frame.getBounds();
                    startPoint = e.getLocationOnScreen();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // This is checked on every drag step, so turning the lock on or maximizing
                // mid-drag stops the resize.
                if (dragEdges != 0 && canResize()) {
                    drag(e.getLocationOnScreen());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Releasing ends the drag. The cursor is set again for where the pointer now is.
                dragEdges = 0;
                pane.setCursor(Cursor.getPredefinedCursor(cursorFor(edgesAt(e))));
            }
        };
        pane.addMouseListener(listener);
        pane.addMouseMotionListener(listener);
    }

    /**
     * Sets the smallest size the frame can be dragged down to. The frame's current size is left
     * as it is.
     */
    public void resize(Dimension size) {
        minimum.setSize(size);
    }

    private boolean canResize() {
        return resizable && frame.isResizable()
                && (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == 0;
    }

    // The frame edges under the pointer, as a mask of NORTH/SOUTH/WEST/EAST; 0 when resizing is off.
    private int edgesAt(MouseEvent e) {
        if (!canResize()) {
            return 0;
        }
        // The point is converted to frame coordinates, so GRIP is measured from the frame's own
        // edges.
        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), frame);
        int edges = 0;
        // With else-if, a frame shorter than 2 * GRIP gives the north edge priority over the
        // south. The same holds for west over east.
        if (p.y < GRIP) {
            edges |= NORTH;
        } else if (p.y >= frame.getHeight() - GRIP) {
            edges |= SOUTH;
        }
        if (p.x < GRIP) {
            edges |= WEST;
        } else if (p.x >= frame.getWidth() - GRIP) {
            edges |= EAST;
        }
        return edges;
    }

    private static int cursorFor(int edges) {
        switch (edges) {
            case NORTH: return Cursor.N_RESIZE_CURSOR;
            case SOUTH: return Cursor.S_RESIZE_CURSOR;
            case WEST: return Cursor.W_RESIZE_CURSOR;
            case EAST: return Cursor.E_RESIZE_CURSOR;
            case NORTH | WEST: return Cursor.NW_RESIZE_CURSOR;
            case NORTH | EAST: return Cursor.NE_RESIZE_CURSOR;
            case SOUTH | WEST: return Cursor.SW_RESIZE_CURSOR;
            case SOUTH | EAST: return Cursor.SE_RESIZE_CURSOR;
            default: return Cursor.DEFAULT_CURSOR;
        }
    }

    // Moves the dragged edges by the pointer's travel since the press. The opposite edges stay
    // put, and the frame never gets smaller than the minimum.
    private void drag(Point now) {
        int dx = now.x - startPoint.x;
        int dy = now.y - startPoint.y;
        int x = startBounds.x;
        int y = startBounds.y;
        int width = startBounds.width;
        int height = startBounds.height;

        if ((dragEdges & EAST) != 0) {
            // An example: a frame at x 100, 800 wide, with a minimum width of 600. Dragging the
            // west edge by dx 300 gives width 600 and x 300, so the east edge stays at 900.
            width = Math.max(minimum.width, startBounds.width + dx);
        } else if ((dragEdges & WEST) != 0) {
            width = Math.max(minimum.width, startBounds.width - dx);
            x = startBounds.x + startBounds.width - width;
        }
        if ((dragEdges & SOUTH) != 0) {
            height = Math.max(minimum.height, startBounds.height + dy);
        } else if ((dragEdges & NORTH) != 0) {
            height = Math.max(minimum.height, startBounds.height - dy);
            y = startBounds.y + startBounds.height - height;
        }

        frame.setBounds(x, y, width, height);
        // This lays the children out again at once for the new size.
        frame.validate();
    }
}
