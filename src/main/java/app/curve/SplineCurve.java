/*
 * Reads a curve's header and keyframes, links the keys into a list and samples every integer frame
 * from the first key time to the last. It also stores one value for just before and one for just
 * after that range, then drops the keyframes so later lookups use only those stored values. Inside
 * the range, sampleValue finds the segment through keyframeAt, whose cached index and dirty flag
 * decide when the segment's polynomial in xCoeffs and yCoeffs must be rebuilt by setHermite or
 * setControlPoints. Outside the range, extrapolate either follows the end tangent or folds the
 * time back into the range and samples it again. Bezier segments are evaluated by solving x(t)
 * with findRoots and brentRoot.
 */
package app.curve;

import app.io.Packet;

/**
 * A spline-based animation curve — a sequence of keyframes interpolated with
 * cubic Hermite or Bézier segments.
 * <p>
 * The curve can extrapolate outside its keyframe range using a configurable
 * {@link Extrapolation} mode. The curve is sampled once per frame when it is read
 * (or by {@link #computeSamples()}) and the results are stored in a dense {@code float[]}
 * for O(1) lookup at runtime via {@link #valueAt(int)}.
 *
 * @see Keyframe
 */
public final class SplineCurve
{
    /**
     * Keys are linked through next and live only until sampling ends, when this is set to null.
     */
    private Keyframe[] keyframes;
    /**
     * Time span of the current segment, used by the evaluators; only setControlPoints sets
     * endTime.
     */
    private float startTime, endTime;
    private Extrapolation preExtrapolation, postExtrapolation;
    /**
     * For Hermite segments, indices 0 to 3 hold the cubic, quadratic, slope and start-value terms
     * in time since startTime. For Bezier segments they hold x(t) in ascending powers. yCoeffs
     * holds y(t) in ascending powers.
     */
    private float[] xCoeffs = new float[4];
    private float[] yCoeffs = new float[4];
    /**
     * valueAt returns these single values for every frame before or after the sampled range.
     */
    private float beforeValue, afterValue;
    /**
     * dirty marks the segment coefficients as stale after cachedIndex moves. linear is set by
     * setControlPoints when x(t) = t. natural chooses Bezier over Hermite.
     */
    private boolean dirty = true, linear, natural;
    private float[] samples;
    /**
     * Index of the key that starts the segment found by the most recent lookup.
     */
    private int cachedIndex = 0;
    /**
     * Times of the first and last key; for an empty curve they are 0 and -1, so no sample is ever
     * indexed.
     */
    private int firstFrame, lastFrame;

    /**
     * Reads a spline curve from the packet.
     *
     * @return number of keyframes read
     */
    public final int read(final Packet packet, final int version)
    {
        // Header order: key count, one byte that is read but not used, pre- and post-extrapolation
        // codes, then the natural flag.
        final int keyCount = packet.readUnsignedShort();
        packet.readUnsignedByte();
        preExtrapolation = Extrapolation.fromValue(packet.readUnsignedByte());
        postExtrapolation = Extrapolation.fromValue(packet.readUnsignedByte());
        natural = (packet.readUnsignedByte() != 0);

        keyframes = new Keyframe[keyCount];
        Keyframe previous = null;
        for (int i = 0; i < keyCount; i++)
        {
            Keyframe key = new Keyframe();
            // Each key is a signed short time followed by five floats stored as raw int bits.
            key.time = packet.readShort();
            key.value = Float.intBitsToFloat(packet.readInt());
            key.inDx = Float.intBitsToFloat(packet.readInt());
            key.inDy = Float.intBitsToFloat(packet.readInt());
            key.outDx = Float.intBitsToFloat(packet.readInt());
            key.outDy = Float.intBitsToFloat(packet.readInt());
            keyframes[i] = key;
            if (previous != null) previous.next = key;
            previous = key;
        }

        // With lastFrame -1 below firstFrame 0, valueAt returns beforeValue for frames below 0 and
        // afterValue for all others, and both are 0.
        if (keyCount == 0)
        {
            keyframes = null;
            this.firstFrame = 0;
            this.lastFrame = -1;
            samples = new float[0];
            beforeValue = 0;
            afterValue = 0;
            return keyCount;
        }

        this.firstFrame = keyframes[0].time;
        this.lastFrame = keyframes[keyframeCount() - 1].time;
        // There is one slot per integer frame, inclusive, so keys at 10 and 14 give 5 samples. If
        // the last time is below the first, the size clamps to a single slot and the loop does not
        // run.
        samples = new float[Math.max(sampleCount(), 0) + 1];
        for (int time = firstFrame; time <= lastFrame; time++)
        {
            samples[time - firstFrame] = sampleValue(this, time);
        }
        // The out-of-range values are extrapolated while the keyframes are still there; then they
        // are dropped, so valueAt serves only from the sample table.
        beforeValue = sampleValue(this, firstFrame - 1);
        afterValue = sampleValue(this, lastFrame + 1);
        keyframes = null;
        return keyCount;
    }

