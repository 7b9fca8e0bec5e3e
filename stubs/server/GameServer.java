/*
 * Stands in for the game server: its update service, the JS5 file server the client downloads its
 * cache from (app.network.ConnectionManager connects, app.cache.network.Js5Client speaks the rest),
 * and its login service with the game session that follows.
 *
 * It packs a cache from a folder of plain files each time it starts, so an edited file is served
 * with a new CRC and version and the client fetches that group again:
 *
 *   FOLDER/<archive>/<group>[-<name>][.gz|.bz2]/<file>[-<name>]
 *
 * <archive> is an archive id 0-254, <group> a group id and <file> a file id, both 0-65535; each file
 * holds that file's bytes. A group folder ending in ".gz" is sent gzip-compressed, one ending in
 * ".bz2" bzip2-compressed, any other uncompressed. A group with one file is that file's bytes; a
 * group with several is their bytes in file-id order followed by the size table the client
 * splits it with (one chunk). An optional "-<name>" gives a group or file a name (matched without
 * regard to case); an archive with any name gets a named reference table, where files without a
 * name have the name "". Empty group folders and anything else not matching are skipped with a
 * warning.
 *
 * Each archive gets a format-6 reference table with, per group, the CRC of its container and a
 * version that is a hash of the group's contents. The master index (255/255) lists CRC and
 * version of the table of every archive 0-254; an archive without a folder gets an empty table.
 *
 * Groups are sent without the 2-byte version trailer of the disk cache: the client appends it
 * from the version in the table when it stores the group (ArchiveLoader.storeGroup).
 *
 * Login: a client connecting to a game port sends u8 16, then the RSA block of Packet.encodeRsa
 * (u8 length, bytes) around: u8 10, four i32 ISAAC seeds, name and password as Packet.writeCString.
 * The answer is u8 2 (logged in) or 3 (wrong name or password, unknown or empty name, bad check
 * byte; then closed). Accounts are the lines "name password" of FOLDER/accounts.txt, read at each
 * login (names without regard to case; blank lines and lines starting with # skipped). After 2 the
 * client sends packets [u8 (opcode + its ISAAC value) & 0xff][u8 size][payload], decoded with an
 * IsaacCipher of the same seeds: 1 click (i32 widget), 2 command (CString), 3 select (i32 widget),
 * 4 make (i32 item, i32 amount), 5 walk (u16 tile x, u16 tile y), 6 chat (CString), 7 option
 * (u8 kind, u16 id, u16 tile x, u16 tile y, CString option). Logins, packets and logouts go to
 * stdout and to the log list.
 *
 * The session sends the world of FOLDER/world.txt, read at each login (World says how), as packets
 * [u8 (opcode + ISAAC) & 0xff][u16 size][payload], ciphered with a second IsaacCipher of the same
 * seeds, one at a time: first the players, npcs, objects and items, then at each game tick (600 ms,
 * on a timer thread of the session) the events due and, after a walk request, one step of the
 * local player toward its tile.
 *
 * Start: java server.GameServer FOLDER [PORT]   (on 127.0.0.1; JS5 on PORT, 50000 by default, the
 * port the client dials; logins on 43594, the default world, and 43595, the staff world).
 * GameServer.start(folder, js5Port, gamePorts...) does the same from a test (0 picks free ports;
 * gamePort() tells the first game port).
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

import app.io.Packet;
import app.random.IsaacCipher;

public final class GameServer implements Closeable {

   /** The revision the client sends in its handshake (ConnectionManager.pollConnection). */
   public static final int REVISION = 221;
   /** Each request answered, as "archive/group", in order. */
   public final List<String> served = new CopyOnWriteArrayList<>();
   /** Each login, packet and logout, as printed: "login NAME accepted", "NAME: click 29402", "logout NAME". */
   public final List<String> log = new CopyOnWriteArrayList<>();

   private static final Pattern GROUP = Pattern.compile("(\\d{1,5})(?:-(.*?))?(\\.gz|\\.bz2)?");
   private static final Pattern FILE = Pattern.compile("(\\d{1,5})(?:-(.*))?");

   /** Containers by request key (archive << 16 | group), 255/255 being the master index. */
   private final Map<Integer, byte[]> containers;
   private final ServerSocket listener;
   private final Path folder;
   private final List<ServerSocket> gameListeners;
   private final Set<Socket> open = ConcurrentHashMap.newKeySet();

   private GameServer(Map<Integer, byte[]> containers, ServerSocket listener, Path folder, List<ServerSocket> gameListeners) {
      this.containers = containers;
      this.listener = listener;
      this.folder = folder;
      this.gameListeners = gameListeners;
   }

   public static void main(String[] args) throws IOException {
      if (args.length < 1) {
         System.err.println("usage: java server.GameServer FOLDER [PORT]");
         System.exit(2);
      }
      start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 50000, 43594, 43595);
   }

   /**
    * Packs the folder and serves it on 127.0.0.1:js5Port, and logins on 127.0.0.1 at each of
    * gamePorts (0 picks a free port); close() stops it all.
    */
   public static GameServer start(Path folder, int js5Port, int... gamePorts) throws IOException {
      Map<Integer, byte[]> containers = pack(folder);
      ServerSocket listener = new ServerSocket(js5Port, 50, InetAddress.getLoopbackAddress());
      List<ServerSocket> gameListeners = new ArrayList<>();
      for (int port : gamePorts) {
         gameListeners.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
      }
      GameServer server = new GameServer(containers, listener, folder, gameListeners);
      new Thread(() -> server.acceptLoop(listener, server::serve), "js5-accept").start();
      System.out.println("Update service stand-in on 127.0.0.1:" + server.port() + " serving " + folder);
      for (ServerSocket g : gameListeners) {
         new Thread(() -> server.acceptLoop(g, server::login), "login-accept").start();
         System.out.println("Login service stand-in on 127.0.0.1:" + g.getLocalPort());
      }
      return server;
   }

   public int port() {
      return listener.getLocalPort();
   }

   /** The first game port. */
   public int gamePort() {
      return gameListeners.get(0).getLocalPort();
   }

   @Override
   public void close() throws IOException {
      listener.close();
      for (ServerSocket g : gameListeners) {
         g.close();
      }
      for (Socket s : open) {
         s.close();
      }
   }

   // ---- packing ----

   static Map<Integer, byte[]> pack(Path folder) throws IOException {
      if (!Files.isDirectory(folder)) {
         throw new IOException("No cache folder " + folder);
      }
      Map<Integer, byte[]> out = new HashMap<>();
      ByteArrayOutputStream master = new ByteArrayOutputStream();
      DataOutputStream m = new DataOutputStream(master);
      byte[] emptyTable = null;
      for (int archive = 0; archive < 255; archive++) {
         File dir = folder.resolve(Integer.toString(archive)).toFile();
         byte[] table;
         if (dir.isDirectory()) {
            table = packArchive(archive, dir, out);
         } else {
            table = emptyTable != null ? emptyTable : (emptyTable = packArchive(archive, null, out));
         }
         out.put(255 << 16 | archive, table);
         m.writeInt(crc(table, table.length));
         m.writeInt(tableVersion(table));
      }
      // The master index is read uncompressed at 5 + 8 * archive (Js5Client.resolveIndex).
      out.put(255 << 16 | 255, container(0, master.toByteArray()));
      return out;
   }

   /** Packs the groups of one archive folder (null: none) and returns its table's container. */
   private static byte[] packArchive(int archive, File dir, Map<Integer, byte[]> out) throws IOException {
      TreeMap<Integer, Group> groups = new TreeMap<>();
      File[] entries = dir == null ? new File[0] : dir.listFiles();
      for (File g : entries) {
         Matcher gm = GROUP.matcher(g.getName());
         if (!g.isDirectory() || !gm.matches() || Integer.parseInt(gm.group(1)) > 65535) {
            System.out.println("skipped " + g + ": not a group folder <id>[-<name>][.gz|.bz2]");
            continue;
         }
         Group group = new Group();
         group.name = gm.group(2);
         int compression = gm.group(3) == null ? 0 : gm.group(3).equals(".bz2") ? 1 : 2;
         for (File f : g.listFiles()) {
            Matcher fm = FILE.matcher(f.getName());
            if (!f.isFile() || !fm.matches() || Integer.parseInt(fm.group(1)) > 65535) {
               System.out.println("skipped " + f + ": not a file <id>[-<name>]");
               continue;
            }
            group.files.put(Integer.parseInt(fm.group(1)), Files.readAllBytes(f.toPath()));
            group.fileNames.put(Integer.parseInt(fm.group(1)), fm.group(2));
         }
         if (group.files.isEmpty()) {
            System.out.println("skipped " + g + ": no files");
            continue;
         }
         byte[] payload = groupPayload(group);
         group.container = container(compression, payload);
         group.crc = crc(group.container, group.container.length);
         group.version = crc(payload, payload.length);
         groups.put(Integer.parseInt(gm.group(1)), group);
         out.put(archive << 16 | Integer.parseInt(gm.group(1)), group.container);
      }
      if (dir != null) {
         System.out.println("archive " + archive + ": " + groups.size() + " groups");
      }
      return container(0, referenceTable(groups));
   }

   /** One file as it is; several as their bytes then one chunk of size deltas and the chunk count. */
   private static byte[] groupPayload(Group group) throws IOException {
      if (group.files.size() == 1) {
         return group.files.firstEntry().getValue();
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (byte[] f : group.files.values()) {
         out.write(f);
      }
      int previous = 0;
      for (byte[] f : group.files.values()) {
         out.writeInt(f.length - previous);
         previous = f.length;
      }
      out.writeByte(1);
      return bytes.toByteArray();
   }

   /** The table CacheArchive.readIndex reads, format 6, its version a hash of the rest. */
   private static byte[] referenceTable(TreeMap<Integer, Group> groups) throws IOException {
      boolean named = false;
      for (Group g : groups.values()) {
         named |= g.name != null || g.fileNames.values().stream().anyMatch(n -> n != null);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(6);
      out.writeInt(0); // table version, filled in below
      out.writeByte(named ? 1 : 0);
      out.writeShort(groups.size());
      int previous = 0;
      for (int id : groups.keySet()) {
         out.writeShort(id - previous);
         previous = id;
      }
      if (named) {
         for (Group g : groups.values()) {
            out.writeInt(nameHash(g.name));
         }
      }
      for (Group g : groups.values()) {
         out.writeInt(g.crc);
      }
      for (Group g : groups.values()) {
         out.writeInt(g.version);
      }
      for (Group g : groups.values()) {
         out.writeShort(g.files.size());
      }
      for (Group g : groups.values()) {
         previous = 0;
         for (int id : g.files.keySet()) {
            out.writeShort(id - previous);
            previous = id;
         }
      }
      if (named) {
         for (Group g : groups.values()) {
            for (String name : g.fileNames.values()) {
               out.writeInt(nameHash(name));
            }
         }
      }
      byte[] table = bytes.toByteArray();
      int version = crc(table, table.length) & 0x7fffffff;
      table[1] = (byte) (version >> 24);
      table[2] = (byte) (version >> 16);
      table[3] = (byte) (version >> 8);
      table[4] = (byte) version;
      return table;
   }

   /** What app.cache.NumberFormatter.hash gives for the lower-cased name: String.hashCode. */
   private static int nameHash(String name) {
      return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
   }

   private static int tableVersion(byte[] container) {
      // Our tables are uncompressed: 5 container bytes, the format byte, then the version.
      return (container[6] & 0xff) << 24 | (container[7] & 0xff) << 16 | (container[8] & 0xff) << 8 | container[9] & 0xff;
   }

   /**
    * u8 compression (0 none, 1 bzip2 without its 4-byte "BZh9" header, 2 gzip), i32 length of
    * the data, i32 unpacked length unless uncompressed, the data.
    */
   private static byte[] container(int compression, byte[] payload) throws IOException {
      byte[] data = payload;
      if (compression != 0) {
         ByteArrayOutputStream packed = new ByteArrayOutputStream();
         try (OutputStream z = compression == 1 ? new BZip2CompressorOutputStream(packed, 9) : new GZIPOutputStream(packed)) {
            z.write(payload);
         }
         data = packed.toByteArray();
         if (compression == 1) {
            data = Arrays.copyOfRange(data, 4, data.length);
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(compression);
      out.writeInt(data.length);
      if (compression != 0) {
         out.writeInt(payload.length);
      }
      out.write(data);
      return bytes.toByteArray();
   }

   private static int crc(byte[] data, int length) {
      CRC32 crc = new CRC32();
      crc.update(data, 0, length);
      return (int) crc.getValue();
   }

   private static final class Group {
      String name;
      final TreeMap<Integer, byte[]> files = new TreeMap<>();
      final Map<Integer, String> fileNames = new TreeMap<>();
      byte[] container;
      int crc;
      int version;
   }

   // ---- serving ----

   private void acceptLoop(ServerSocket listener, Consumer<Socket> handler) {
      while (!listener.isClosed()) {
         try {
            Socket s = listener.accept();
            open.add(s);
            Thread t = new Thread(() -> {
               try {
                  handler.accept(s);
               } finally {
                  open.remove(s);
               }
            }, "client-" + s.getPort());
            t.setDaemon(true);
            t.start();
         } catch (IOException e) {
            // closed
         }
      }
   }

   private void serve(Socket s) {
      String who = "client " + s.getPort();
      try (s) {
         DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
         OutputStream out = s.getOutputStream();
         int op = in.read();
         if (op != 15) {
            System.out.println(who + ": opcode " + op + " is not served, closed");
            return;
         }
         int revision = in.readInt();
         int status = revision == REVISION ? 0 : 6; // 6: out of date
         out.write(status);
         out.flush();
         System.out.println(who + ": connected, revision " + revision + ", status " + status);
         if (status != 0) {
            return;
         }
         ArrayDeque<Integer> urgent = new ArrayDeque<>();
         ArrayDeque<Integer> prefetch = new ArrayDeque<>();
         int[] key = {0};
         while (true) {
            // Wait for a request only when none is queued; urgent ones are answered first.
            if (urgent.isEmpty() && prefetch.isEmpty()) {
               readRequest(in, urgent, prefetch, key);
            }
            while (in.available() > 0) {
               readRequest(in, urgent, prefetch, key);
            }
            if (!urgent.isEmpty()) {
               send(out, urgent.poll(), true, key[0]);
            } else if (!prefetch.isEmpty()) {
               send(out, prefetch.poll(), false, key[0]);
            }
         }
      } catch (EOFException e) {
         System.out.println(who + ": closed");
      } catch (IOException e) {
         System.out.println(who + ": closed (" + e.getMessage() + ")");
      }
   }

   /** One 4-byte frame: u8 op, u24 value. */
   private static void readRequest(DataInputStream in, ArrayDeque<Integer> urgent, ArrayDeque<Integer> prefetch, int[] key) throws IOException {
      int op = in.readUnsignedByte();
      int value = in.readUnsignedByte() << 16 | in.readUnsignedShort();
      switch (op) {
         case 0 -> prefetch.add(value);
         case 1 -> urgent.add(value);
         case 4 -> { // [4][u8 key][u16 0]: XOR every byte sent from now on
            key[0] = value >> 16;
            System.out.println("xor key " + key[0]);
         }
         default -> { } // 2/3: logged in/out
      }
   }

   /**
    * The container minus its first 5 bytes, after an 8-byte header (u8 archive, u16 group, u8
    * compression, i32 length), cut into 512-byte blocks of which each after the first starts with
    * 0xFF; every byte XORed with the key.
    */
   private void send(OutputStream out, int request, boolean urgent, int xor) throws IOException {
      int archive = request >> 16;
      int group = request & 0xffff;
      byte[] c = containers.get(request);
      if (c == null) {
         System.out.println("not found " + archive + "/" + group + (urgent ? " urgent" : " prefetch") + ", not answered");
         return;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(c.length + 8 + c.length / 511);
      bytes.write(archive);
      bytes.write(group >> 8);
      bytes.write(group);
      for (int i = 0; i < c.length; i++) {
         if (bytes.size() % 512 == 0) {
            bytes.write(0xff);
         }
         bytes.write(c[i]);
      }
      byte[] frame = bytes.toByteArray();
      if (xor != 0) {
         for (int i = 0; i < frame.length; i++) {
            frame[i] ^= xor;
         }
      }
      out.write(frame);
      out.flush();
      System.out.println("served " + archive + "/" + group + (urgent ? " urgent" : " prefetch") + ", " + c.length + " bytes");
      served.add(archive + "/" + group);
   }

   // ---- login and game session ----

   private void login(Socket s) {
      try (s) {
         DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
         int op = in.readUnsignedByte();
         if (op != 16) {
            System.out.println("client " + s.getPort() + ": opcode " + op + " is not a login, closed");
            return;
         }
         byte[] block = new byte[in.readUnsignedByte()];
         in.readFully(block);
         int[] seeds = new int[4];
         String name = "";
         String password = null;
         try {
            Packet plain = new Packet(new BigInteger(block).modPow(RsaKey.PRIVATE_EXPONENT, RsaKey.MODULUS).toByteArray());
            if (plain.readUnsignedByte() == 10) {
               for (int i = 0; i < 4; i++) {
                  seeds[i] = plain.readInt();
               }
               name = plain.readCString();
               password = plain.readCString();
            }
         } catch (RuntimeException e) {
            // not a block of our key: refused
         }
         boolean accepted = !name.isEmpty() && password != null && password.equals(accounts().get(name.toLowerCase(Locale.ROOT)));
         log("login " + name + (accepted ? " accepted" : " refused"));
         s.getOutputStream().write(accepted ? 2 : 3);
         if (accepted) {
            try {
               play(name, s, in, new IsaacCipher(seeds), new IsaacCipher(seeds));
            } finally {
               log("logout " + name);
            }
         }
      } catch (IOException e) {
         // closed
      }
   }

   /** FOLDER/accounts.txt as lower-case name to password, read at each login. */
   private Map<String, String> accounts() throws IOException {
      Map<String, String> accounts = new HashMap<>();
      Path file = folder.resolve("accounts.txt");
      for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
         String[] f = line.trim().split("\\s+");
         if (f.length == 2 && !f[0].startsWith("#")) {
            accounts.put(f[0].toLowerCase(Locale.ROOT), f[1]);
         }
      }
      return accounts;
   }

   /**
    * Sends the world and its game ticks, and logs the client's packets, [u8 (opcode + ISAAC) &
    * 0xff][u8 size][payload], until it closes.
    */
   private void play(String name, Socket socket, DataInputStream in, IsaacCipher cipher, IsaacCipher sendCipher) throws IOException {
      World world = World.read(folder.resolve("world.txt"), name);
      socket.setTcpNoDelay(true); // a packet leaves when sent, not with the next
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      for (byte[] packet : world.start) {
         send(out, sendCipher, packet);
      }
      ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
         Thread t = new Thread(r, "ticks-" + name);
         t.setDaemon(true);
         return t;
      });
      int[] tick = {0};
      timer.scheduleAtFixedRate(() -> {
         try {
            for (byte[] packet : world.tick(tick[0]++)) {
               send(out, sendCipher, packet);
            }
         } catch (IOException e) {
            throw new UncheckedIOException(e); // ends the timer
         }
      }, 0, 600, TimeUnit.MILLISECONDS);
      try {
         for (int b; (b = in.read()) != -1; ) {
            int opcode = (b - cipher.nextValue()) & 0xff;
            byte[] payload = new byte[in.readUnsignedByte()];
            in.readFully(payload);
            Packet p = new Packet(payload);
            log(name + ": " + switch (opcode) {
               case 1 -> "click " + p.readInt();
               case 2 -> "command " + p.readCString();
               case 3 -> "select " + p.readInt();
               case 4 -> "make " + p.readInt() + " " + p.readInt();
               case 5 -> {
                  int x = p.readUnsignedShort();
                  int y = p.readUnsignedShort();
                  world.walkTo(x, y);
                  yield "walk " + x + " " + y;
               }
               case 6 -> "chat " + p.readCString();
               case 7 -> {
                  int kind = p.readUnsignedByte();
                  int id = p.readUnsignedShort();
                  int x = p.readUnsignedShort();
                  int y = p.readUnsignedShort();
                  yield "option " + p.readCString() + " kind " + kind + " id " + id + " at " + x + " " + y;
               }
               default -> "unknown " + opcode + " " + payload.length;
            });
         }
      } finally {
         timer.shutdownNow();
      }
   }

   /** [u8 (opcode + ISAAC) & 0xff][u16 size][payload] of a packet World built, one at a time. */
   private static void send(DataOutputStream out, IsaacCipher cipher, byte[] packet) throws IOException {
      synchronized (out) {
         out.writeByte(packet[0] + cipher.nextValue());
         out.writeShort(packet.length - 1);
         out.write(packet, 1, packet.length - 1);
         out.flush();
      }
   }

   private void log(String line) {
      System.out.println(line);
      log.add(line);
   }
}
