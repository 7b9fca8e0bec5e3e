package app.audio;

/**
 * Resampler - Resamples audio between different sample rates.
 * 
 * Converts audio from 22050 Hz to the target output rate using a
 * Hamming-windowed sinc FIR filter kernel.
 */
public final class Resampler
{

    private int rateDivisor;               // 22050 reduced by GCD
    private int rateMultiplier;            // Target rate reduced by GCD
    private int[][] filterTable;           // Fixed-point FIR filter coefficients

    /**
     * sourceRate is ignored; the source is always taken as 22050 Hz. When the target is also 22050
     * no table is built and every method passes input through unchanged.
     */
    public Resampler(int sourceRate, int targetRate) {
        if (targetRate != 22050) {
            // Compute GCD using Euclidean algorithm
            int gcd = 22050;
            int remainder = targetRate;
            if (targetRate > 22050) {
                gcd = targetRate;
                remainder = 22050;
            }

            while (remainder != 0) {
                int next = gcd % remainder;
                gcd = remainder;
                remainder = next;
            }

            // The rates are reduced by their GCD, e.g. 22050 to 44100 gives divisor 1 and
            // multiplier 2, so there are divisor filter phases.
            int divisor = 22050 / gcd;
            int multiplier = targetRate / gcd;
            this.rateDivisor = divisor;
            this.rateMultiplier = multiplier;
            this.filterTable = new int[divisor][14];

            for (int phase = 0; phase < divisor; phase++) {
                int[] row = this.filterTable[phase];
                // Each phase's 14-tap kernel is centred about 6 samples in plus the phase
                // fraction, so taps reach back and ahead of the input sample.
                double center = (double)phase / divisor + 6.0;
                int start = (int)Math.floor(1.0 + (center - 7.0));
                if (start < 0) {
                    start = 0;
                }

                int end = (int)Math.ceil(center + 7.0);
                if (end > 14) {
                    end = 14;
                }

                // The taps are spaced in output samples. Downsampling cuts off at the output's
                // Nyquist rate with gain multiplier/divisor; upsampling cuts off at the input's,
                // which stretches the sinc by multiplier/divisor, with unity gain.
                double scale = Math.min(1.0, (double)multiplier / divisor);
                double cutoff = Math.min(1.0, (double)divisor / multiplier);

                for (; start < end; start++) {
                    double x = (start - center) * 3.141592653589793 * cutoff;
                    double value = scale;
                    // Near zero, sinc is taken as 1 to avoid dividing by zero.
                    if (x < -0.0001 || x > 0.0001) {
                        value = scale * (Math.sin(x) / x);
                    }

                    // The taps use a Hamming window over about 28 samples (pi/14 per sample) and
                    // 16.16 fixed point with rounding.
                    row[start] = (int)Math.floor(0.5 + value * (0.54 + 0.46 * Math.cos(0.2243994752564138 * (start - center))) * 65536.0);
                }
            }
        }

    }

    // Perform resampling: interpolate source samples using filter table
    final byte[] resample(byte[] samples) {
        if (filterTable != null) {
            // Fourteen extra slots hold the kernel tail spreading past the last input.
            int length = (int)((long)rateMultiplier * samples.length / rateDivisor) + 14;
            int[] accumulator = new int[length];
            int position = 0;
            int phase = 0;

            for (int i = 0; i < samples.length; i++) {
                byte sample = samples[i];
                int[] row = filterTable[phase];

                for (int k = 0; k < 14; k++) {
                    accumulator[k + position] += row[k] * sample;
                }

                int next = phase + rateMultiplier;
                int step = next / rateDivisor;
                position += step;
                // The output position moves forward multiplier/divisor per input, with the
                // remainder kept as the next phase.
                phase = next - step * rateDivisor;
            }

            samples = new byte[length];

            for (int i = 0; i < length; i++) {
                // The value is rounded from 16.16 and clamped to the signed byte range.
                int value = accumulator[i] + 32768 >> 16;
                if (value < -128) {
                    samples[i] = -128;
                } else if (value > 127) {
                    samples[i] = 127;
                } else {
                    samples[i] = (byte)value;
                }
            }
        }

        return samples;
    }

    final int scaleLength(int length) {
        if (this.filterTable != null) {
            length = (int)((long)rateMultiplier * length / rateDivisor);
        }

        return length;
    }

    final int inputLength(int length) {
        if (this.filterTable != null) {
            // The added 6 matches the kernel's centre delay.
            length = (int)((long)length * rateMultiplier / rateDivisor) + 6;
        }

        return length;
    }


}
