/*
 * Exercises the archive download path against a local GameServer. setUp writes group files into a
 * shared folder laid out as archive/group/file. load gives the client a fresh update-server
 * connection, opens the archives and ticks the game loop until a condition holds. The first test
 * shows three things across sessions: groups are fetched once, then read from the disk cache under
 * the per-test home, and a changed group is fetched again on its own. The other tests cover
 * retrying after a refused connection, and SocketConnection sending queued bytes before it closes.
 */
package app.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import app.Config;
import app.cache.network.Js5Client;
import app.network.ConnectionManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import net.io.SocketConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.GameServer;

/** Loads archives as the game loop does (Client.openArchives, Client.tick) from the update-server stand-in. */
class CacheDownloadTest {

   @TempDir
   static Path folder;
   /**
    * Seeded with 7 so every run writes the same bytes; static because the first test changes
    * big[0] and assertFiles compares against it.
    */
   static byte[] big = new byte[1500];

   @BeforeAll
   static void setUp() throws Exception {
      // Makes the client connect over loopback to the GameServer each test starts on port 50000.
      Config.js5Host = "127.0.0.1";
      new Random(7).nextBytes(big);
      write("2/0.gz/0", "hello world".getBytes(StandardCharsets.UTF_8));
      write("13/1.bz2/0", big);
      write("13/2/0", new byte[] {1});
      write("13/2/1", new byte[] {2, 2});
      write("13/2/5", new byte[] {5, 5, 5});
   }

   static void write(String file, byte[] bytes) throws Exception {
      // Files.write does not create missing directories; it overwrites an existing file, which is
      // how the first test changes group 13/1.
      Files.createDirectories(folder.resolve(file).getParent());
      Files.write(folder.resolve(file), bytes);
   }

   /** A new session of the game loop: a fresh update-server client and archive loaders. */
   static void load(BooleanSupplier done) throws Exception {
      // A new client and reset connection state make a session after a closed server begin like a
      // fresh start, with nothing left over from the previous socket.
      Client.js5Client = new Js5Client();
      ConnectionManager.resetConnectionState();
      Client.openArchives();
      // At most 3000 ticks with 5 ms sleeps, about 15 seconds, stopping early once done holds; the
      // assertion below fails the test if it never did.
      for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
         Client.tick();
         Thread.sleep(5);
      }
      assertTrue(done.getAsBoolean());
   }

   /**
    * Covers one file from each single-file group and file 5 of group 13/2, whose ids 0, 1, 5 leave
    * a gap.
    */
   static void assertFiles() {
      assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), Archives.CONFIGS.getFile(0, 0));
      assertArrayEquals(big, Archives.FONTS.getFile(1, 0));
      assertArrayEquals(new byte[] {5, 5, 5}, Archives.FONTS.getFile(2, 5));
   }

   /** Each test starts with an empty disk cache. */
   static void emptyCache(Path home) {
      System.setProperty("user.home", home.toString());
      // Cleared so the data path is resolved again under the new home rather than reused from an
      // earlier test.
      app.storage.DataPaths.dataFile = null;
   }

   @Test
   void groupsDownloadThenComeFromDiskAndOnlyAChangedGroupIsFetchedAgain(@TempDir Path home) throws Exception {
      emptyCache(home);
      // served records each archive/group request in order; 255/255 is the index of indexes.
      try (GameServer server = GameServer.start(folder, 50000)) {
         load(() -> Client.loadPercent() == 100);
         assertFiles();
         assertTrue(server.served.containsAll(List.of("255/255", "255/2", "2/0", "13/1", "13/2")));
      }
      // Same home and no emptyCache, so every group is on disk and the master index is the only
      // request.
      try (GameServer server = GameServer.start(folder, 50000)) {
         load(() -> Client.loadPercent() == 100);
         assertFiles();
         assertEquals(List.of("255/255"), server.served);
      }
      // One changed byte makes archive 13's index differ for group 1 only; waiting for 13/1 as
      // well keeps the served-list check independent of whether loadPercent reaches 100 first.
      big[0]++;
      write("13/1.bz2/0", big);
      try (GameServer server = GameServer.start(folder, 50000)) {
         load(() -> Client.loadPercent() == 100 && server.served.contains("13/1"));
         assertFiles();
         assertEquals(List.of("255/255", "255/13", "13/1"), server.served);
      }
   }

   @Test
   void aMissingServerIsReportedAndRetriedUntilItAnswers(@TempDir Path home) throws Exception {
      emptyCache(home);
      // Cleared so the wait below is met only by this session's report.
      Client.reporter.error = null;
      load(() -> "js5connect".equals(Client.reporter.error));
      // The client is not restarted: the same session must retry, reach 100 and clear its own
      // error.
      try (GameServer server = GameServer.start(folder, 50000)) {
         for (int i = 0; i < 3000 && (Client.loadPercent() < 100 || Client.reporter.error != null); i++) {
            Client.tick();
            Thread.sleep(5);
         }
         assertEquals(100, Client.loadPercent());
         assertEquals(null, Client.reporter.error);
         assertFiles();
      }
   }

   @Test
   void bytesQueuedWhileEarlierOnesAreWrittenAreSentBeforeTheConnectionCloses() throws Exception {
      ByteArrayOutputStream sent = new ByteArrayOutputStream();
      CountDownLatch writing = new CountDownLatch(1);
      AtomicReference<Thread> closer = new AtomicReference<>();
      // Bulk writes block until the closing thread is WAITING, holding the first chunk in flight
      // while the second is queued and close runs.
      OutputStream out = new OutputStream() {
         @Override
         public void write(int b) {
            sent.write(b);
         }

         @Override
         public void write(byte[] b, int off, int len) {
            writing.countDown();
            // the first bytes are still on their way when more are queued and the close waits
            while (closer.get() == null || closer.get().getState() != Thread.State.WAITING) {
               Thread.onSpinWait();
            }
            sent.write(b, off, len);
         }
      };
      // Never connected; only its streams are used, and input is always empty.
      Socket socket = new Socket() {
         @Override
         public InputStream getInputStream() {
            return InputStream.nullInputStream();
         }

         @Override
         public OutputStream getOutputStream() {
            return out;
         }
      };
      SocketConnection connection = new SocketConnection(socket, 40000, 5000);
      connection.write(new byte[] {1, 2}, 0, 2);
      // The main thread reaches this point, so write hands bytes to another thread; awaiting makes
      // the next write queue behind one already in progress.
      writing.await();
      connection.write(new byte[] {3, 4}, 0, 2);
      closer.set(new Thread(connection::close));
      closer.get().start();
      // Bounded so a close that never returns fails on the assertion instead of hanging.
      closer.get().join(5000);
      assertArrayEquals(new byte[] {1, 2, 3, 4}, sent.toByteArray());
   }
}
