package quanoto;

import com.google.zxing.common.reedsolomon.GenericGF;

/**
 * Stand-in for the GF(2^n) field role of ZXing's GenericGF (its tables, zero/one polynomials and
 * buildMonomial are not public), for the dead Reed-Solomon decode role of app.handlers.GenericTask.
 * The arithmetic comes from ZXing's public GenericGF.
 */
public final class GaloisField {
    public static final GaloisField DEFAULT = new GaloisField(GenericGF.QR_CODE_FIELD_256);

    public final GenericGF field;
    public final int[] expTable;
    public final int[] logTable;
    public final int size;
    public final int generatorBase;
    public final FieldPolynomial zero;
    public final FieldPolynomial one;

    public GaloisField(GenericGF field) {
        this.field = field;
        size = field.getSize();
        generatorBase = field.getGeneratorBase();
        expTable = new int[size];
        logTable = new int[size];
        for (int i = 0; i < size; i++) {
            expTable[i] = field.exp(i);
            if (i > 0)
                logTable[i] = field.log(i);
        }
        zero = new FieldPolynomial(this, new int[]{0});
        one = new FieldPolynomial(this, new int[]{1});
    }

    public int multiply(int a, int b) {
        return field.multiply(a, b);
    }

    public int inverse(int a) {
        return field.inverse(a);
    }

    public FieldPolynomial buildMonomial(int degree, int coefficient) {
        if (coefficient == 0)
            return zero;
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new FieldPolynomial(this, coefficients);
    }
}
