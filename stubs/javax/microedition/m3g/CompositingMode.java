/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.CompositingMode: keeps the blending mode it is
 * given, blends nothing.
 */
package javax.microedition.m3g;

public class CompositingMode {
    private int blending = 68; // REPLACE, the JSR 184 default

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        this.blending = mode;
    }
}
