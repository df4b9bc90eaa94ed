/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.VertexArray: keeps the values it is given
 * (componentSize 1 stores bytes, 2 stores shorts).
 */
package javax.microedition.m3g;

public class VertexArray {
    private final int numComponents;
    private final byte[] bytes;
    private final short[] shorts;

    /**
     * Unlike M3G, which throws IllegalArgumentException for bad sizes, this stub checks nothing.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numComponents = numComponents;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(values, 0, shorts, firstVertex * numComponents, numVertices * numComponents);
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        System.arraycopy(values, 0, bytes, firstVertex * numComponents, numVertices * numComponents);
    }
}