    public final void computeSamples()
    {
        // Reads keyframes[0], so keyframes must still be present and non-empty.
        this.firstFrame = keyframes[0].time;
        this.lastFrame = keyframes[keyframeCount() - 1].time;
        samples = new float[sampleCount() + 1];
        for (int time = firstFrame; time <= lastFrame; time++)
        {
            samples[time - firstFrame] = sampleValue(this, time);
        }
        beforeValue = sampleValue(this, firstFrame - 1);
        afterValue = sampleValue(this, lastFrame + 1);
        keyframes = null;
    }

    /**
     * Returns the sampled value at the given frame (pre-computed per-frame).
     * O(1) lookup.
     */
    public final float valueAt(int frame)
    {
        // With firstFrame 10 and lastFrame 14, frame 12 reads samples[2], frame 9 returns
        // beforeValue and frame 20 returns afterValue.
        if (frame < firstFrame) return beforeValue;
        if (frame > lastFrame) return afterValue;
        return samples[frame - firstFrame];
    }

    private int sampleCount()
    {
        return lastFrame - firstFrame;
    }

    private Keyframe keyframeAt(float time)
    {
        int index;
        // This fast path is taken when the cached segment still covers time; dirty is left
        // unchanged, so the existing coefficients are reused.
        if (cachedIndex >= 0 && keyframes[cachedIndex].time <= time
                && (null == keyframes[cachedIndex].next || keyframes[cachedIndex].next.time > time))
        {
            index = cachedIndex;
        }
        else if (time < firstFrame || time > lastFrame)
        {
            index = -1;
        }
        else
        {
            index = cachedIndex;
            int count = keyframeCount();
            if (count > 0)
            {
                // The search looks for the last key whose time is at or below time. With keys at
                // 0, 10, 20 and 30 and time 15, middle 1 holds 10 and the next key holds 20, so
                // the index is 1. For time 20 the search moves on to middle 2, which matches
                // exactly. Because firstFrame and lastFrame are the first and last key times, the
                // range check above keeps middle - 1 and middle + 1 in bounds.
                int start = 0, end = count - 1;
                do
                {
                    int middle = (start + end) >> 1;
                    if (time < keyframes[middle].time)
                    {
                        if (time > keyframes[middle - 1].time)
                        {
                            index = middle - 1;
                            break;
                        }
                        else
                        {
                            end = middle - 1;
                        }
                    }
                    else if (time > keyframes[middle].time)
                    {
                        if (time < keyframes[middle + 1].time)
                        {
                            index = middle;
                            break;
                        }
                        else
                        {
                            start = middle + 1;
                        }
                    }
                    else
                    {
                        index = middle;
                        break;
                    }
                }
                while (start <= end);
            }
            // dirty is raised only when the segment changes; sampleValue checks it before
            // rebuilding coefficients.
            if (index != cachedIndex)
            {
                cachedIndex = index;
                dirty = true;
            }
            index = cachedIndex;
        }
        if (index >= 0 && index < keyframes.length) return keyframes[index];
        else return null;
    }

    private int keyframeCount()
    {
        if (keyframes == null)
            return 0;
        return keyframes.length;
    }


