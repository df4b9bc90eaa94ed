/*
 * Keeps one global viewport rectangle in static fields, which start at origin 0,0 with size 100 by
 * 100 and change through setViewport, and reads the M3G version system property.
 */
package unnamed;

public final class Viewport {
    public static int originX = 0;
    public static int originY = 0;
    public static int width = 100;
    public static int height = 100;
    public static boolean flag = false;

    // the x argument is ignored; originX is always reset to 0
    public static void setViewport(int x, int originY, int width, int height) {
        Viewport.originX = 0;
        Viewport.originY = originY;
        Viewport.width = width;
        Viewport.height = height;
    }

    /**
     * Returns null when the runtime defines no such property, since System.getProperty does so for
     * unknown keys.
     */
    public static String getM3gVersion() {
        return System.getProperty("microedition.m3g.version");
    }
}
