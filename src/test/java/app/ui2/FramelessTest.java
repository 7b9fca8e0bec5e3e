/*
 * Starts the launcher with the "noframe" argument under a temporary home and checks that the game
 * canvas then sits in its own game window, 765 pixels wide and titled with the configured title,
 * while no launcher frame instance is set; it reuses the polling and component search of
 * MainFrameTest.
 */
package app.ui2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import client.window.GameCanvas;
import client.window.GameFrame;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under a display (xvfb-run), in a JVM of its own. */
class FramelessTest {

   @Test
   void noframeOpensTheComponentInItsOwnWindow(@TempDir Path home) throws Exception {
      // Must be set before main, so the start writes its data under the temporary folder.
      System.setProperty("user.home", home.toString());
      MainFrame.main(new String[] {"noframe"});
      // Polls every 25 ms, for at most about ten seconds, until the client exists and a game
      // window is showing.
      MainFrameTest.await(() -> Client.instance != null && List.of(Frame.getFrames()).stream()
            .anyMatch(f -> f instanceof GameFrame && f.isShowing()));
      GameFrame frame = (GameFrame) List.of(Frame.getFrames()).stream().filter(f -> f instanceof GameFrame).findFirst().get();
      GameCanvas canvas = MainFrameTest.find(frame, GameCanvas.class, c -> true).get(0);
      assertEquals(765, canvas.getWidth());
      assertTrue(frame.getTitle().startsWith(app.Config.title));
      assertNull(MainFrame.instance);
   }
}
