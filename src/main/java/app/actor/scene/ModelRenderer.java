package app.actor.scene;

/**
 * A hardware renderer that models hand their faces to when the client draws with the GPU. It
 * takes the same arguments as Model.render: the orientation (0..2047), the camera's pitch and yaw
 * sine and cosine (scaled by 65536), the model's position relative to the camera, and its
 * picking tag.
 */
public interface ModelRenderer {

    /**
     * x, y and z are already relative to the camera, so the renderer must not subtract the camera
     * position again.
     */
    void draw(Model model, int orientation, int pitchSin, int pitchCos, int yawSin, int yawCos, int x, int y, int z, long tag);
}