    private static float sampleValue(SplineCurve curve, float time)
    {
        // Times before the first key or after the last key go to extrapolation, unless that side
        // is CONSTANT, which holds the end key's value.
        if ((curve == null) || (curve.keyframeCount() == 0)) return 0;
        if (time < curve.keyframes[0].time)
        {
            if (Extrapolation.CONSTANT == curve.preExtrapolation)
            {
                return curve.keyframes[0].value;
            }
            else
            {
                return extrapolate(curve, time, true);
            }
        }
        else if (time > curve.keyframes[curve.keyframeCount() - 1].time)
        {
            if (curve.postExtrapolation == Extrapolation.CONSTANT)
            {
                return curve.keyframes[curve.keyframeCount() - 1].value;
            }
            else
            {
                return extrapolate(curve, time, false);
            }
        }
        Keyframe key = curve.keyframeAt(time);
        if (key == null)
            return 0;

        boolean linear = false;
        boolean stepped = false;
        // A zero out-handle holds the key's value across the whole segment. The same happens at
        // the last key, which has no next key.
        if ((key.outDx == 0.0) && (0.0 == key.outDy))
        {
            linear = true;
        }
        else if ((Float.MAX_VALUE == key.outDx) && (Float.MAX_VALUE == key.outDy))
        {
            stepped = true;
        }
        else if (key.next == null)
        {
            linear = true;
        }
        else
        {
            if (curve.dirty)
            {
                // The segment's Bezier control points go into local arrays. P1 is the key plus a
                // third of its out-handle, and P2 is the next key minus a third of its in-handle.
                // For example, a key at (0, 0) with out-handle (3, 6) gives P1 = (1, 2). A next
                // key at (9, 9) with in-handle (3, 0) gives P2 = (8, 9). The setters then write
                // the resulting polynomial into the curve's own fields.
                float[] xCoeffs = new float[4];
                float[] yCoeffs = new float[4];
                xCoeffs[0] = key.time;
                yCoeffs[0] = key.value;
                xCoeffs[1] = xCoeffs[0] + (1.0f / 3) * key.outDx;
                yCoeffs[1] = yCoeffs[0] + (1.0f / 3) * key.outDy;
                xCoeffs[3] = key.next.time;
                yCoeffs[3] = key.next.value;
                xCoeffs[2] = xCoeffs[3] - (1.0f / 3) * key.next.inDx;
                yCoeffs[2] = yCoeffs[3] - (1.0f / 3) * key.next.inDy;
                if (curve.natural)
                {
                    setControlPoints(curve, xCoeffs, yCoeffs);
                }
                else
                {
                    setHermite(curve, xCoeffs, yCoeffs);
                }
                curve.dirty = false;
            }
        }
        if (linear)
        {
            return key.value;
        }
        else if (stepped)
        {
            if ((key.time == time) || (key.next == null))
                return key.value;
            else
                return key.next.value;
        }
        else
        {
            if (curve.natural)
                return evaluateBezier(curve, time);
            else
                return evaluateHermite(curve, time);
        }
    }

