/*
 * Starts the launcher once for the whole class under a temporary home, then drives its Swing UI
 * from the test thread. Controls are found by walking the component tree, clicked on the event
 * thread, and checked against frame sizes, the screenshot file, the player panel text, the close
 * warning and settings.json on disk. All tests share the one launcher and its static config, so a
 * value changed by one test is still in place for the next.
 */
package app.ui2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import app.Config;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import net.arikia.dev.drpc.DiscordRPC;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import settings.SettingsIO;
import app.playerpanel.PlayerPanel;
import app.playerpanel.SettingsTab;
import app.render.Widget;

/** Runs under a display (xvfb-run); each test class has a JVM of its own. */
public class MainFrameTest {

   /**
    * Created before start runs and shared by every test; settings() and the screenshot test read
    * files under it.
    */
   @TempDir
   static Path home;

   @BeforeAll
   static void start() throws Exception {
      // Must come before main, so the .gameclient folder the tests read is created under the
      // temporary home.
      System.setProperty("user.home", home.toString());
      Client.osName = "windows 10";
      MainFrame.main(new String[0]);
      await(() -> Client.instance != null && Client.instance.isShowing());
      // An empty task run with invokeAndWait returns only after every event queued before it has
      // been handled, so layout queued during the start is done before any test looks at sizes.
      EventQueue.invokeAndWait(() -> { });
   }

