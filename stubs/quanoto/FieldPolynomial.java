package quanoto;

/**
 * Stand-in for ZXing's package-private GenericGFPoly, for the dead Reed-Solomon decode role of
 * app.handlers.GenericTask: a polynomial over a GaloisField, coefficients highest degree first,
 * addition is XOR.
 */
public final class FieldPolynomial {
    private final GaloisField field;
    private final int[] coefficients;

    /**
     * An empty array is accepted here and fails later, where ZXing's GenericGFPoly constructor
     * throws IllegalArgumentException.
     */
    public FieldPolynomial(GaloisField field, int[] coefficients) {
        this.field = field;
        int first = 0;
        while (first < coefficients.length - 1 && coefficients[first] == 0)
            first++;
        this.coefficients = java.util.Arrays.copyOfRange(coefficients, first, coefficients.length);
    }

    public int getDegree() {
        return coefficients.length - 1;
    }

    public boolean isZero() {
        return coefficients[0] == 0;
    }

    public int getCoefficient(int degree) {
        return coefficients[coefficients.length - 1 - degree];
    }

    public int evaluateAt(int a) {
        int result = 0;
        for (int c : coefficients)
            result = field.multiply(a, result) ^ c;
        return result;
    }

    /**
     * No check that both polynomials share a field, where ZXing throws IllegalArgumentException
     * for polynomials over different fields.
     */
    public FieldPolynomial addOrSubtract(FieldPolynomial other) {
        int[] longer = coefficients.length >= other.coefficients.length ? coefficients : other.coefficients;
        int[] shorter = longer == coefficients ? other.coefficients : coefficients;
        int[] sum = longer.clone();
        int offset = longer.length - shorter.length;
        for (int i = 0; i < shorter.length; i++)
            sum[offset + i] ^= shorter[i];
        return new FieldPolynomial(field, sum);
    }

    public FieldPolynomial multiply(FieldPolynomial other) {
        int[] product = new int[coefficients.length + other.coefficients.length - 1];
        for (int i = 0; i < coefficients.length; i++)
            for (int j = 0; j < other.coefficients.length; j++)
                product[i + j] ^= field.multiply(coefficients[i], other.coefficients[j]);
        return new FieldPolynomial(field, product);
    }

    public FieldPolynomial times(int scalar) {
        int[] product = new int[coefficients.length];
        for (int i = 0; i < coefficients.length; i++)
            product[i] = field.multiply(coefficients[i], scalar);
        return new FieldPolynomial(field, product);
    }

    public FieldPolynomial multiplyByMonomial(int degree, int coefficient) {
        int[] product = new int[coefficients.length + degree];
        for (int i = 0; i < coefficients.length; i++)
            product[i] = field.multiply(coefficients[i], coefficient);
        return new FieldPolynomial(field, product);
    }
}