    private static void setControlPoints(SplineCurve curve, float[] xCoeffs, float[] yCoeffs)
    {
        if ((curve == null))
            return;

        // A zero-length segment leaves the previous coefficients untouched.
        float timeDiff = xCoeffs[3] - xCoeffs[0];
        if (timeDiff == 0)
            return;

        // The handles' x positions become fractions of the segment: P1.x = 1 and P2.x = 8 over 0
        // to 9 give 1/9 and 8/9. Exactly 1/3 and 2/3 make x(t) equal to t, so evaluateBezier can
        // skip root finding.
        Float t1 = (xCoeffs[1] - xCoeffs[0]) / timeDiff;
        Float t2 = (xCoeffs[2] - xCoeffs[0]) / timeDiff;
        curve.linear = t1.floatValue() == (1.0f / 3) && t2.floatValue() == (2.0f / 3);
        float original1 = t1;
        float original2 = t2;
        if (t1.floatValue() < 0.0)
        {
            t1 = Float.valueOf(0);
        }
        if (t2.floatValue() > 1)
        {
            t2 = Float.valueOf(1);
        }

        // If a handle still lies outside [0, 1], t2 is measured from the end instead. sumSquares
        // is the quadratic t1² + t1·t2 + t2² - 2·t1 - 2·t2 + 1 evaluated at the two values, and
        // clampHandles bounds them using the roots of that same quadratic.
        if (t1.floatValue() > 1 || t2 < 0)
        {
            Float mirroredT1 = t1;
            Float mirroredT2 = 1 - t2;
            if (t1 < 0)
            {
                mirroredT1 = Float.valueOf(0);
            }
            if (mirroredT2 < 0)
            {
                mirroredT2 = Float.valueOf(0);
            }
            if (mirroredT1 > 1 || mirroredT2 > 1)
            {
                float sumSquares =
                        (float) (mirroredT1 * (mirroredT1 - 2 + mirroredT2)
                                + (mirroredT2 * (mirroredT2 - 2.0)) + 1.0);
                if (Tolerance.ABSOLUTE + sumSquares > 0.0f)
                {
                    float[] clamped = clampHandles(mirroredT1, mirroredT2);
                    mirroredT1 = clamped[0];
                    mirroredT2 = clamped[1];
                }

            }
            t1 = mirroredT1;
            t2 = Float.valueOf(1 - mirroredT2);
        }

        // Moving a handle's x also scales its y along the same handle line, so its direction is
        // kept. The guards on original1 and original2 avoid dividing by zero.
        if (t1.floatValue() != original1)
        {
            xCoeffs[1] = xCoeffs[0] + t1 * timeDiff;
            if (0.0 != original1)
            {
                yCoeffs[1] = yCoeffs[0] + (yCoeffs[1] - yCoeffs[0]) * t1 / original1;
            }
        }
        if (t2.floatValue() != original2)
        {
            xCoeffs[2] = xCoeffs[0] + t2 * timeDiff;
            if (original2 != 1.0f)
            {
                yCoeffs[2] =
                        (float) (yCoeffs[3] - (yCoeffs[3] - yCoeffs[2]) * (1.0 - t2)
                                / (1.0 - original2));
            }
        }
        curve.startTime = xCoeffs[0];
        curve.endTime = xCoeffs[3];
        float bt1 = t1.floatValue();
        float bt2 = t2.floatValue();
        // x(t) polynomial of the normalised Bezier with control points 0, bt1, bt2, 1
        float[] xBezierCoeffs = curve.xCoeffs;
        // Forward differences of 0, bt1, bt2, 1 give the power-basis cubic. Handles at 1/3 and 2/3
        // give d0 = d1 = d2 = 1/3 and dd = 0, which leaves only the t term with coefficient 1, so
        // x(t) = t.
        float d0 = bt1;
        float d1 = bt2 - bt1;
        float d2 = 1 - bt2;
        float dd = d1 - d0;
        xBezierCoeffs[3] = d2 - d1 - dd;
        xBezierCoeffs[2] = dd + dd + dd;
        xBezierCoeffs[1] = d0 + d0 + d0;
        xBezierCoeffs[0] = 0;
        // y(t) uses the same forward-difference construction, but its constant term is the start
        // value v0; x(t) starts at 0 because it is normalised.
        float v0 = yCoeffs[0], v1 = yCoeffs[1], v2 = yCoeffs[2], v3 = yCoeffs[3];
        float[] yBezierCoeffs = curve.yCoeffs;
        float dv0 = v1 - v0;
        float dv1 = v2 - v1;
        float dv2 = v3 - v2;
        float ddv = dv1 - dv0;
        yBezierCoeffs[3] = dv2 - dv1 - ddv;
        yBezierCoeffs[2] = ddv + ddv + ddv;
        yBezierCoeffs[1] = dv0 + dv0 + dv0;
        yBezierCoeffs[0] = v0;
    }

