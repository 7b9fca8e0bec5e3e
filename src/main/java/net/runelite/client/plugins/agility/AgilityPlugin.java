/*
 * Keeps a set of scene objects whose ids are listed as obstacles, and draws their clickboxes each
 * time renderMarkedObjects runs. The set is rebuilt from the tiles of the current plane whenever a
 * listed object spawns, and a despawned object is dropped from it. Each clickbox is outlined in
 * cyan, or in red when the mouse is inside it, then filled with the same color at a fifth of its
 * alpha. All state is static, so every caller shares the one set.
 */
package net.runelite.client.plugins.agility;

import app.Client;
import app.scene2.object.BaseTileObject;
import app.scene2.object.CompositeObject;
import app.scene2.object.GameObject;
import app.scene2.object.GroundObject;
import app.scene2.object.SizedObject;
import app.scene2.object.tile.Tile;
import client.window.input.MouseHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Arrays;
import java.util.HashSet;

import net.runelite.client.callback.CallbackHooks;
import net.runelite.client.util.ColorUtil;

public class AgilityPlugin {

    public static boolean enableAgilityMarkers = true;

    /**
     * Object ids treated as obstacles, matched by id alone. 20211 and 23131 are listed twice, and
     * the set keeps one entry for each.
     */
    private static final HashSet<Integer> obstacles = new HashSet<>(Arrays.asList(
            23145,
            23134, 23559, 23557, 23560,
            23135,
            23138, 23139,
            23131,
            23144,
            20211,
            23547,
            1948,
            23137,
            23132,
            23556,
            23542,
            23640,
            14927, 14928, 14932, 14929, 14930, 14931, 14946, 14947, 14987,
            14990, 14991, 14992, 14994, 15608, 15609, 26635, 15610, 15611,
            28912,
            15612, 16500,
            20211, 23131
    ));

    /**
     * Objects currently marked: reloadObjects clears and refills it, despawns remove from it, and
     * renderMarkedObjects reads it.
     */
    private static final HashSet<BaseTileObject> objects = new HashSet<>();

    /**
     * A new obstacle is found by rescanning the plane, so the orientation rule of reloadObjects
     * holds for it too.
     */
    public static void onGameObjectSpawned(Tile tile, BaseTileObject tileObject) {
        if (obstacles.contains(tileObject.getId())) {
            reloadObjects();
        }
    }

    public static void onGameObjectDespawned(Tile tile, BaseTileObject tileObject) {
        // A null replacement makes onTileObject only remove the despawned object.
        onTileObject(tile, tileObject, null);
    }

    /**
     * Removes oldObject, then adds newObject unless it is null; removing an object that is not in
     * the set changes nothing.
     */
    private static void onTileObject(Tile tile, BaseTileObject oldObject, BaseTileObject newObject) {
        objects.remove(oldObject);
        if (newObject == null) {
            return;
        }
        objects.add(newObject);
    }

    /**
     * Clears and rescans every tile on Client.instance.plane only, so objects on other planes are
     * never added.
     */
    public static void reloadObjects() {
        objects.clear();

        // getTiles() is indexed by plane first, giving a grid of rows; null tiles are skipped.
        for (Tile[] rows : Client.instance.getScene().getTiles()[Client.instance.plane]) {
            for (Tile tile : rows) {
                if (tile != null) {
                    CompositeObject compositeObject;
                    if ((compositeObject = tile.composite) != null) {
                        // Composite, game and ground objects need a non-null renderable to be
                        // marked; the sized objects below are checked only for null and id.
                        if (compositeObject.renderable != null && obstacles.contains(compositeObject.getId())) {
                            objects.add(compositeObject);
                        }
                    }
                    GameObject gameObject;
                    if ((gameObject = tile.gameObject) != null) {
                        if (gameObject.renderable != null && obstacles.contains(gameObject.getId())) {
                            objects.add(gameObject);
                        }
                    }
                    GroundObject groundObject;
                    if ((groundObject = tile.groundObject) != null) {
                        if (groundObject.renderable != null && obstacles.contains(groundObject.getId())) {
                            objects.add(groundObject);
                        }
                    }
                    for (SizedObject object : tile.sizedObjects) {
                        if (object != null && obstacles.contains(object.getId())) {
                            // some obstacles are skipped in one particular orientation
                            switch (object.getId()) {
                                case 16500:
                                case 23137:
                                    if (object.getOrientation() == 1) {
                                        // This continue skips objects.add for this object only and
                                        // moves on to the next sized object; for example 23137
                                        // with orientation 1 is not marked, while 23137 with
                                        // orientation 0 is.
                                        continue;
                                    }
                                    break;
                                case 23138:
                                case 23139:
                                    if (object.getOrientation() == 3) {
                                        continue;
                                    }
                                    break;
                            }
                            objects.add(object);
                        }
                    }
                }
            }
        }
    }

    public static void renderMarkedObjects() {
        for (BaseTileObject object : objects) {
            Shape shape;
            // An object with no clickbox is not drawn this time but stays in the set.
            if (object != null && (shape = object.getClickbox()) != null) {
                Graphics2D graphics = CallbackHooks.getGraphics();
                Color color = Color.CYAN;
                if (shape.contains(MouseHandler.mouseX, MouseHandler.mouseY)) {
                    color = Color.RED;
                }

                graphics.setColor(color);
                graphics.draw(shape);
                // Color.CYAN and Color.RED both have alpha 255, so the fill alpha is 255 / 5 = 51:
                // the outline stays opaque and the fill is faint.
                graphics.setColor(ColorUtil.colorWithAlpha(color, color.getAlpha() / 5));
                graphics.fill(shape);
            }
        }
    }
}
