/*
 * Pairs a coefficient array with its degree, where coefficients[i] multiplies x to the power i.
 */
package app.curve;

public final class Polynomial
{
    public int degree;
    public float[] coefficients;

    public Polynomial(float[] coefficients, int degree)
    {
        this.coefficients = coefficients;
        this.degree = degree;
    }

    public static float evaluatePolynomial(float[] coefficients, int degree, float x0)
    {
        // Horner's rule from the top term: {1, 2, 3} at x0 = 2 gives 3, then 8, then 17.
        float resultant = coefficients[degree];
        for (int i = degree - 1; i >= 0; --i)
            resultant = x0 * resultant + (coefficients[i]);
        return resultant;
    }

    static float[] derivative(int fDegree, float[] fCoefficients)
    {
        // {1, 2, 3} of degree 2 becomes {2, 6, 0}; the top slot stays zero.
        float[] derivCoefficients = new float[fDegree + 1];
        for (int i = 1; i <= fDegree; ++i)
            derivCoefficients[i - 1] = i * fCoefficients[i];
        return derivCoefficients;
    }
}
