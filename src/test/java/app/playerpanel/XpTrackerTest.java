package app.playerpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import app.cache.SkillNames;
import app.io.Packet;
import app.ui.widgets.ShadowLabel;
import app.ui2.IconAtlas;
import app.ui2.MainFrame;
import app.ui2.MainFrameTest;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (xvfb-run), in a JVM of its own. */
class XpTrackerTest {

   /** The server's skill packet (opcode 18: u8 skill, u8 level, i32 xp) read as the game reads it. */
   static void skill(int id, int level, int xp) throws Exception {
      // readPacket is private, so it is reached by reflection.
      Method read = Client.class.getDeclaredMethod("readPacket", Packet.class);
      read.setAccessible(true);
      // Seven bytes: opcode, skill, level and the xp, big-endian as ByteBuffer writes by default.
      read.invoke(Client.instance, new Packet(ByteBuffer.allocate(7).put((byte) 18).put((byte) id).put((byte) level).putInt(xp).array()));
   }

   /** A press in the game, then the Swing work it left. */
   static void press() throws Exception {
      EventQueue.invokeAndWait(() -> Client.instance.backBuffer.dispatchEvent(
            new MouseEvent(Client.instance.backBuffer, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
      // The empty task runs only after whatever the press queued on the event thread.
      EventQueue.invokeAndWait(() -> { });
   }

   /** The texts of the labels on screen that pass the test, from top to bottom. */
   static List<String> shown(Predicate<String> test) {
      return MainFrameTest.find(MainFrame.instance, JLabel.class, l -> l.isShowing() && !(l instanceof ShadowLabel) && l.getText() != null && test.test(l.getText()))
            .stream().sorted(Comparator.comparingInt(l -> l.getLocationOnScreen().y)).map(JLabel::getText).collect(Collectors.toList());
   }

   @Test
   void tabFiveHasARowPerSkillThatGainedXpSinceLogin(@TempDir Path home) throws Exception {
      System.setProperty("user.home", home.toString());
      MainFrame.main(new String[] {"local", "nodiscord"});
      MainFrameTest.await(() -> Client.instance != null && Client.instance.isShowing());
      JButton tab5 = MainFrameTest.find(MainFrame.instance, JButton.class, b -> b.getRolloverIcon() == IconAtlas.tab5Rollover).get(0);
      EventQueue.invokeAndWait(tab5::doClick);
      // Lets the tab switch finish before the labels are read.
      EventQueue.invokeAndWait(() -> { });
      assertEquals(List.of("No experience gained yet"), shown("No experience gained yet"::equals));

      // the first xp of each skill is its starting point
      int woodcutting = Client.xpForLevel(40) + 100;
      // These first values are baselines and give no gain.
      skill(0, 99, 14_000_000);
      skill(8, 40, woodcutting);
      skill(10, 1, 0);
      skill(14, 30, Client.xpForLevel(30));
      press();
      assertEquals(List.of("No experience gained yet"), shown("No experience gained yet"::equals));
      assertEquals(List.of(), shown(t -> t.startsWith("Gained: ")));

      long before = System.currentTimeMillis();
      skill(0, 99, 14_000_020);
      skill(8, 40, woodcutting + 10);
      skill(8, 40, woodcutting + 25);
      skill(10, 2, 100);
      // Equal to the baseline, so skill 14 gets no row.
      skill(14, 30, Client.xpForLevel(30)); // no gain
      // Makes at least a second pass, which the rate bounds below rely on.
      Thread.sleep(1000);
      press();
      long elapsed = System.currentTimeMillis() - before;

      assertEquals(List.of(), shown("No experience gained yet"::equals));
      assertEquals(List.of("Attack", "Woodcutting", "Fishing"), shown(Arrays.asList(SkillNames.names)::contains));
      // Woodcutting shows 25, the rise from its first xp, not the sum of the two packets, 10 + 25.
      assertEquals(List.of("Gained: 20", "Gained: 25", "Gained: 100"), shown(t -> t.startsWith("Gained: ")));
      int woodcuttingLeft = Client.xpForLevel(41) - woodcutting - 25;
      // Fishing at 100 xp with 74 left puts level 3 at 174 xp.
      assertEquals(List.of("0 xp left", woodcuttingLeft + " xp left", "74 xp left"), shown(t -> t.endsWith(" xp left")));
      // gains of the last size (15 for woodcutting) still needed; none past level 99
      assertEquals(List.of("Gains to level: 0", "Gains to level: " + (woodcuttingLeft + 14) / 15, "Gains to level: 1"),
            shown(t -> t.startsWith("Gains to level: ")));
      // fishing: 17 of the 91 xp from level 2 to 3
      assertEquals(List.of("Lvl 99", "Lvl 40", "Lvl 2"), shown(t -> t.startsWith("Lvl ")));
      // Per mille, truncated, then divided by 10: fishing's 17 / 91 is 186.8‰, shown as 18.6%.
      assertEquals(List.of("100.0%", (25 + 100) * 1000 / (Client.xpForLevel(41) - Client.xpForLevel(40)) / 10.0 + "%", "18.6%"),
            shown(t -> t.endsWith("%")));
      // 25 xp in at least a second and at most the time elapsed, per hour
      int rate = Integer.parseInt(shown(t -> t.endsWith(" xp/hr")).get(1).replace(" xp/hr", ""));
      // The upper bound, 25 × 3600, is the rate if exactly one second had passed.
      assertTrue(rate >= 25 * 3_600_000L / elapsed && rate <= 25 * 3_600, rate + " xp/hr");
   }

   @Test
   void xpLeftAndGainsToLevelStopAtLevel99AndAreNeverNegative() {
      SkillTracker tracker = new SkillTracker(14, 1000);
      tracker.setLevelBounds(99, 1);
      Client.skillState.xp[14] = 98;
      // past level 99's xp before the level is raised: nothing left, not less
      Client.skillState.experience[14] = Client.xpForLevel(99) + 10;
      // Both texts are clamped to 0 and never go negative.
      assertEquals("0", tracker.getXpLeftText());
      assertEquals("0", tracker.getTimeToLevelText());
   }
}
