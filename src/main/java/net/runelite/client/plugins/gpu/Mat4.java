/*
 * Builds 4x4 matrices as 16-float arrays in column-major order, so a translation sits in elements
 * 12 to 14, and multiplies them in place. Each builder returns a new array, while mul overwrites
 * its first argument with the product. Angles are in radians, since they go straight to Math.sin
 * and Math.cos.
 */
package net.runelite.client.plugins.gpu;

public class Mat4 {
    private Mat4() {
    }

    public static float[] identity() {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    public static float[] scale(float x, float y, float z) {
        return new float[]{
                x, 0, 0, 0,
                0, y, 0, 0,
                0, 0, z, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Column-major layout: applied to the point (0, 0, 0, 1), translate(1, 2, 3) gives (1, 2, 3,
     * 1).
     */
    public static float[] translate(float x, float y, float z) {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                x, y, z, 1
        };
    }

    public static float[] rotateX(float angle) {
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);

        return new float[]{
                1, 0, 0, 0,
                0, c, s, 0,
                0, -s, c, 0,
                0, 0, 0, 1
        };
    }

    public static float[] rotateY(float angle) {
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);

        return new float[]{
                c, 0, -s, 0,
                0, 1, 0, 0,
                s, 0, c, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Scales x by 2 / w and y by -2 / h, flipping y. Element 11 copies the input z into the output
     * w, and element 14 sets the output z to 2n times the input w, so after the divide z becomes
     * 2n / z.
     */
    public static float[] projection(float w, float h, float n) {
        return new float[]{
                2 / w, 0, 0, 0,
                0, -2 / h, 0, 0,
                0, 0, 0, 1,
                0, 0, n * 2, 0
        };
    }

    /**
     * Replaces a with a times b: a[col*4+row] becomes the sum over k of a[k*4+row] * b[col*4+k]. b
     * is copied into locals first and each row of a is read before it is written, so passing the
     * same array as both arguments squares it correctly.
     */
    public static void mul(float[] a, float[] b) {
        float m0 = b[0];
        float m1 = b[1];
        float m2 = b[2];
        float m3 = b[3];
        float m4 = b[4];
        float m5 = b[5];
        float m6 = b[6];
        float m7 = b[7];
        float m8 = b[8];
        float m9 = b[9];
        float m10 = b[10];
        float m11 = b[11];
        float m12 = b[12];
        float m13 = b[13];
        float m14 = b[14];
        float m15 = b[15];

        // Row 0 of a lives at indices 0, 4, 8 and 12; the next three blocks repeat this for rows 1
        // to 3.
        float n11 = a[0], n12 = a[4], n13 = a[8], n14 = a[12];
        a[0] = n11 * m0 + n12 * m1 + n13 * m2 + n14 * m3;
        a[4] = n11 * m4 + n12 * m5 + n13 * m6 + n14 * m7;
        a[8] = n11 * m8 + n12 * m9 + n13 * m10 + n14 * m11;
        a[12] = n11 * m12 + n12 * m13 + n13 * m14 + n14 * m15;

        n11 = a[1];
        n12 = a[5];
        n13 = a[9];
        n14 = a[13];
        a[1] = n11 * m0 + n12 * m1 + n13 * m2 + n14 * m3;
        a[5] = n11 * m4 + n12 * m5 + n13 * m6 + n14 * m7;
        a[9] = n11 * m8 + n12 * m9 + n13 * m10 + n14 * m11;
        a[13] = n11 * m12 + n12 * m13 + n13 * m14 + n14 * m15;

        n11 = a[2];
        n12 = a[6];
        n13 = a[10];
        n14 = a[14];
        a[2] = n11 * m0 + n12 * m1 + n13 * m2 + n14 * m3;
        a[6] = n11 * m4 + n12 * m5 + n13 * m6 + n14 * m7;
        a[10] = n11 * m8 + n12 * m9 + n13 * m10 + n14 * m11;
        a[14] = n11 * m12 + n12 * m13 + n13 * m14 + n14 * m15;

        n11 = a[3];
        n12 = a[7];
        n13 = a[11];
        n14 = a[15];
        a[3] = n11 * m0 + n12 * m1 + n13 * m2 + n14 * m3;
        a[7] = n11 * m4 + n12 * m5 + n13 * m6 + n14 * m7;
        a[11] = n11 * m8 + n12 * m9 + n13 * m10 + n14 * m11;
        a[15] = n11 * m12 + n12 * m13 + n13 * m14 + n14 * m15;
    }
}