   /**
    * Checks done every 25 ms, at most 400 times (about ten seconds), and returns at once if it is
    * already true. The final assert makes a timeout fail the test.
    */
   public static void await(BooleanSupplier done) throws InterruptedException {
      for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
         Thread.sleep(25);
      }
      assertTrue(done.getAsBoolean());
   }

   /**
    * Searches depth first, in component order, with each parent before its own children; root
    * itself is not tested. No match gives an empty list, so the callers' get(0) throws.
    */
   public static <T extends Component> List<T> find(Container root, Class<T> type, Predicate<T> test) {
      List<T> found = new ArrayList<>();
      for (Component c : root.getComponents()) {
         if (type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
         }
         if (c instanceof Container) {
            found.addAll(find((Container) c, type, test));
         }
      }
      return found;
   }

   /** The name on a settings row (the sub-panel headers repeat some names, 22 px high). */
   static JLabel label(String text) {
      // A row name is 30 px high, so the height test skips a header that repeats the same text.
      return find(MainFrame.instance, JLabel.class, l -> text.equals(l.getText()) && l.getHeight() == 30).get(0);
   }

   /** The checkbox on a settings row sits 3 px below the row's name. */
   static JCheckBox toggle(String feature) {
      JLabel name = label(feature);
      // Looks only inside the row's container; a name at y 40 matches the checkbox at y 43.
      return find(name.getParent(), JCheckBox.class, b -> b.getY() == name.getY() + 3).get(0);
   }

   static String settings() throws Exception {
      return Files.readString(home.resolve(".gameclient/settings.json"));
   }

   @Test
   void launcherHostsTheStartedComponentAndAnnouncesPresence() {
      assertTrue(MainFrame.instance.isUndecorated());
      assertSame(MainFrame.instance, SwingUtilities.getWindowAncestor(Client.instance));
      assertEquals(765, Client.instance.getWidth());
      assertEquals(503, Client.instance.getHeight());
      Object[] tabs = {IconAtlas.tab1Rollover, IconAtlas.tab2Rollover, IconAtlas.tab3Rollover, IconAtlas.tab4Rollover,
            IconAtlas.tab5Rollover, IconAtlas.tab6Rollover, IconAtlas.tab7Rollover};
      // Counts every button whose rollover icon is one of the seven tab icons; there must be
      // exactly seven in all.
      assertEquals(7, find(MainFrame.instance, JButton.class, b -> java.util.Arrays.asList(tabs).contains(b.getRolloverIcon())).size());
      // One initialise, then one presence update, and no shutdown while the client runs.
      assertEquals(List.of("initialize", "updatePresence"), DiscordRPC.calls);
      assertEquals(Config.title, DiscordRPC.presence.largeImageText);
   }

   @Test
   void screenshotButtonWritesAPngInTheDataFolder() throws Exception {
      JButton shot = find(MainFrame.instance, JButton.class, b -> b.getIcon() == IconAtlas.screenshotIcon).get(0);
      // invokeAndWait returns after the click handler has run, so the file already exists. Exactly
      // one file is expected, so no other test may take a screenshot.
      EventQueue.invokeAndWait(shot::doClick);
      File[] files = home.resolve(".gameclient/Screenshots").toFile().listFiles();
      assertEquals(1, files.length);
      // The image is as wide as the whole frame, not only the game component.
      assertEquals(MainFrame.instance.getWidth(), ImageIO.read(files[0]).getWidth());
   }

   @Test
   void sidebarToggleKeepsTheGamePanelAtTheComponentsWidth() throws Exception {
      JButton toggle = find(MainFrame.instance, JButton.class, b -> b.getIcon() == IconAtlas.sidebarOpenIcon).get(0);
      EventQueue.invokeAndWait(toggle::doClick);
      // A second empty task flushes the relayout that the click queued, before any size is read.
      EventQueue.invokeAndWait(() -> { });
      // The frame is 10 px wider than the game panel after the first click and 272 px wider after
      // the second, while the panel stays 765 px.
      assertEquals(775, MainFrame.instance.getWidth());
      assertEquals(765, Client.instance.getParent().getWidth());
      EventQueue.invokeAndWait(toggle::doClick);
      EventQueue.invokeAndWait(() -> { });
      assertEquals(1037, MainFrame.instance.getWidth());
      assertEquals(765, Client.instance.getParent().getWidth());
   }

   @Test
   void playerPanelShowsColouredLinesAsHtml() throws Exception {
      // 30000 empty entries, so widget id 29451 lies inside the table.
      Widget.widgets = new Widget[30000];
      EventQueue.invokeAndWait(() -> PlayerPanel.setText2(29451, "<col=ff0000>Hi</col> there"));
      // <col=ff0000> becomes a font tag with colour '#ff0000', and </col> closes it.
      String html = "<html><font color='#ff0000'>Hi</font> there</html>";
      assertEquals(1, find(MainFrame.instance, JLabel.class, l -> html.equals(l.getText())).size());
   }

   @Test
   void closeAsksFirstWhenTheWarningIsOnForEveryMode() throws Exception {
      Config.closeWarning = true;
      Config.exitWarningMode = 0;
      JButton close = find(MainFrame.instance, JButton.class, b -> b.getIcon() == IconAtlas.closeIcon).get(0);
      // invokeLater leaves the test thread free to find and answer the dialog while the click
      // handler runs.
      EventQueue.invokeLater(close::doClick);
      await(() -> Window.getWindows().length > 0 && List.of(Window.getWindows()).stream()
            .anyMatch(w -> w instanceof JDialog && w.isShowing() && "Exit client warning".equals(((JDialog) w).getTitle())));
      JDialog dialog = (JDialog) List.of(Window.getWindows()).stream()
            .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().get();
      EventQueue.invokeAndWait(() -> find(dialog, JButton.class, b -> "No".equals(b.getText())).get(0).doClick());
      await(() -> !dialog.isShowing());
      assertTrue(MainFrame.instance.isShowing());
   }

   @Test
   void settingsAreSavedAsTheyChangeAndComeBackOnLoad() throws Exception {
      // Opens the settings tab, so its rows are laid out and can be found.
      EventQueue.invokeAndWait(() -> MainFrame.instance.showTab2());
      boolean roofs = Config.rooftops;
      EventQueue.invokeAndWait(() -> toggle("Rooftops (show/hide)").doClick());
      assertEquals(!roofs, Config.rooftops);
      // The change is written at once, with no separate save call.
      assertTrue(settings().contains("\"enableRoofs\": " + !roofs));

      // the arrow opens the sub-panel, whose combo is saved too
      JLabel name = label("Close client warning");
      JLabel arrow = find(name.getParent(), JLabel.class, l -> l.getIcon() == IconAtlas.arrowIcon && l.getY() == name.getY() - 1).get(0);
      // Calls the arrow's first mouse listener directly on the event thread, as a click on it
      // would.
      EventQueue.invokeAndWait(() -> arrow.getMouseListeners()[0].mouseClicked(null));
      // The close mode combo is the one showing combo with three items.
      JComboBox<?> mode = find(MainFrame.instance, JComboBox.class, c -> c.isShowing() && c.getItemCount() == 3).get(0);
      assertEquals(1, mode.getSelectedIndex()); // a fresh start shows the mode in force, " Logged in"
      EventQueue.invokeAndWait(() -> mode.setSelectedIndex(2));
      assertEquals(2, Config.exitWarningMode);
      assertTrue(settings().contains("\"closeMode\": 2"));

      // Resets the fields, so only the reload from the file can bring back the saved values.
      Config.rooftops = roofs;
      Config.exitWarningMode = 0;
      EventQueue.invokeAndWait(() -> {
         // The load sets the config fields from the file, then refreshAll copies them into the
         // controls.
         SettingsIO.loadSettings();
         SettingsTab.Feature.refreshAll();
      });
      assertEquals(!roofs, Config.rooftops);
      assertEquals(!roofs, toggle("Rooftops (show/hide)").isSelected());
      assertEquals(2, Config.exitWarningMode);
      assertEquals(2, mode.getSelectedIndex());
      assertFalse(SettingsIO.saveDisabled);
   }
}
