package app.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.WorldData;
import app.playerpanel.PlayerPanel;
import app.ui2.MainFrameTest;
import java.nio.file.Path;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tabs of WorldData.writeInterfaces, served by the stand-in and decoded by Widget.load. */
class WidgetTest {

   @Test
   void theTextsFontsAndTheItemContainersActionsAreDecoded(@TempDir Path folder) throws Exception {
      WorldData.write(folder.resolve("cache"));
      WorldData.writeInterfaces(folder.resolve("cache"));
      WorldData.load(folder.resolve("cache"));
      Widget.load();

      // what WorldViewTest's drawing cannot tell: WorldData's fonts have the same glyphs, and the
      // inventory's menu is only opened there with the bank open, which gives the bank's options
      assertEquals(1, Widget.widgets[WorldData.INVENTORY_TITLE].font);
      assertEquals(2, Widget.widgets[WorldData.STATS_TITLE].font);
      assertArrayEquals(new String[] {"Use", "Drop"}, Widget.widgets[WorldData.INVENTORY].actions);
   }

   @Test
   void thePlayerPanelMadeOnceTheInterfacesAreInShowsTheirLines() {
      Widget.widgets = new Widget[30000];
      Widget line = Widget.widgets[29451] = new Widget();
      line.text = "Quests";
      assertEquals(1, MainFrameTest.find(PlayerPanel.createPanel(), JLabel.class, l -> "Quests".equals(l.getText())).size());
   }
}
