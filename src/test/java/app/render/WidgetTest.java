package app.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.Client;
import app.WorldData;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tabs of WorldData.writeInterfaces, served by the stand-in and decoded by Widget.load. */
class WidgetTest {

   @Test
   void theTabsAreDecodedFromTheInterfacesArchive(@TempDir Path folder) throws Exception {
      WorldData.write(folder.resolve("cache"));
      WorldData.writeInterfaces(folder.resolve("cache"));
      WorldData.load(folder.resolve("cache"));
      // the sprite table, as the game loop fills it once the archives are in (Client.loadMedia)
      Client.sprites[WorldData.SPRITE] = ImageFactory.load(WorldData.SPRITE, 0);
      Widget.load();

      Widget inventoryTab = Widget.widgets[WorldData.INVENTORY_TAB];
      assertEquals(WorldData.CONTAINER, inventoryTab.type);
      assertEquals(190, inventoryTab.width);
      assertEquals(261, inventoryTab.height);
      assertFalse(inventoryTab.hidden);
      assertArrayEquals(new int[] {WorldData.INVENTORY_TITLE, WorldData.INVENTORY}, inventoryTab.childIds);
      assertArrayEquals(new int[] {10, 16}, inventoryTab.childX);
      assertArrayEquals(new int[] {4, 24}, inventoryTab.childY);
      Widget title = Widget.widgets[WorldData.INVENTORY_TITLE];
      assertEquals(WorldData.TEXT, title.type);
      assertEquals("Inventory", title.text);
      assertEquals(0xff981f, title.textColor);
      assertEquals(1, title.font);
      Widget inventory = Widget.widgets[WorldData.INVENTORY];
      assertEquals(WorldData.ITEM_CONTAINER, inventory.type);
      assertEquals(4, inventory.width);
      assertEquals(7, inventory.height);
      assertEquals(28, inventory.itemIds.length);
      assertArrayEquals(new String[] {"Use", "Drop"}, inventory.actions);

      Widget statsTab = Widget.widgets[WorldData.STATS_TAB];
      assertArrayEquals(new int[] {WorldData.STATS_TITLE, WorldData.STATS_SPRITE}, statsTab.childIds);
      assertArrayEquals(new int[] {60, 80}, statsTab.childX);
      assertArrayEquals(new int[] {10, 40}, statsTab.childY);
      Widget stats = Widget.widgets[WorldData.STATS_TITLE];
      assertEquals("Stats", stats.text);
      assertEquals(0xffff00, stats.textColor);
      assertEquals(2, stats.font);
      Widget sprite = Widget.widgets[WorldData.STATS_SPRITE];
      assertEquals(WorldData.SPRITE_TYPE, sprite.type);
      assertEquals(4, sprite.icon.width);
      assertEquals(4, sprite.icon.height);
      int[] pixels = new int[16];
      Arrays.fill(pixels, WorldData.SPRITE_COLOUR);
      assertArrayEquals(pixels, sprite.icon.pixels);

      Widget scrollTab = Widget.widgets[WorldData.SCROLL_TAB];
      assertArrayEquals(new int[] {WorldData.SCROLL_PANE}, scrollTab.childIds);
      Widget pane = Widget.widgets[WorldData.SCROLL_PANE];
      assertEquals(WorldData.CONTAINER, pane.type);
      assertEquals(170, pane.width);
      assertEquals(100, pane.height);
      assertEquals(300, pane.scrollHeight);
      assertArrayEquals(new int[] {WorldData.SCROLL_TEXT}, pane.childIds);
      assertArrayEquals(new int[] {0}, pane.childX);
      assertArrayEquals(new int[] {250}, pane.childY);
      assertEquals("Scroll me", Widget.widgets[WorldData.SCROLL_TEXT].text);
   }
}
