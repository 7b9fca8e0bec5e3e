package app.curve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.io.Packet;
import org.junit.jupiter.api.Test;

class SplineCurveTest {

   /** keys: {time, value, inDx, inDy, outDx, outDy} */
   private static SplineCurve curve(int pre, int post, boolean natural, float[]... keys) {
      // 22 bytes a key: a short time and five 4-byte floats.
      Packet out = new Packet(8 + keys.length * 22);
      out.writeShort(keys.length);
      out.writeByte(0);
      out.writeByte(pre);
      out.writeByte(post);
      out.writeByte(natural ? 1 : 0);
      for (float[] key : keys) {
         // Times are whole frames and must fit in a short.
         out.writeShort((int) key[0]);
         for (int i = 1; i < 6; i++) {
            // Floats are stored as their raw bits.
            out.writeInt(Float.floatToIntBits(key[i]));
         }
      }
      SplineCurve curve = new SplineCurve();
      // read returns the key count.
      assertEquals(keys.length, curve.read(new Packet(out.data), 0));
      return curve;
   }

   @Test
   void hermiteSegmentFollowsItsTangents() {
      // slope 1 at both ends of a rise from 5 to 9 over 4 frames: a straight line
      SplineCurve line = curve(0, 0, false, new float[] {10, 5, 1, 1, 1, 1}, new float[] {14, 9, 1, 1, 1, 1});
      for (int frame = 10; frame <= 14; frame++) {
         assertEquals(frame - 5, line.valueAt(frame), 1e-4f);
      }
      // flat tangents ease in and out: the midpoint is halfway, the quarter point below the line
      SplineCurve ease = curve(0, 0, false, new float[] {0, 0, 1, 0, 1, 0}, new float[] {4, 8, 1, 0, 1, 0});
      assertEquals(4f, ease.valueAt(2), 1e-4f);
      // Hermite basis at t = 0.25: 3t² - 2t³ = 0.1875 - 0.03125 = 0.15625, times the rise of 8
      // gives 1.25.
      assertEquals(1.25f, ease.valueAt(1), 1e-4f);
   }

   @Test
   void bezierSegmentSolvesForTime() {
      // handles at thirds of a straight line: linear in time
      SplineCurve line = curve(0, 0, true, new float[] {0, 0, 3, 3, 3, 3}, new float[] {6, 6, 3, 3, 3, 3});
      assertEquals(2f, line.valueAt(2), 1e-4f);
      // handles pulled towards the start in time: x(t) must be inverted, and stays monotonic
      SplineCurve bent = curve(0, 0, true, new float[] {0, 0, 0.3f, 3, 0.3f, 3}, new float[] {6, 6, 0.3f, 3, 0.3f, 3});
      float previous = -1;
      for (int frame = 0; frame <= 6; frame++) {
         float value = bent.valueAt(frame);
         // Strictly increasing on every frame, so no frame may fold back.
         assertEquals(true, value > previous, "frame " + frame);
         previous = value;
      }
      // Both handles sit at the same offsets from their keys, so the middle frame gives the middle
      // value.
      assertEquals(3f, bent.valueAt(3), 1e-3f);
      assertEquals(6f, bent.valueAt(6), 1e-4f);
      // the second handle a little before the segment's start is pulled back inside it; the
      // handles lie on the line value = time, so every frame keeps its value
      SplineCurve late = curve(0, 0, true, new float[] {0, 0, 90, 90, 90, 90}, new float[] {60, 60, 270, 270, 270, 270});
      for (int frame = 0; frame <= 60; frame++) {
         // The time is found numerically, hence the wider tolerance.
         assertEquals(frame, late.valueAt(frame), 1e-2f, "frame " + frame);
      }
   }

   @Test
   void valuesOutsideTheKeysFollowTheExtrapolationMode() {
      float[] first = {10, 5, 1, 2, 1, 2};
      float[] last = {14, 9, 1, 2, 1, 2};
      SplineCurve constant = curve(0, 0, false, first, last);
      // Before the first key and after the last, the end values are held.
      assertEquals(5f, constant.valueAt(8));
      assertEquals(9f, constant.valueAt(16));
      // linear: one frame beyond each end along the end tangent (slope 2)
      SplineCurve linear = curve(1, 1, false, first, last);
      assertEquals(3f, linear.valueAt(8), 1e-4f);
      assertEquals(11f, linear.valueAt(16), 1e-4f);
      // cyclic with offset: the next cycle starts one rise (4) higher
      SplineCurve offset = curve(3, 3, false, first, last);
      // Frames 11 and 15 lie one period of 4 frames apart.
      assertEquals(offset.valueAt(11) + 4, offset.valueAt(15), 1e-4f);
      assertEquals(offset.valueAt(13) - 4, offset.valueAt(9), 1e-4f);
      assertSame(Extrapolation.CONSTANT, Extrapolation.fromValue(9));
      assertSame(Extrapolation.MIRROR, Extrapolation.fromValue(4));
   }
}
