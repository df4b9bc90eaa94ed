/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Transform: real 4x4 float matrix math
 * (the game's board rotations run on it through unnamed.Matrix4). Stored row-major as in
 * get/set(float[16]); column vectors, a point p maps to M*p, translation in elements 3, 7, 11.
 */
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * T(tx, ty, tz). */
    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 16; r += 4) {
            m[r + 3] += m[r] * tx + m[r + 1] * ty + m[r + 2] * tz;
        }
    }

    /** this = this * R, R a counter-clockwise rotation of angle degrees about (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        float[] r = {
            x * x * t + c,     x * y * t - z * s, x * z * t + y * s, 0.0f,
            y * x * t + z * s, y * y * t + c,     y * z * t - x * s, 0.0f,
            z * x * t - y * s, z * y * t + x * s, z * z * t + c,     0.0f,
            0.0f,              0.0f,              0.0f,              1.0f
        };
        postMultiply(r);
    }

    /** this = this * transform. */
    public void postMultiply(Transform transform) {
        postMultiply(transform.m);
    }

    private void postMultiply(float[] b) {
        float[] out = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                out[row * 4 + col] = sum;
            }
        }
        System.arraycopy(out, 0, m, 0, 16);
    }
}
