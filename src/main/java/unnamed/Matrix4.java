package unnamed;

import javax.microedition.m3g.Transform;

/**
 * Wrapper around an M3G transform: reset, translate, rotate,
 * set/get matrix and look-at.
 */
public final class Matrix4 {

    /** Storage for the matrix built by lookAt. */
    protected float[] matrix = new float[16];

    /** Right vector saved by lookAt. */
    private float[] right = new float[3];

    /** Normalized up vector saved by lookAt. */
    private float[] forward = new float[3];

    /** Underlying M3G transform. */
    private Transform transform = null;

    public Matrix4() {
        transform = new Transform();
    }

    // Matrix operations

    public final void reset() {
        transform.setIdentity();
    }

    /**
     * Pre-multiplies, giving T * current, so the translation is applied after the existing
     * transform.
     */
    public final void translate(float x, float y, float z) {
        Transform t = new Transform();
        t.postTranslate(x, y, z);
        t.postMultiply(transform);
        transform.set(t);
    }

    public final void rotateX(float degrees) {
        Transform t = new Transform();
        t.postRotate(degrees, 1.0f, 0.0f, 0.0f);
        t.postMultiply(transform);
        transform.set(t);
    }

    public final void rotateZ(float degrees) {
        Transform t = new Transform();
        t.postRotate(degrees, 0.0f, 0.0f, 1.0f);
        t.postMultiply(transform);
        transform.set(t);
    }

    /** Post-multiplies a rotation about X instead of pre-multiplying. */
    public final void rotateXLocal(float degrees) {
        transform.postRotate(degrees,1.0f,0.0f,0.0f);
    }

    /** Post-multiplies a rotation about Z instead of pre-multiplying. */
    public final void rotateZLocal(float degrees) {
        transform.postRotate(degrees, 0.0f, 0.0f, 1.0f);
    }

    public final void setMatrix(float[] m) {
        transform.set(m);
    }

    public final void copyFrom(Matrix4 src) {
        transform.set(src.transform);
    }

    /**
     * Returns the live Transform; Renderer3D casts it and hands it to M3G.
     */
    public final Object getTransform() {
        return transform;
    }

    /**
     * out must hold 16 floats in row-major order.
     */
    public final void getMatrix(float[] out) {
        transform.get(out);
    }

    public final String toString() {
        float[] m = new float[16];
        getMatrix(m);
        return m[0] + " " + m[1] + " " + m[2] + " " + m[3] + "\n" +
               m[4] + " " + m[5] + " " + m[6] + " " + m[7] + "\n" +
               m[8] + " " + m[9] + " " + m[10] + " " + m[11] + "\n" +
               m[12] + " " + m[13] + " " + m[14] + " " + m[15];
    }

    /**
     * Builds a LookAt matrix and stores it directly.
     *
     * @param eye     Eye position [x, y, z].
     * @param target  View direction [x, y, z].
     * @param up      Up vector [x, y, z].
     */
    public final void lookAt(float[] eye, float[] target, float[] up) {

        // Forward vector = normalize(target).
        float dxF = (float)(1.0 / Math.sqrt(target[0] * target[0] + target[1] * target[1] + target[2] * target[2]));
        float fx = target[0] * dxF;
        float fy = target[1] * dxF;
        float fz = target[2] * dxF;

        // Normalize up.
        float dxR = (float)(1.0 / Math.sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]));
        float ux = up[0] * dxR;
        float uy = up[1] * dxR;
        float uz = up[2] * dxR;

        // Right vector = forward x up.
        float rx = fy * uz - fz * uy;
        float ry = fz * ux - fx * uz;
        float rz = fx * uy - fy * ux;

        // Normalize right.
        float magR = (float)(1.0 / Math.sqrt(rx * rx + ry * ry + rz * rz));
        rx *= magR; ry *= magR; rz *= magR;

        // Save the right vector and the normalized up vector.
        right[0] = rx; right[1] = ry; right[2] = rz;
        forward[0] = ux; forward[1] = uy; forward[2] = uz;

        // Recompute up = right x forward.
        float cuX = ry * fz - rz * fy;
        float cuY = rz * fx - rx * fz;
        float cuZ = rx * fy - ry * fx;

        // M3G reads the array row-major. The columns are right, recomputed up, negated forward and
        // the eye position, so the camera looks down its -Z.
        matrix[0] = rx;  matrix[1] = cuX; matrix[2] = -fx; matrix[3] = eye[0];
        matrix[4] = ry;  matrix[5] = cuY; matrix[6] = -fy; matrix[7] = eye[1];
        matrix[8] = rz;  matrix[9] = cuZ; matrix[10] = -fz; matrix[11] = eye[2];
        matrix[12] = 0f; matrix[13] = 0f; matrix[14] = 0f;  matrix[15] = 1f;

        transform.set(matrix);
    }
}