    private static float extrapolate(SplineCurve curve, float outOfBoundsTime,
                                     boolean preExtrapolation)
    {
        if ((curve == null) || (curve.keyframeCount() == 0))
            return 0;
        float firstExtrapolatedTime = curve.keyframes[0].time;
        float lastExtrapolatedTime =
                curve.keyframes[curve.keyframeCount() - 1].time;
        float deltaTime = lastExtrapolatedTime - firstExtrapolatedTime;
        // If all keys share one time, there is no span to fold over, so the first key's value is
        // returned.
        if (deltaTime == 0)
        {
            return curve.keyframes[0].value;
        }

        float coeff;
        // coeff counts spans past the last key, or spans from the first key, which is negative
        // before the range. The int cast truncates toward zero. With keys from 10 to 20 and time
        // 37, coeff is 1.7, intpart is 1, modTime is 7 and parity is 0. With time 25, intpart is 0
        // and parity is 0.5, which marks an odd repetition.
        if (outOfBoundsTime > lastExtrapolatedTime)
        {
            coeff = (outOfBoundsTime - lastExtrapolatedTime) / deltaTime;
        }
        else
        {
            coeff = (outOfBoundsTime - firstExtrapolatedTime) / deltaTime;
        }

        double intpart = (int) coeff;
        coeff -= intpart;
        float modTime = deltaTime * Math.abs(coeff);
        double parity = Math.abs(intpart + 1) / 2.0;
        parity -= (int) parity;

        if (preExtrapolation)
        {
            if (curve.preExtrapolation == Extrapolation.MIRROR)
            {
                // Mirror reflects odd repetitions. Pre-extrapolating time 3 over keys 10 to 20
                // gives modTime 7 and parity 0.5, so it samples time 17, which is 3 reflected
                // about 10.
                if (parity == 0.0)
                {
                    modTime = lastExtrapolatedTime - modTime;
                }
                else
                {
                    modTime += firstExtrapolatedTime;
                }
            }
            else if ((Extrapolation.CYCLIC == curve.preExtrapolation)
                    || (Extrapolation.CYCLIC_OFFSET == curve.preExtrapolation))
            {
                // Cyclic before the range counts back from the last key: time 3 over keys 10 to 20
                // samples 20 - 7 = 13.
                modTime = lastExtrapolatedTime - modTime;
            }
            else if (curve.preExtrapolation == Extrapolation.LINEAR)
            {
                // The line follows the first key's in-handle, where the variable named deltaY
                // holds inDx and slope holds inDy. With value 5 at time 10 and handle (2, 1), time
                // 4 gives 5 - 6·1/2 = 2. A zero inDx keeps the flat value.
                float deltaX = firstExtrapolatedTime - outOfBoundsTime;
                float deltaY = curve.keyframes[0].inDx;
                float slope = curve.keyframes[0].inDy;
                float startValue = curve.keyframes[0].value;
                if (deltaY != 0.0)
                {
                    startValue -= deltaX * slope / deltaY;
                }
                return startValue;
            }
        }
        else if (Extrapolation.MIRROR == curve.postExtrapolation)
        {
            // After the range, parity 0.5 reflects: time 25 over keys 10 to 20 samples 20 - 5 =
            // 15. Time 37 has parity 0 and runs forward to 17.
            if (parity != 0.0)
            {
                modTime = lastExtrapolatedTime - modTime;
            }
            else
            {
                modTime += firstExtrapolatedTime;
            }
        }
        else if ((Extrapolation.CYCLIC == curve.postExtrapolation)
                || (Extrapolation.CYCLIC_OFFSET == curve.postExtrapolation))
        {
            modTime += firstExtrapolatedTime;
        }
        else if (Extrapolation.LINEAR == curve.postExtrapolation)
        {
            // The line follows the last key's out-handle in the same way as the first key's
            // in-handle before the range.
            float deltaX = outOfBoundsTime - lastExtrapolatedTime;
            float deltaY = curve.keyframes[curve.keyframeCount() - 1].outDx;
            float slope = curve.keyframes[curve.keyframeCount() - 1].outDy;
            float endValue =
                    curve.keyframes[curve.keyframeCount() - 1].value;
            if (0.0 != deltaY)
            {
                endValue += deltaX * slope / deltaY;
            }

            return endValue;
        }
        // The folded time always lies between the first and last key times, so this recursive call
        // interpolates rather than extrapolating again.
        float applyValue = curve.sampleValue(curve, modTime);
        if (preExtrapolation
                && (Extrapolation.CYCLIC_OFFSET == curve.preExtrapolation))
        {
            // CYCLIC_OFFSET shifts each repetition by the change from the first key's value to the
            // last key's. Time 37 over keys 10 to 20 is the second repetition after the end, so
            // the shift is 2 times that change; before the range the shift is subtracted.
            applyValue -=
                    (curve.keyframes[curve.keyframeCount() - 1].value - curve.keyframes[0].value)
                            * Math.abs(intpart + 1);
        }
        else if (!preExtrapolation
                && (Extrapolation.CYCLIC_OFFSET == curve.postExtrapolation))
        {
            applyValue +=
                    Math.abs(intpart + 1)
                            * (curve.keyframes[curve.keyframeCount() - 1].value - curve.keyframes[0].value);
        }
        return applyValue;
    }

