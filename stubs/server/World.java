/*
 * Stands in for the game server's world: instead of running one, it reads FOLDER/world.txt at each
 * login and encodes what the file describes as the packets a session sends, and it walks the
 * local player one tile per game tick toward the tile of the last walk request.
 *
 * world.txt's lines are written out in the README ("Starting the stand-ins"). Right after the login
 * the session sends 10 for the local player, 11 for each player, 12 for each npc, 20 for each
 * object, 22 for each item, 24 for each tab and 26 for each items line, in file order; an "at"
 * line is sent at game tick TICK (600 ms each, 0 at the login).
 *
 * Packets as built here are the opcode byte and the payload (GameServer ciphers the opcode and
 * puts the u16 size between), values big-endian:
 *   10 local player: u16 index, u8 plane 0.
 *   11 player: u16 index, u16 x, u16 y, then the appearance block app.actor.Player.decode reads:
 *      u8 gender, u8 torso kit 0, u8 leg kit 0, u8 0, 12 slots (u8 0 or u16), 5 u8 colours, 7 u16
 *      sequences, i64 name in base 37 (app.cache.NumberFormatter.encode), u8 head icon 0, 3 x u8 0.
 *   12 npc: u16 index, u16 definition, u16 x, u16 y.
 *   13 steps: u8 kind (0 player, 1 npc), u16 index, u8 n, n x (u8 direction 0-7, u8 run).
 *   14 animation: u8 kind, u16 index, u16 sequence (65535 none), u8 delay.
 *   15 hit: u8 kind, u16 index, what Actor.updateSlots reads (1, 0, u8 splat, u16 damage, 0) and
 *      what Actor.readEffects reads (1, u8 bar, u16 0, u8 width).
 *   16 spot anim: u8 kind, u16 index, what Actor.updateHitSplats reads (1, 0, u16 little-endian
 *      spot anim, i32 height << 16 | delay).
 *   17 varp: u16 id, i32 value.   18 skill: u8 id, u8 level, i32 xp.   19 message: text, byte 10.
 *   20 object added or replaced: u16 definition, u8 type, u8 rotation, u16 x, u16 y, u8 plane.
 *   21 object removed: u8 type, u16 x, u16 y, u8 plane.
 *   22 ground item: u16 item, i32 amount, u16 x, u16 y.   23 ground item removed: u16 item, u16 x,
 *      u16 y.
 *   24 side tab: u8 tab, u16 interface.   25 open interface: u16 interface (65535 closes).
 *   26 container items: u16 component, u8 n, n x (u16 item + 1 (0 empty), i32 amount).
 *   27 the smelting dialog opens in the chat box: no payload.
 *   29 a dialogue opens in the chat box: u16 interface (65535 closes); keys 1-5 choose its options.
 *   28 a player's rank (player.rank.PlayerRank.forId): u16 index, u8 rank id; sent before the npcs.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class World {

   /** Tile offsets of directions 0-7, as app.actor.Actor.setStep reads them. */
   private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
   private static final int[] DY = {1, 1, 1, 0, 0, -1, -1, -1};

   /** The packets sent right after the login, in order. */
   final List<byte[]> start = new ArrayList<>();
   private final Map<Integer, List<byte[]>> timed = new HashMap<>();
   /** The local player's index (-1: none), its tile and the tile it walks to (x -1: none). */
   private int local = -1;
   private int x;
   private int y;
   private int targetX = -1;
   private int targetY;

   /** Reads the file; a missing file is an empty world. */
   static World read(Path file, String localName) throws IOException {
      World world = new World();
      List<byte[]> npcs = new ArrayList<>();
      List<byte[]> objects = new ArrayList<>();
      List<byte[]> items = new ArrayList<>();
      List<byte[]> tabs = new ArrayList<>();
      List<byte[]> containers = new ArrayList<>();
      for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
         String[] f = line.trim().split("\\s+");
         if (f[0].isEmpty() || f[0].startsWith("#")) {
            continue;
         }
         try {
            switch (f[0]) {
               case "player" -> world.player(f, line.trim().split("\\s+", 9), localName);
               case "npc" -> npcs.add(new Out(12).put("2", i(f[1]), i(f[2]), i(f[3]), i(f[4])).toByteArray());
               case "object" -> objects.add(object(f, 1));
               case "item" -> items.add(item(f, 1));
               case "tab" -> tabs.add(tab(f, 1));
               case "rank" -> npcs.add(0, new Out(28).put("21", i(f[1]), i(f[2])).toByteArray());
               case "items" -> containers.add(container(f, 1));
               case "at" -> world.timed.computeIfAbsent(i(f[1]), t -> new ArrayList<>()).add(timed(f, line.trim().split("\\s+", 4)));
               default -> throw new IllegalArgumentException();
            }
         } catch (RuntimeException e) {
            System.out.println("world.txt: skipped " + line);
         }
      }
      world.start.addAll(npcs);
      world.start.addAll(objects);
      world.start.addAll(items);
      world.start.addAll(tabs);
      world.start.addAll(containers);
      return world;
   }

   private void player(String[] f, String[] named, String localName) {
      int[] slots = ints(f[5], 12);
      Out p = new Out(11).put("2", i(f[1]), i(f[2]), i(f[3])).put("1", i(f[4]), 0, 0, 0);
      for (int s : slots) {
         if (s > 0 && s < 256) {
            throw new IllegalArgumentException();
         }
         p.put(s == 0 ? "1" : "2", s);
      }
      long name = base37(local < 0 ? localName : named.length > 8 ? named[8] : "");
      p.put("1", ints(f[6], 5)).put("2", ints(f[7], 7)).put("4", (int) (name >> 32), (int) name).put("1", 0, 0, 0, 0);
      if (local < 0) {
         start.add(new Out(10).put("21", i(f[1]), 0).toByteArray());
         local = i(f[1]);
         x = i(f[2]);
         y = i(f[3]);
      }
      start.add(p.toByteArray());
   }

   /** The packet of an "at" line; message is the line split into 4 (its text the last). */
   private static byte[] timed(String[] f, String[] message) {
      return switch (f[2]) {
         case "step" -> {
            int[] dirs = ints(f[5], -1);
            Out p = new Out(13).put("121", kind(f[3]), i(f[4]), dirs.length);
            for (int d : dirs) {
               if (d < 0 || d > 7) {
                  throw new IllegalArgumentException();
               }
               p.put("1", d, f.length > 6 && f[6].equals("run") ? 1 : 0);
            }
            yield p.toByteArray();
         }
         case "anim" -> new Out(14).put("1221", kind(f[3]), i(f[4]), i(f[5]), f.length > 6 ? i(f[6]) : 0).toByteArray();
         case "hit" -> new Out(15).put("121112111211", kind(f[3]), i(f[4]), 1, 0, i(f[5]), i(f[6]), 0, 1, i(f[7]), 0, i(f[8])).toByteArray();
         case "spot" -> new Out(16).put("1211l4", kind(f[3]), i(f[4]), 1, 0, i(f[5]), i(f[6]) << 16 | i(f[7])).toByteArray();
         case "varp" -> new Out(17).put("24", i(f[3]), i(f[4])).toByteArray();
         case "skill" -> new Out(18).put("114", i(f[3]), i(f[4]), i(f[5])).toByteArray();
         case "message" -> {
            Out p = new Out(19);
            p.writeBytes(message[3].getBytes(Charset.forName("windows-1252")));
            yield p.put("1", 10).toByteArray();
         }
         case "object" -> object(f, 3);
         case "item" -> item(f, 3);
         case "tab" -> tab(f, 3);
         case "open" -> new Out(25).put("2", i(f[3])).toByteArray();
         case "close" -> new Out(25).put("2", 65535).toByteArray();
         case "smelt" -> new Out(27).toByteArray();
         case "dialogue" -> new Out(29).put("2", i(f[3])).toByteArray();
         case "items" -> container(f, 3);
         case "remove" -> switch (f[3]) {
            case "object" -> new Out(21).put("1221", range(f[4], 22), i(f[5]), i(f[6]), f.length > 7 ? i(f[7]) : 0).toByteArray();
            case "item" -> new Out(23).put("2", i(f[4]), i(f[5]), i(f[6])).toByteArray();
            default -> throw new IllegalArgumentException();
         };
         default -> throw new IllegalArgumentException();
      };
   }

   /** Packet 20 of the fields ID TYPE ROTATION X Y [PLANE] from f[at]. */
   private static byte[] object(String[] f, int at) {
      int plane = f.length > at + 5 ? i(f[at + 5]) : 0;
      return new Out(20).put("211221", i(f[at]), range(f[at + 1], 22), range(f[at + 2], 3), i(f[at + 3]), i(f[at + 4]), plane).toByteArray();
   }

   /** Packet 22 of the fields ID AMOUNT X Y from f[at]. */
   private static byte[] item(String[] f, int at) {
      return new Out(22).put("2422", i(f[at]), i(f[at + 1]), i(f[at + 2]), i(f[at + 3])).toByteArray();
   }

   /** Packet 24 of the fields TAB INTERFACE from f[at]. */
   private static byte[] tab(String[] f, int at) {
      return new Out(24).put("12", range(f[at], 14), i(f[at + 1])).toByteArray();
   }

   /** Packet 26 of the fields COMPONENT ID:AMOUNT,... from f[at], an empty slot "-". */
   private static byte[] container(String[] f, int at) {
      String[] slots = f[at + 1].split(",");
      if (slots.length > 255) {
         throw new IllegalArgumentException();
      }
      Out p = new Out(26).put("21", i(f[at]), slots.length);
      for (String s : slots) {
         int[] slot = s.equals("-") ? new int[] {-1, 0} : ints(s.replace(':', ','), 2);
         p.put("24", slot[0] + 1, slot[1]);
      }
      return p.toByteArray();
   }

   synchronized void walkTo(int tileX, int tileY) {
      targetX = tileX;
      targetY = tileY;
   }

   /**
    * The packets due at this game tick: the "at" lines of this tick, then one step of the local
    * player toward its target (diagonal while both axes differ), the local tile following both.
    */
   synchronized List<byte[]> tick(int tick) {
      List<byte[]> due = new ArrayList<>(timed.getOrDefault(tick, List.of()));
      for (byte[] p : due) {
         if (p[0] == 13 && p[1] == 0 && ((p[2] & 0xff) << 8 | p[3] & 0xff) == local) {
            for (int n = 0; n < (p[4] & 0xff); n++) {
               x += DX[p[5 + 2 * n]];
               y += DY[p[5 + 2 * n]];
            }
         }
      }
      for (int d = 0; d < 8 && local >= 0 && targetX >= 0; d++) {
         if (DX[d] == Integer.signum(targetX - x) && DY[d] == Integer.signum(targetY - y)) {
            due.add(new Out(13).put("1211", 0, local, 1, d, 0).toByteArray());
            x += DX[d];
            y += DY[d];
            break;
         }
      }
      if (x == targetX && y == targetY) {
         targetX = -1;
      }
      return due;
   }

   private static int kind(String s) {
      return switch (s) {
         case "player" -> 0;
         case "npc" -> 1;
         default -> throw new IllegalArgumentException();
      };
   }

   private static int i(String s) {
      return Integer.parseInt(s);
   }

   /** A number 0-max. */
   private static int range(String s, int max) {
      int value = i(s);
      if (value < 0 || value > max) {
         throw new IllegalArgumentException();
      }
      return value;
   }

   /** Comma-separated numbers, exactly n of them unless n is -1. */
   private static int[] ints(String csv, int n) {
      int[] values = Arrays.stream(csv.split(",")).mapToInt(World::i).toArray();
      if (n >= 0 && values.length != n) {
         throw new IllegalArgumentException();
      }
      return values;
   }

   /** Base 37, first character most significant: a-z 1-26, 0-9 27-36, anything else 0 (space). */
   private static long base37(String name) {
      long value = 0;
      for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
         value = value * 37 + (c >= 'a' && c <= 'z' ? c - 'a' + 1 : c >= '0' && c <= '9' ? c - '0' + 27 : 0);
      }
      return value;
   }

   /** A packet being built: the opcode byte, then values. */
   private static final class Out extends ByteArrayOutputStream {

      Out(int opcode) {
         write(opcode);
      }

      /**
       * Writes each value with the width of its letter in format, the last letter serving the
       * rest: 1, 2 or 4 bytes big-endian, l 2 bytes little-endian.
       */
      Out put(String format, int... values) {
         for (int v = 0; v < values.length; v++) {
            char c = format.charAt(Math.min(v, format.length() - 1));
            if (c == 'l') {
               write(values[v]);
               write(values[v] >> 8);
               continue;
            }
            for (int b = c - '1'; b >= 0; b--) {
               write(values[v] >> 8 * b);
            }
         }
         return this;
      }
   }
}
