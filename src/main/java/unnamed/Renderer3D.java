package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;

/**
 * Renders meshes with M3G using the camera of the assigned scene.
 */
public final class Renderer3D {

    /**
     * Graphics3D is a singleton, so the lights and the bound target are shared with every other
     * user.
     */
    private Graphics3D graphics3D = Graphics3D.getInstance();
    private SceneNode scene;

    public Renderer3D() {
        // Single ambient light.
        final Light light = new Light();
        light.setMode(Light.AMBIENT);
        light.setIntensity(2.0f);

        // Each new Renderer3D adds another light to the shared instance.
        graphics3D.addLight(light, null);
    }

    /** Binds the given render target. */
    public final void bindTarget(Object image) {
        // Binds without a depth buffer. Calls to renderScene must come between this and
        // releaseTarget.
        graphics3D.bindTarget(image, false, 0);
    }

    /** Unbinds the current render target. */
    public final void releaseTarget() {
        graphics3D.releaseTarget();
    }

    /**
     * Renders a mesh with the given transform matrix,
     * using the camera of the current scene.
     */
    public final void renderScene(BaseMesh renderable, Matrix4 matrix) {

        // setScene must be called first. The camera is set again on every call.
        final Camera camera = scene.getCamera();
        graphics3D.setCamera(camera.node, (Transform) camera.transform.getTransform());

        final Appearance appearance = (Appearance) renderable.getRenderState().getAppearance();

        final MeshBuffers mesh = (MeshBuffers) renderable.getMesh();
        graphics3D.render(mesh.vertices, mesh.indices, appearance, (Transform) matrix.getTransform());
    }

    /**
     * Assigns the scene whose camera is used for rendering.
     */
    public final void setScene(SceneNode scene) {
        this.scene = scene;
    }

    /** Returns the current scene. */
    public final SceneNode getScene() {
        return scene;
    }
}
