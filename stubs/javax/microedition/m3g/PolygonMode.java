/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.PolygonMode: keeps the culling, shading and
 * perspective correction it is given, draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode {
    private int culling = 160; // CULL_BACK, the JSR 184 default
    private int shading = 165; // SHADE_SMOOTH, the JSR 184 default
    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setCulling(int mode) {
        this.culling = mode;
    }

    public void setShading(int mode) {
        this.shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        this.perspectiveCorrection = enable;
    }
}
