/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.VertexBuffer: keeps the arrays, scales, biases
 * and default colour it is given, draws nothing.
 */
package javax.microedition.m3g;

public class VertexBuffer {
    private VertexArray positions;
    private float positionScale = 1.0f;
    private float[] positionBias;
    private VertexArray normals;
    private VertexArray colors;
    private final VertexArray[] texCoords = new VertexArray[4];
    private final float[] texCoordScales = new float[4];
    private final float[][] texCoordBiases = new float[4][];
    private int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    /**
     * Unlike M3G, which throws IllegalArgumentException unless positions have three components,
     * this stub stores any array unchecked.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : bias.clone();
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        this.texCoordScales[index] = scale;
        this.texCoordBiases[index] = bias == null ? null : bias.clone();
    }

    public void setDefaultColor(int argb) {
        this.defaultColor = argb;
    }
}
