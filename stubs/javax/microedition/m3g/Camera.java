/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Camera: keeps the projection it is given,
 * projects nothing.
 */
package javax.microedition.m3g;

public class Camera {
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
