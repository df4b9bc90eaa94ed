package unnamed;

/**
 * The game camera as Renderer3D reads it: an M3G camera for the
 * projection and its camera-to-world transform.
 */
public final class Camera {

    /** Projection; SceneNode.setPerspective sets it. */
    public final javax.microedition.m3g.Camera node = new javax.microedition.m3g.Camera();

    /** Camera-to-world transform; SceneNode.setLookAt builds it. */
    public final Matrix4 transform = new Matrix4();
}
