package app.cache.math;

/**
 * A 4x4 float transform kept column by column: data[column * 4 + row], so the translation sits
 * in data[12..14] and a point (x, y, z) maps to (data[0] x + data[4] y + data[8] z + data[12],
 * ...). A new matrix is the identity.
 */
public final class Matrix {

   /**
    * Column-major order. Code that reads it as row-major gets the transpose, with the translation
    * in the bottom row.
    */
   public final float[] data = new float[16];

   public Matrix() {
      setIdentity();
   }

   public final void setIdentity() {
      // Zeroing first clears any earlier translation and off-diagonal terms before the diagonal is
      // set.
      setZero();
      data[0] = 1.0F;
      data[5] = 1.0F;
      data[10] = 1.0F;
      data[15] = 1.0F;
   }

   public final void setZero() {
      for (int i = 0; i < 16; i++) {
         data[i] = 0.0F;
      }
   }

   /**
    * A uniform scale by factor about the origin.
    */
   public final void setScale(float factor) {
      // Starts from the identity, so any earlier rotation or translation is dropped.
      setIdentity();
      data[0] = factor;
      data[5] = factor;
      data[10] = factor;
   }

   public final void set(Matrix other) {
      System.arraycopy(other.data, 0, data, 0, 16);
   }

   /**
    * Scales by (scaleX, scaleY, scaleZ), turns about Z, then X, then Y by the given radians (the
    * order the project's frame rotations use), then moves by (x, y, z).
    */
   public final void setTransform(float x, float y, float z, float angleX, float angleY, float angleZ, float scaleX, float scaleY, float scaleZ) {
      float sx = (float) Math.sin(angleX);
      float cx = (float) Math.cos(angleX);
      float sy = (float) Math.sin(angleY);
      float cy = (float) Math.cos(angleY);
      float sz = (float) Math.sin(angleZ);
      float cz = (float) Math.cos(angleZ);
      // Rows of Ry * Rx * Rz, each column then scaled by its axis scale.
      data[0] = (cy * cz + sy * sx * sz) * scaleX;
      data[1] = cx * sz * scaleX;
      data[2] = (cy * sx * sz - sy * cz) * scaleX;
      // The bottom row stays 0 0 0 1, the affine form that setInverse expects.
      data[3] = 0.0F;
      data[4] = (sy * sx * cz - cy * sz) * scaleY;
      data[5] = cx * cz * scaleY;
      data[6] = (sy * sz + cy * sx * cz) * scaleY;
      data[7] = 0.0F;
      data[8] = sy * cx * scaleZ;
      data[9] = -sx * scaleZ;
      data[10] = cy * cx * scaleZ;
      data[11] = 0.0F;
      data[12] = x;
      data[13] = y;
      data[14] = z;
      data[15] = 1.0F;
   }

   /**
    * Follows this transform with other: this becomes other * this.
    */
   public final void multiply(Matrix other) {
      float[] a = other.data;
      float[] b = data;
      // Built in a scratch array because data is both an input and the output; writing in place
      // would read entries already overwritten.
      float[] result = new float[16];
      for (int column = 0; column < 4; column++) {
         for (int row = 0; row < 4; row++) {
            float sum = 0.0F;
            for (int k = 0; k < 4; k++) {
               // a is other and b is this, so the result is other * this; with column vectors,
               // this transform applies first.
               sum += a[k * 4 + row] * b[column * 4 + k];
            }
            result[column * 4 + row] = sum;
         }
      }
      System.arraycopy(result, 0, data, 0, 16);
   }

   /**
    * Adds other to this entry by entry, as a weighted blend of transforms needs.
    */
   public final void accumulate(Matrix other) {
      for (int i = 0; i < 16; i++) {
         // No weighting happens here: each matrix must already be scaled by its weight before it
         // is added.
         data[i] += other.data[i];
      }
   }

   /**
    * Becomes the inverse of an affine transform (one whose bottom row is 0 0 0 1). A transform
    * that flattens space has no inverse and gives the identity.
    */
   public final void setInverse(Matrix source) {
      float[] m = source.data;
      // Cofactors of the upper-left 3x3. The translation column plays no part in the determinant.
      float c00 = m[5] * m[10] - m[9] * m[6];
      float c01 = m[9] * m[2] - m[1] * m[10];
      float c02 = m[1] * m[6] - m[5] * m[2];
      float det = m[0] * c00 + m[4] * c01 + m[8] * c02;
      // Only an exact zero counts as singular. A tiny determinant still inverts and can give very
      // large entries.
      if (det == 0.0F) {
         setIdentity();
         return;
      }
      float inv = 1.0F / det;
      // Entries 3, 7 and 11 stay 0 from the new array, which keeps the bottom row 0 0 0 1. For
      // example, a move by (5, 0, 0) inverts to a move by (-5, 0, 0).
      float[] r = new float[16];
      r[0] = c00 * inv;
      r[1] = c01 * inv;
      r[2] = c02 * inv;
      r[4] = (m[8] * m[6] - m[4] * m[10]) * inv;
      r[5] = (m[0] * m[10] - m[8] * m[2]) * inv;
      r[6] = (m[4] * m[2] - m[0] * m[6]) * inv;
      r[8] = (m[4] * m[9] - m[8] * m[5]) * inv;
      r[9] = (m[8] * m[1] - m[0] * m[9]) * inv;
      r[10] = (m[0] * m[5] - m[4] * m[1]) * inv;
      // The moved origin is taken back through the inverted rotation and scale.
      r[12] = -(r[0] * m[12] + r[4] * m[13] + r[8] * m[14]);
      r[13] = -(r[1] * m[12] + r[5] * m[13] + r[9] * m[14]);
      r[14] = -(r[2] * m[12] + r[6] * m[13] + r[10] * m[14]);
      r[15] = 1.0F;
      System.arraycopy(r, 0, data, 0, 16);
   }
}
