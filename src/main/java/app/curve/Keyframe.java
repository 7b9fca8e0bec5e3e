package app.curve;

/**
 * One key of a SplineCurve: its time, value and in/out tangents, linked to the key after it.
 */
final class Keyframe
{
    int time;
    /**
     * inDx and inDy shape the curve arriving at this key; outDx and outDy shape the curve leaving
     * it.
     */
    float value, inDx, inDy, outDx, outDy;
    Keyframe next;
}
