/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Graphics3D. No renderer is rebuilt:
 * bindTarget, releaseTarget, setCamera and render draw nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private int lightCount;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    /** Returns the light's index. */
    public int addLight(Light light, Transform transform) {
        return lightCount++;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