    private static void setHermite(SplineCurve curve, float[] xCoeffs, float[] yCoeffs)
    {
        if ((curve == null))
            return;
        curve.startTime = xCoeffs[0];
        // The control points become a Hermite cubic in time since startTime. The start slope comes
        // from P0 to P1 and the end slope from P2 to P3. With P0 = (0, 0), P1 = (1, 2), P2 = (8,
        // 9) and P3 = (9, 9), the slopes are 2 and 0. The cubic term is 0, the quadratic is -1/9,
        // the linear is 2 and the constant is 0, so the value at 9 is -9 + 18 = 9.
        float time = xCoeffs[3] - xCoeffs[0];
        float value = yCoeffs[3] - yCoeffs[0];
        float dt0 = xCoeffs[1] - xCoeffs[0];
        float dv0 = 0;
        // A zero-length handle gives a zero slope instead of dividing by zero.
        if (dt0 != 0.0)
        {
            dv0 = (yCoeffs[1] - yCoeffs[0]) / dt0;
        }
        dt0 = xCoeffs[3] - xCoeffs[2];
        float dv1 = 0;
        if (0.0 != dt0)
        {
            dv1 = (yCoeffs[3] - yCoeffs[2]) / dt0;
        }
        float t2 = 1 / (time * time);
        float dv00 = dv0 * time, dv11 = dv1 * time;
        curve.xCoeffs[0] = t2 * (dv00 + dv11 - value - value) / time;
        curve.xCoeffs[1] = t2 * (value + value + value - dv00 - dv00 - dv11);
        curve.xCoeffs[2] = dv0;
        curve.xCoeffs[3] = yCoeffs[0];
    }

    private static float evaluateHermite(SplineCurve curve, float time)
    {
        if ((curve == null))
            return 0;
        time -= curve.startTime;
        // Horner evaluation of the cubic, from highest term to constant.
        return curve.xCoeffs[3]
                + (curve.xCoeffs[2] + (curve.xCoeffs[0] * time + curve.xCoeffs[1]) * time) * time;
    }

    private static float evaluateBezier(SplineCurve curve, float time)
    {
        if ((curve == null))
            return 0;
        float t = 0;
        // The segment ends map straight to 0 and 1, so no division happens at them.
        if (curve.startTime == time)
        {
            t = 0;
        }
        else if (curve.endTime == time)
        {
            t = 1;
        }
        else
        {
            t = (time - curve.startTime) / (curve.endTime - curve.startTime);
        }

        // unless x(t) is the identity, solve x(t) = t for the Bezier parameter
        if (!curve.linear)
        {
            // Subtracting the target from x(t)'s constant term, which is 0, turns finding the
            // parameter into finding a root on [0, 1]. If there is not exactly one root, the
            // parameter falls back to 0.
            float[] polyCoeffs =
                    {curve.xCoeffs[0] - t, curve.xCoeffs[1], curve.xCoeffs[2], curve.xCoeffs[3]};
            float[] roots = new float[5];
            if (findRoots(polyCoeffs, 3, 0, true, 1, true, roots) == 1)
            {
                t = roots[0];
            }
            else
            {
                t = 0;
            }
        }
        return curve.yCoeffs[0]
                + t
                * (curve.yCoeffs[1] + t * (curve.yCoeffs[2] + t * curve.yCoeffs[3]));

    }

