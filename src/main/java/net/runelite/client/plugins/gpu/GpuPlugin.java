package net.runelite.client.plugins.gpu;

import app.Client;
import app.playerpanel.SettingsTab;
import app.render2.BufferedCanvas;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import net.runelite.client.plugins.gpu.template.Template;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import settings.SettingsIO;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33C.*;

/**
 * The GPU renderer plugin. isGpuEnabled says whether the GPU renderer is switched on: the
 * settings list shows it as the GPU toggle and SettingsIO saves it as gpuEnabled.
 * <p>
 * While it or the HD renderer is on, present shows each frame of the screen buffer through a GL
 * program; the models are still drawn by the software rasterizer.
 */
public final class GpuPlugin {

    public static boolean isGpuEnabled;

    /** The program's stages: GLSL files that Template loads from beside this class. */
    static String vertexShader = "vertex.glsl";
    static String fragmentShader = "fragment.glsl";

    /** The hidden GLFW window that holds the GL context, 0 while there is none. */
    static long window;
    /** Where the drawn frame is read back to. */
    private static BufferedImage frame;
    /** GLFW's errors, printed on stderr; set with the first context. */
    private static GLFWErrorCallback errors;

    /**
     * Holds only statics and is never instantiated.
     */
    private GpuPlugin() {
    }

    /**
     * While a GPU renderer is on, draws the buffer through the GL program onto graphics at (x, y)
     * and returns true. The context is made on the first such frame, for the buffer's size, and
     * lives on the calling thread: the game loop's, which paints. Otherwise returns false, for the
     * software presenter to draw: when the renderers are off (the context is then released), or
     * when no context can be made or the program does not build, which switches them off with the
     * reason in the chat.
     */
    public static boolean present(BufferedCanvas buffer, Graphics graphics, int x, int y) {
        // Checked on every frame; stop does nothing while there is no context, so the off path
        // costs little.
        if (!Client.instance.usesPixelBuffer()) {
            stop();
            return false;
        }
        try {
            // Made once; window stays nonzero until stop.
            if (window == 0) {
                start(buffer.width, buffer.height);
            }
            // The whole buffer is uploaded each frame. BGRA with 8_8_8_8_REV reads each int as
            // 0xAARRGGBB, the layout of an int RGB pixel.
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, buffer.width, buffer.height, 0, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV, buffer.pixels);
            // Four vertices as a strip make two triangles, the quad the texture is drawn on.
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
            // Reads straight into frame's own int array, in the same packing as the upload, so the
            // drawImage below shows this frame.
            glReadPixels(0, 0, buffer.width, buffer.height, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV,
                    ((DataBufferInt) frame.getRaster().getDataBuffer()).getData());
        } catch (ShaderException | RuntimeException | LinkageError e) {
            // Released first, so nothing of the failed context is left.
            stop();
            // Switches both renderers off, so later frames take the off path instead of making a
            // context again every frame.
            Client.instance.setRenderEnabled(false, false);
            Client.instance.setRenderEnabled(false, true);
            // kept off, as a user's untick is
            SettingsIO.saveGpuSettings();
            SettingsIO.saveHdSettings();
            String message = "GPU renderer off: " + e.getMessage();
            System.err.println(message);
            Client.instance.sendMessage(message, 0, "");
            // The settings list is Swing, so it is refreshed on the event thread to show the
            // toggles off.
            EventQueue.invokeLater(SettingsTab.Feature::refreshAll);
            return false;
        }
        graphics.drawImage(frame, x, y, null);
        return true;
    }

    /**
     * Makes the GL context and the program that draws a w x h buffer, as a texture, into a
     * framebuffer of that size.
     */
    static void start(int w, int h) throws ShaderException {
        // Set only once and kept in a static, so it survives stop and later starts.
        if (errors == null) {
            errors = GLFWErrorCallback.createPrint(System.err).set();
        }
        // Called on every start, since stop terminates GLFW; GLFW may be initialised again after
        // that.
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW could not start");
        }
        glfwDefaultWindowHints();
        // Hidden: the result is drawn on the game's canvas, not in this window.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        window = glfwCreateWindow(w, h, "GPU", 0, 0);
        if (window == 0) {
            // window is left at 0, and the exception reaches present's catch, which switches the
            // renderers off.
            glfwTerminate();
            throw new IllegalStateException("no OpenGL 3.3 context");
        }
        glfwMakeContextCurrent(window);
        // Needs the context made current above, and must come before any other GL call on this
        // thread.
        GL.createCapabilities();
        // A framebuffer of its own, as a hidden window's pixels need not be kept. The viewport
        // starts at the window's size, which is the buffer's.
        glBindFramebuffer(GL_FRAMEBUFFER, glGenFramebuffers());
        int colour = glGenRenderbuffers();
        glBindRenderbuffer(GL_RENDERBUFFER, colour);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, w, h);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, colour);
        // A core context draws only with a vertex array bound: this one is empty, as the vertex
        // shader makes the quad's corners itself.
        glBindVertexArray(glGenVertexArrays());
        glBindTexture(GL_TEXTURE_2D, glGenTextures());
        // Nearest filtering: the texture and the framebuffer are the same size, so each pixel is
        // copied without blending.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        // A ShaderException here leaves window set; present's catch calls stop, which releases it.
        int program = new Shader()
                .add(GL_VERTEX_SHADER, vertexShader)
                .add(GL_FRAGMENT_SHADER, fragmentShader)
                .compile(new Template());
        glUseProgram(program);
        // Pixel (px, py) goes to (2px / w - 1, 2py / h - 1): the buffer's first row at the bottom,
        // where glReadPixels starts, so the frame reads back top row first.
        float[] projection = Mat4.translate(-1, -1, 0);
        // For w = 765, px 0 maps to -1 and px 765 to 2 * 765 / 765 - 1 = 1.
        Mat4.mul(projection, Mat4.scale(2f / w, 2f / h, 1));
        glUniformMatrix4fv(glGetUniformLocation(program, "projection"), false, projection);
        // TYPE_INT_RGB ignores the alpha byte that glReadPixels writes into its int array.
        frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }

    /** Releases the context, with the window and all made in it. */
    static void stop() {
        if (window != 0) {
            // window goes back to 0 so the next present makes a new context; frame and errors are
            // kept.
            glfwTerminate();
            window = 0;
        }
    }
}
