package app.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.Client;
import app.actor.scene.Model;
import app.render2.Rasterizer;
import org.junit.jupiter.api.Test;

class ViewportTest {

    @Test
    void mouseAtScreenCentrePicksTheModelDrawnThere() {
        Rasterizer.renderState.width = 512;
        Rasterizer.renderState.height = 334;
        // Must follow the size: the centre becomes (256, 167), the point setCamera is given below.
        Rasterizer.renderState.recalcCenter();
        Client.instance = new Client();
        // Turned a quarter to the side and pitched 45 degrees down, so yaw and pitch differ.
        Client.instance.cameraYaw = 512;
        Client.instance.pitch = 256;
        // Must follow the yaw and pitch assignments, so the look is computed from them.
        Client.updateLook();

        // A translucent cube 100 wide, reported on its bounding box alone.
        Model cube = new Model(8, 0, 0, (byte) 0);
        cube.vertexCount = 8;
        for (int v = 0; v < 8; v++) {
            cube.getVertexX()[v] = (v & 1) == 0 ? -50 : 50;
            cube.getVertexY()[v] = (v & 2) == 0 ? -50 : 50;
            cube.getVertexZ()[v] = (v & 4) == 0 ? -50 : 50;
        }
        cube.translucent = true;

        // With this yaw and pitch, the offset (-1000, 1000, 0) lies straight ahead of the camera,
        // at the centre of the screen.
        Viewport.setCamera(Rasterizer.renderState.centerX, Rasterizer.renderState.centerY);
        // Pitch comes from the tables at 256 and yaw from the tables at 512, matching the camera
        // set above.
        cube.render(0, Rasterizer.sinTable[256], Rasterizer.cosTable[256], Rasterizer.sinTable[512], Rasterizer.cosTable[512],
                -1000, 1000, 0, 7L);

        assertEquals(1, Viewport.eventCount);
        // The key given to render is the one the pick records.
        assertEquals(7L, Viewport.events[0]);
    }
}