    /**
     * Returns how many real roots of the ascending-order polynomial lie in [tMin, tMax] and writes
     * them into ts. It returns -1 when every coefficient is near zero. Higher degrees recurse on
     * the derivative, so ts needs room for several roots.
     */
    private static int findRoots(float[] coeffs, int coeffsDegree, float tMin, boolean tMinInclusive,
                                 float tMax, boolean tMaxInclusive, float[] ts)
    {
        float normalizeAverage = 0.0f;
        for (int coeff = 0; coeff < coeffsDegree + 1; ++coeff)
            normalizeAverage += Math.abs(coeffs[coeff]);
        float absThreshold =
                (Math.abs(tMin) + Math.abs(tMax)) * (coeffsDegree + 1) * Tolerance.ABSOLUTE;
        // The tolerance grows with the interval's size and the number of terms: for a cubic on [0,
        // 1] it is 4 times Tolerance.ABSOLUTE.
        if (normalizeAverage <= absThreshold)
        {
            return (-1);
        }
        // Scaling by the sum of absolute values makes the tolerance comparisons independent of the
        // coefficients' size; near-zero leading terms are then dropped to lower the degree.
        normalizeAverage = 1 / normalizeAverage;
        float[] scaledCoeffs = new float[coeffsDegree + 1];
        for (int coeff = 0; coeff < coeffsDegree + 1; ++coeff)
            scaledCoeffs[coeff] = coeffs[coeff] * normalizeAverage;

        while (Math.abs(scaledCoeffs[coeffsDegree]) < absThreshold)
            --coeffsDegree;

        int rootCount = 0;
        if (coeffsDegree == 0)
            return 0;
        if (coeffsDegree == 1)
        {
            // A linear polynomial has one root. It is accepted within tolerance of the bounds,
            // then clamped onto an inclusive bound it slightly overshoots.
            ts[0] = -scaledCoeffs[0] / scaledCoeffs[1];
            boolean validRoot =
                    (tMinInclusive ? (tMin < ts[0] + absThreshold) : (tMin < ts[0] - absThreshold))
                            && (tMaxInclusive ? (tMax > ts[0] - absThreshold) : (tMax > ts[0] + absThreshold));

            int nRoots = validRoot ? 1 : 0;
            if (nRoots > 0)
            {
                if (tMinInclusive && (ts[0] < tMin))
                    ts[0] = tMin;
                else if (tMaxInclusive && (ts[0] > tMax))
                    ts[0] = tMax;
            }
            return nRoots;
        }

        Polynomial poly = new Polynomial(scaledCoeffs, coeffsDegree);
        float[] derivCoeffs = Polynomial.derivative(coeffsDegree, scaledCoeffs);
        float[] derivTs = new float[coeffsDegree + 1];

        // the derivative's roots split [tMin, tMax] into monotonic intervals
        int nDerivRoots = findRoots(derivCoeffs, coeffsDegree - 1, tMin, false, tMax, false, derivTs);
        if (nDerivRoots == -1)
        {
            return (0);
        }
        float currentX = 0.f;
        float currentValue = 0.0f;
        // set when a root lies on an interval end so the next interval does not report it again
        boolean skippedZero = false;
        // The loop covers nDerivRoots + 1 intervals, from tMin to the first critical point and so
        // on up to tMax.
        for (int i = 0; i <= nDerivRoots; ++i)
        {
            if (rootCount > coeffsDegree)
                return rootCount;

            float previousX = 0.0f;
            float previousValue = 0.0f;
            if (i == 0)
            {
                previousX = tMin;
                previousValue = Polynomial.evaluatePolynomial(scaledCoeffs, coeffsDegree, previousX);
                // A root at tMin itself is counted only when tMin is inclusive.
                if (Math.abs(previousValue) <= absThreshold)
                {
                    if (tMinInclusive)
                    {
                        ts[rootCount++] = previousX;
                    }
                }
            }
            else
            {
                previousX = currentX;
                previousValue = currentValue;
            }
            if (i == nDerivRoots)
            {
                currentX = tMax;
                skippedZero = false;
            }
            else
            {
                currentX = derivTs[i];

            }
            currentValue = Polynomial.evaluatePolynomial(scaledCoeffs, coeffsDegree, currentX);
            if (skippedZero)
            {

                skippedZero = false;
            }
            else
            {
                if (Math.abs(currentValue) < absThreshold)
                {

                    // A root at tMax itself is recorded only when tMax is inclusive; roots at
                    // inner critical points are always recorded.
                    if ((i != nDerivRoots) || tMaxInclusive)
                    {

                        ts[rootCount++] = currentX;
                        skippedZero = true;

                    }
                }
                else if (((previousValue < 0) && (currentValue > 0))
                        || ((previousValue > 0) && (currentValue < 0)))
                {
                    ts[rootCount++] =
                            brentRoot(poly, previousX, currentX, 0);
                    // Two roots found within tolerance of each other are merged into their
                    // midpoint.
                    if ((rootCount > 1)
                            && (ts[rootCount - 2] >= ts[rootCount - 1] - absThreshold))
                    {
                        ts[rootCount - 2] =
                                0.5f * (ts[rootCount - 1] + ts[rootCount - 2]);
                        --rootCount;
                    }
                }
            }

        }

        return rootCount;
    }


    private static float[] clampHandles(float t1, float t2)
    {
        float clampedT1 = t1;
        float clampedT2 = t2;
        // Here t2 is the handle measured from the end. The quadratic t2² + (t1 - 2)·t2 + (t1 - 1)²
        // has discriminant (t1 - 2)² - 4·(t1 - 1)², which is zero at t1 = 4/3. Below that, t2 is
        // pulled inside the roots l and s with a tolerance margin; t1 = 1, for example, gives
        // roots 0 and 1.
        float temp = 4.0f / 3.0f;
        if (clampedT1 + Tolerance.ABSOLUTE < temp)
        {
            float a = clampedT1 - 2, b = clampedT1 - 1;
            float discriminant = (float) Math.sqrt(a * a - 4 * b * b);
            float s, l;
            if (clampedT2 + Tolerance.ABSOLUTE > (s = 0.5f * (discriminant - a)))
            {
                clampedT2 = s - Tolerance.ABSOLUTE;

            }
            else if (clampedT2 < (l = 0.5f * (-a - discriminant)) + Tolerance.ABSOLUTE)
            {
                clampedT2 = l + Tolerance.ABSOLUTE;

            }
        }
        else
        {
            // At or past 4/3 the quadratic has no real roots, so both values are set to fixed
            // points just inside their limits.
            clampedT1 = temp - Tolerance.ABSOLUTE;
            clampedT2 = (1 / 3.0f) - Tolerance.ABSOLUTE;

        }
        return new float[]{clampedT1, clampedT2};
    }

