package net.runelite.client.plugins.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Client;
import app.render2.SoftwareCanvas;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import settings.SettingsIO;

/**
 * The screen buffer presented as the game loop presents it, SoftwareCanvas.paint, onto a canvas
 * whose graphics draw into an image: through the GL program while a GPU renderer is on, else by
 * the software presenter. Runs under a display (xvfb-run) with OpenGL (Mesa's, there).
 */
class GpuPresenterTest {

   static final int W = 765, H = 503;
   /** What the canvas shows. */
   static final BufferedImage shown = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
   static SoftwareCanvas buffer;

   @TempDir
   static Path home;

   @BeforeAll
   static void client() {
      System.setProperty("user.home", home.toString());
      Client.instance = new Client();
      // built while a GPU renderer is on, as at a start with it saved on
      Client.instance.setRenderEnabled(true, false);
      // Paints land in the image, so assertShown can compare them.
      buffer = new SoftwareCanvas(W, H, new Canvas() {
         @Override
         public Graphics getGraphics() {
            return shown.createGraphics();
         }
      }, false);
   }

   @BeforeEach
   void softwareAndABlankCanvas() {
      Client.instance.setRenderEnabled(false, false);
      Client.instance.setRenderEnabled(false, true);
      // Closes any GL window left by an earlier test, so window is 0 at the start.
      GpuPlugin.stop();
      Client.instance.chatMessages.clear();
      fill(0);
      Graphics graphics = shown.createGraphics();
      // Clears what an earlier test showed, so only a new paint can pass assertShown.
      graphics.fillRect(0, 0, W, H);
      graphics.dispose();
   }

   /** A pattern that differs from pixel to pixel in every channel, different for each seed. */
   static void fill(int seed) {
      for (int i = 0; i < W * H; i++) {
         // Wrapping multiply then >>> 8 leaves 24 bits: seed 0, i = 1 gives 0x9e3779b1 >>> 8 =
         // 0x9e3779.
         buffer.pixels[i] = (i + seed) * 0x9e3779b1 >>> 8;
      }
   }

   static void assertShown() {
      for (int y = 0; y < H; y++) {
         for (int x = 0; x < W; x++) {
            // getRGB returns the alpha byte too; only the colour is compared.
            assertEquals(buffer.pixels[y * W + x], shown.getRGB(x, y) & 0xffffff, "pixel " + x + ", " + y);
         }
      }
   }

   @Test
   void aFrameDrawnThroughTheGlProgramComesBackWithTheSamePixels() {
      fill(1);
      Client.instance.setRenderEnabled(true, false);
      buffer.paint(0, 0);
      // A window handle shows the GL path was taken.
      assertNotEquals(0, GpuPlugin.window);
      assertTrue(Client.instance.usesPixelBuffer(), String.valueOf(Client.instance.chatMessages));
      assertShown();
      // the next frame through the same program
      fill(2);
      // Same program, new pixels: the second frame must not show the first.
      buffer.paint(0, 0);
      assertShown();
   }

   @Test
   void switchingOffReturnsToTheSoftwarePresenter() {
      Client.instance.setRenderEnabled(true, true);
      buffer.paint(0, 0);
      assertNotEquals(0, GpuPlugin.window);
      Client.instance.setRenderEnabled(false, true);
      fill(3);
      buffer.paint(0, 0);
      // Turning the renderer off closes the GL window.
      assertEquals(0, GpuPlugin.window);
      assertShown();
   }

   @Test
   void aProgramThatFailsToBuildKeepsTheSoftwarePresenterAndTheSettingOff() throws Exception {
      GpuPlugin.fragmentShader = "broken.glsl";
      try {
         // The broken shader must fail the build with ShaderException.
         assertThrows(ShaderException.class, () -> GpuPlugin.start(W, H));
         GpuPlugin.stop();
         fill(4);
         Client.instance.setRenderEnabled(true, false);
         SettingsIO.saveGpuSettings(); // ticked on, as the toggle saves it
         buffer.paint(0, 0);
      } finally {
         // Restored even on failure, so the other tests can build the program.
         GpuPlugin.fragmentShader = "fragment.glsl";
      }
      assertFalse(Client.instance.usesPixelBuffer());
      assertEquals(0, GpuPlugin.window);
      assertTrue(Client.instance.chatMessages.getFirst().startsWith("GPU renderer off: "), Client.instance.chatMessages.getFirst());
      assertShown();
      // saved off, so the next start does not try again
      assertTrue(Files.readString(home.resolve(".gameclient/settings/gpu_settings.json")).contains("\"gpuEnabled\": false"));
   }
}
