package unnamed;

/**
 * A point in 3D space that a Matrix4 can move.
 */
public final class Vector3 {
    private float x;
    private float y;
    private float z;

    /** Scratch copy of the matrix read by transform. */
    private final float[] matrix = new float[16];

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Replaces this point with M * p (column vector, translation
     * included), the way a Matrix4 moves a translated ball.
     */
    public final void transform(Matrix4 m) {
        m.getMatrix(matrix);
        float nx = matrix[0] * x + matrix[1] * y + matrix[2] * z + matrix[3];
        float ny = matrix[4] * x + matrix[5] * y + matrix[6] * z + matrix[7];
        float nz = matrix[8] * x + matrix[9] * y + matrix[10] * z + matrix[11];
        x = nx;
        y = ny;
        z = nz;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final float getZ() {
        return z;
    }
}