    private static float brentRoot(Polynomial pDegree, float x0, float x1, float yTarget)
    {
        // This is Brent's method on a sign-changing bracket from x0 to x1. Either end already
        // within tolerance of zero is returned at once.
        float ACCURACY = Tolerance.RELATIVE, ROOT_PRECISION = Tolerance.ABSOLUTE;

        float mFAY;
        if (Math.abs(mFAY = Polynomial.evaluatePolynomial(pDegree.coefficients, pDegree.degree, x0)) < ROOT_PRECISION)
        {
            return (x0);
        }
        float mFB;
        if (Math.abs(mFB = Polynomial.evaluatePolynomial(pDegree.coefficients, pDegree.degree, x1)) < ROOT_PRECISION)
        {
            return (x1);
        }
        float mC = 0;
        float mD = 0;
        float mE = 0;
        float mFAX = 0;
        boolean bracketReset = true;
        boolean contNeeded;
        do
        {
            contNeeded = false;
            if (bracketReset)
            {
                mC = x0;
                mFAX = mFAY;
                mE = mD = x1 - x0;
                bracketReset = false;
            }
            // The best estimate is always kept in x1, with mC holding the other end of the
            // bracket.
            if (Math.abs(mFAX) < Math.abs(mFB))
            {
                x0 = x1;
                x1 = mC;
                mC = x0;
                mFAY = mFB;
                mFB = mFAX;
                mFAX = mFAY;
            }
            float mTol = ACCURACY * Math.abs(x1) + 0;
            // mStp is the bisection step, half the bracket. The loop ends once it falls within the
            // relative tolerance or the value at x1 is exactly zero.
            float mStp = 0.5f * (mC - x1);
            if ((Math.abs(mStp) > mTol) && (0 != mFB))
            {
                if ((Math.abs(mE) < mTol) || (Math.abs(mFAY) <= Math.abs(mFB)))
                {
                    mD = mE = mStp;
                }
                else
                {
                    float p, q, r, s;
                    s = mFB / mFAY;
                    // When only two points are known this is a secant step; otherwise it is
                    // inverse quadratic interpolation through three points.
                    if (mC == x0)
                    {
                        p = 2 * mStp * s;
                        q = 1 - s;
                    }
                    else
                    {
                        q = mFAY / mFAX;
                        r = mFB / mFAX;
                        p = s * (2 * mStp * q * (q - r) - (x1 - x0) * (r - 1));
                        q = (s - 1) * (r - 1) * (q - 1);
                    }
                    if (p > 0)
                    {
                        q = -q;
                    }
                    else
                    {
                        p = -p;
                    }
                    s = mE;
                    mE = mD;
                    // The interpolated step is used only if it stays inside the bracket and
                    // shrinks faster than the step before last; otherwise the method bisects.
                    if ((2 * p < q * mStp * 3 - Math.abs(mTol * q))
                            && (p < Math.abs(q * s * 0.5f)))
                    {
                        mD = p / q;
                    }
                    else
                    {
                        mD = mStp;
                        mE = mStp;
                    }
                }
                x0 = x1;
                mFAY = mFB;
                // Each move is at least mTol, so the estimate always changes.
                if (Math.abs(mD) > mTol)
                {
                    x1 += mD;
                }
                else
                {
                    if (mStp > 0)
                    {
                        x1 += mTol;
                    }
                    else
                    {
                        x1 -= mTol;
                    }
                }
                mFB = Polynomial.evaluatePolynomial(pDegree.coefficients, pDegree.degree, x1);
                // If the new value has the same sign as the bracket end's value, the bracket is
                // reset on the next pass so that it still contains a sign change.
                if ((mFB * (mFAX / Math.abs(mFAX))) > 0)
                {
                    bracketReset = true;
                }
                contNeeded = true;
            }
        }
        while (contNeeded);

        return (x1);
    }


}
