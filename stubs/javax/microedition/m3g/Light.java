/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Light: keeps what it is given, lights nothing.
 */
package javax.microedition.m3g;

public class Light {
    public static final int AMBIENT = 128;

    private int mode = 129; // DIRECTIONAL, the JSR 184 default
    private float intensity = 1.0f;

    public Light() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
