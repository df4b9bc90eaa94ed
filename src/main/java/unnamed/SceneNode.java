package unnamed;

/**
 * Holds the game camera and sets up its projection and placement.
 */
public final class SceneNode {

    private final Camera camera = new Camera();

    /** Scratch view direction for setLookAt. */
    private final float[] direction = new float[3];

    /** Returns the camera Renderer3D draws with. */
    public final Camera getCamera() {
        return camera;
    }

    /**
     * Sets a perspective projection; the aspect ratio comes from the
     * current Viewport.
     */
    public final void setPerspective(float near, float far, float fovDegrees) {
        float aspect = (float) Viewport.width / (float) Viewport.height;
        camera.node.setPerspective(fovDegrees, aspect, near, far);
    }

    /**
     * Places the camera at eye, looking at the point target, with the
     * given up vector.
     */
    public final void setLookAt(float[] eye, float[] target, float[] up) {
        // Matrix4.lookAt takes a view direction, not a point.
        direction[0] = target[0] - eye[0];
        direction[1] = target[1] - eye[1];
        direction[2] = target[2] - eye[2];
        camera.transform.lookAt(eye, direction, up);
    }
}
