/*
 * Builds two lookup tables once, in the static initializer when the class loads. The private
 * hslIndex maps each 15-bit RGB colour (5 bits per channel) to a packed 16-bit
 * hue/saturation/luminance code. The public toRgb maps each such 16-bit code (6 bits hue, 3 bits
 * saturation, 7 bits luminance) back to a 24-bit 0xRRGGBB int.
 */
package app.cache;

final public class ColorTables {
    private static int[] hslIndex = new int[32768];
    public static int[] toRgb;

    static {
        // Each i packs red in bits 10-14, green in 5-9 and blue in 0-4; for example i = 0x7C00
        // gives r = 31, g = 0, b = 0.
        for (int i = 0; i < 32768; i++) {
            int r = i >> 10 & 31;
            int g = i >> 5 & 31;
            int b = i & 31;
            double t1 = r / 31.0;
            double t2 = g / 31.0;
            double t3 = b / 31.0;
            double min = t1;
            if (t2 < min)
                min = t2;
            if (t3 < min)
                min = t3;
            double max = t1;
            if (t2 > max)
                max = t2;
            if (t3 > max)
                max = t3;
            double hue = 0;
            double saturation = 0;
            double luminance = (min + max) / 2;
            // For greys min equals max, so hue and saturation stay 0 and only luminance carries
            // information.
            if (min != max) {
                if (luminance < 0.5)
                    saturation = (max - min) / (max + min);
                if (luminance >= 0.5)
                    saturation = (max - min) / (2 - max - min);
                // Hue comes out in sextants and can be negative when red is largest, for example
                // (t2 - t3)/(max - min) = -0.5.
                if (t1 == max)
                    hue = (t2 - t3) / (max - min);
                else if (t2 == max)
                    hue = 2.0 + (t3 - t1) / (max - min);
                else if (t3 == max)
                    hue = 4.0 + (t1 - t2) / (max - min);
            }

            // Masking to 8 bits wraps negative hues: -0.5 gives ahue = -21, then -21 & 0xff = 235,
            // and 235 / 4 = segment 58 of 0..63.
            int ahue = (int) (hue * 256.0 / 6.0);
            int hueSegment = (ahue & 0xff) / 4;
            double linearSat = saturation * 256.0;
            if (linearSat < 0)
                linearSat = 0;
            else if (linearSat > 255)
                linearSat = 255;
            // Each threshold passed halves saturation again, so very light colours keep only a
            // fraction of it.
            if (luminance > 0.7)
                linearSat = Math.floor(linearSat / 2);
            if (luminance > 0.75)
                linearSat = Math.floor(linearSat / 2);
            if (luminance > 0.85)
                linearSat = Math.floor(linearSat / 2);
            if (luminance > 0.95)
                linearSat = Math.floor(linearSat / 2);
            if (luminance > 0.995)
                luminance = 0.995;
            // The code packs (linearSat/32, 0..7) plus (hueSegment << 3) into bits 7-15 and
            // luminance * 128 into bits 0-6; the 0.995 clamp caps luminance at 127.
            hslIndex[i] = (int) ((int) (linearSat / 32.0) + (hueSegment << 3) << 7) + (int) (luminance * 128.0);

        }

        if (toRgb == null) {
            toRgb = new int[65536];

            double hue, saturation, luminance, max1, min1, max2, r, g, b;
            for (int i = 0; i < 65536; i++) {
                // Fields are decoded from bits 10-15, 7-9 and 0-6, and a half-bucket offset (1/128
                // and 1/16) is added to the first two.
                hue = (i >> 10 & 63) / 64.0 + 0.0078125;
                saturation = (i >> 7 & 7) / 8.0 + 0.0625;

                luminance = (i & 127) / 128.0;
                max2 = 0;
                r = luminance;
                g = luminance;
                b = luminance;

                // Saturation is never below 0.0625, so this branch is taken for every i.
                if (max2 != saturation) {
                    if (luminance < 0.5)
                        max2 = luminance * (1.0 + saturation);
                    else
                        max2 = luminance + saturation - luminance * saturation;
                    max1 = luminance * 2.0 - max2;
                    // Red and blue use hue shifted by +1/3 and -1/3, wrapped into 0..1; green uses
                    // hue directly.
                    double h = hue + 0.33333333333333331;
                    if (h > 1.0)
                        h--;
                    double m = hue - 0.33333333333333331;
                    if (m < 0.0)
                        m++;
                    if (h * 6.0 < 1.0)
                        r = max1 + (max2 - max1) * 6.0 * h;
                    else if (h * 2.0 < 1.0)
                        r = max2;
                    else if (h * 3.0 < 2.0)
                        r = max1 + (max2 - max1) * (0.66666666666666663 - h) * 6.0;
                    else
                        r = max1;
                    if (hue * 6.0 < 1.0)
                        g = max1 + (max2 - max1) * 6.0 * hue;
                    else if (hue * 2.0 < 1.0)
                        g = max2;
                    else if (hue * 3.0 < 2.0)
                        g = max1 + (max2 - max1) * (0.66666666666666663 - hue) * 6.0;
                    else
                        g = max1;
                    if (m * 6.0 < 1.0)
                        b = max1 + (max2 - max1) * 6.0 * m;
                    else if (m * 2.0 < 1.0)
                        b = max2;
                    else if (m * 3.0 < 2.0)
                        b = max1 + (max2 - max1) * (0.66666666666666663 - m) * 6.0;
                    else
                        b = max1;
                }
                // Each channel is raised to a fixed exponent just under 1, scaled by 256 and
                // packed as 0xRRGGBB.
                max1 = Math.pow(r, 0.949999988079071);
                max2 = Math.pow(g, 0.949999988079071);

                min1 = Math.pow(b, 0.949999988079071);
                int rgb2 = (int) (min1 * 256.0) + ((int) (max2 * 256.0) << 8) + ((int) (max1 * 256.0) << 16);
                // A channel at 1.0 scales to 256; the mask drops any carry above bit 23.
                toRgb[i] = rgb2 & 0xFFFFFF;

            }
        }
    }
}
