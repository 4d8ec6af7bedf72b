package quanoto;

/**
 * Stand-in for the GF(2^n) field role of ZXing's GenericGF (its tables and arithmetic are not
 * public), for the dead Reed-Solomon decode role of app.handlers.GenericTask: exp/log tables built
 * from the primitive polynomial, addition is XOR.
 */
public final class GaloisField {
    public static final GaloisField DEFAULT = new GaloisField(0x011D, 256, 0);

    public final int[] expTable;
    public final int[] logTable;
    public final int size;
    public final int generatorBase;
    public final FieldPolynomial zero;
    public final FieldPolynomial one;

    public GaloisField(int primitive, int size, int generatorBase) {
        this.size = size;
        this.generatorBase = generatorBase;
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size)
                x = (x ^ primitive) & (size - 1);
        }
        for (int i = 0; i < size - 1; i++)
            logTable[expTable[i]] = i;
        zero = new FieldPolynomial(this, new int[]{0});
        one = new FieldPolynomial(this, new int[]{1});
    }

    public int multiply(int a, int b) {
        if (a == 0 || b == 0)
            return 0;
        return expTable[(logTable[a] + logTable[b]) % (size - 1)];
    }

    public int inverse(int a) {
        if (a == 0)
            throw new ArithmeticException();
        return expTable[size - 1 - logTable[a]];
    }

    /**
     * A negative degree fails here with an array exception, where ZXing's GenericGF throws
     * IllegalArgumentException.
     */
    public FieldPolynomial buildMonomial(int degree, int coefficient) {
        if (coefficient == 0)
            return zero;
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new FieldPolynomial(this, coefficients);
    }
}
