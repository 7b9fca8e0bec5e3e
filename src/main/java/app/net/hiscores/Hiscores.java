package app.net.hiscores;

import app.api.ApiClient;
import app.cache.SkillNames;
import app.playerpanel.SkillPanel;

import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The hiscore record of the player last looked up. The record is the web API's answer:
 * "overall" and one entry of "skills" per skill id, each with "rank", "level" and "xp".
 */
public final class Hiscores {

   /**
    * Written only on the Swing thread, by show. While it is null, every getter below throws.
    */
   private static Map<String, Object> player;

   public static Map<String, Object> getPlayer() {
      return player;
   }

   /**
    * Fetches the player's record off the Swing thread, then shows it in the hiscores panel.
    */
   public static void lookup(String name) {
      // Each lookup gets its own thread. If lookups overlap, the one whose fetch ends last is
      // shown.
      new Thread(() -> {
         Map<String, Object> record = ApiClient.fetchHighscores(name);
         // player is set on the event thread, the same thread that updates the panel.
         SwingUtilities.invokeLater(() -> show(record));
      }).start();
   }

   private static void show(Map<String, Object> record) {
      // The web API answers no record both for an unknown player and when it cannot be reached.
      if (record == null) {
         player = null;
         SkillPanel.setSkillTitle("No hiscores found for that name");
         return;
      }
      player = record;
      // One level per skill name; the record must list at least that many skills.
      int[] levels = new int[SkillNames.names.length];
      for (int skill = 0; skill < levels.length; skill++) {
         levels[skill] = getLevel(skill);
      }
      // The overall level comes from the record, not from a sum of the levels.
      SkillPanel.showSkillDetails(0, (int) value(overall(), "level"), (int) getOverallXp(), getLevel(0), levels, levels);
   }

   private static Map<?, ?> overall() {
      return (Map<?, ?>) player.get("overall");
   }

   private static Map<?, ?> skill(int skill) {
      return (Map<?, ?>) ((List<?>) player.get("skills")).get(skill);
   }

   private static long value(Map<?, ?> entry, String key) {
      // Any Number type is accepted; a missing key throws NullPointerException.
      return ((Number) entry.get(key)).longValue();
   }

   public static Object getOverallRank() {
      return value(overall(), "rank");
   }

   public static long getOverallXp() {
      return value(overall(), "xp");
   }

   public static int getLevel(int skill) {
      return (int) value(skill(skill), "level");
   }

   public static int getSkillXp(int skill) {
      // The cast keeps only the low 32 bits.
      return (int) value(skill(skill), "xp");
   }

   public static long getSkillRank(int skill) {
      return value(skill(skill), "rank");
   }

   /**
    * The skill shown at a place in the panel's grid: the grid lists the skills in id order.
    */
   public static int getSkillIndex(int position) {
      return position;
   }
}
