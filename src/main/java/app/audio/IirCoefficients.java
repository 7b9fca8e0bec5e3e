/*
 * Turns per-instance tables of section frequencies, amplitudes and gain bounds into the
 * coefficients of one polynomial per direction. Each table value is interpolated between two
 * endpoints by a position. computeCoefficients multiplies second-order sections into the static
 * coefficients array and scales direction 0 by the gain. It then stores 16.16 fixed-point copies
 * in fixedCoefficients and fixedGain. These outputs are static, so every instance shares them and
 * each call overwrites the earlier result.
 */
package app.audio;

public final class IirCoefficients {
    int[] sectionCount;
    int[][][] frequencyTable;
    int[][][] amplitudeTable;
    int[] gainBounds;
    /**
     * Holds up to eight coefficients, two per section, so each direction has at most four
     * sections.
     */
    static int[][] fixedCoefficients = new int[2][8];
    private static float[][] coefficients = new float[2][8];
    private static float gainScale;
    static int fixedGain;

    IirCoefficients() {
        this.sectionCount = new int[2];
        this.frequencyTable = new int[2][2][4];
        this.amplitudeTable = new int[2][2][4];
        this.gainBounds = new int[2];
    }

    /**
     * Interpolates the section's value between its two table rows and returns 1 - 10^(-value/20);
     * a value of 0 gives 0.
     */
    private float amplitudeAt(int direction, int section, float position) {
        int start = this.amplitudeTable[direction][0][section];
        int end = this.amplitudeTable[direction][1][section];
        float value = start + position * (end - start);
        float decibels = value * 0.0015258789F;
        float attenuation = (float)Math.pow(10.0, -decibels / 20.0F);
        return 1.0F - attenuation;
    }

    /**
     * Each 8192 units add one octave above the base frequency, and the result is turned into an
     * angle by multiplying by π/11025.
     */
    private float frequencyAt(int direction, int section, float position) {
        int start = this.frequencyTable[direction][0][section];
        int end = this.frequencyTable[direction][1][section];
        float value = start + position * (end - start);
        float octaves = value * 0.00012207031F;
        float frequency = 32.703197F * (float)Math.pow(2.0, octaves);
        return frequency * 3.1415927F / 11025.0F;
    }

    final int computeCoefficients(int direction, float position) {
        if (direction == 0) {
            // Gain is only recomputed for direction 0; for example, position 0.5 picks the
            // midpoint of the two bounds.
            float gain = this.gainBounds[0] + (this.gainBounds[1] - this.gainBounds[0]) * position;
            gainScale = (float)Math.pow(0.1, gain * 0.0030517578F / 20.0F);
            fixedGain = (int)(gainScale * 65536.0F);
        }

        // With no sections this returns 0 and leaves the earlier coefficients of this direction
        // untouched.
        if (this.sectionCount[direction] == 0) {
            return 0;
        }

        float amplitude = this.amplitudeAt(direction, 0, position);
        coefficients[direction][0] = -2.0F * amplitude * (float)Math.cos(this.frequencyAt(direction, 0, position));
        coefficients[direction][1] = amplitude * amplitude;

        // Multiply in each further second-order section
        for (int section = 1; section < this.sectionCount[direction]; ++section) {
            float sectionAmplitude = this.amplitudeAt(direction, section, position);
            float linear = -2.0F * sectionAmplitude * (float)Math.cos(this.frequencyAt(direction, section, position));
            float square = sectionAmplitude * sectionAmplitude;
            // Multiplies the running polynomial by (1 + linear·z⁻¹ + square·z⁻²), leaving out the
            // leading 1. It works from the highest index down so each step reads lower terms
            // before they change. From a,b with l,s this yields a+l, b+a·l+s, a·s+b·l, b·s.
            coefficients[direction][(section << 1) + 1] = coefficients[direction][(section << 1) - 1] * square;
            coefficients[direction][section << 1] = coefficients[direction][(section << 1) - 1] * linear + coefficients[direction][(section << 1) - 2] * square;

            for (int i = (section << 1) - 1; i >= 2; --i) {
                coefficients[direction][i] += coefficients[direction][i - 1] * linear + coefficients[direction][i - 2] * square;
            }

            coefficients[direction][1] += coefficients[direction][0] * linear + square;
            coefficients[direction][0] += linear;
        }

        if (direction == 0) {
            for (int i = 0; i < this.sectionCount[0] << 1; ++i) {
                coefficients[0][i] *= gainScale;
            }
        }

        for (int i = 0; i < this.sectionCount[direction] << 1; ++i) {
            fixedCoefficients[direction][i] = (int)(coefficients[direction][i] * 65536.0F);
        }

        // Returns the coefficient count, two per section; for example, 3 sections give 6.
        return this.sectionCount[direction] << 1;
    }

}
