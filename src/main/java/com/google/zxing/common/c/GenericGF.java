/*
 * Builds a GF(2^n) field at construction by filling an exp table, powers of 2 reduced with the
 * primitive value, and a log table that inverts it. Multiplication and inversion then become
 * additions of logs modulo size-1. The static block builds six fields and keeps three in public
 * constants. GenericGFPoly instances get this field and share its zero polynomial.
 */
package com.google.zxing.common.c;

/**
 * Finite field of characteristic 2 holding an exp table and a log table; elements are ints
 * below size.
 */
public final class GenericGF {
    public static final GenericGF AZTEC_DATA_6;
    public static final GenericGF QR_CODE_FIELD_256;
    public static final GenericGF DATA_MATRIX_FIELD_256;
    private final int[] expTable;
    private final int generatorBase;
    private final int[] logTable;
    private final int primitive;
    private final GenericGFPoly zero;
    private final int size;

    static {
        new GenericGF(4201, 4096, 1);
        new GenericGF(1033, 1024, 1);
        AZTEC_DATA_6 = new GenericGF(67, 64, 1);
        new GenericGF(19, 16, 1);
        QR_CODE_FIELD_256 = new GenericGF(285, 256, 0);
        DATA_MATRIX_FIELD_256 = new GenericGF(301, 256, 1);
    }

    public GenericGF(int primitive, int size, int generatorBase) {
        this.primitive = primitive;
        this.size = size;
        this.generatorBase = generatorBase;
        this.expTable = new int[size];
        this.logTable = new int[size];
        int x = 1;
        for (int k = 0; k < size; k++) {
            this.expTable[k] = x;
            x *= 2;
            // The mask size-1 keeps x below size only when size is a power of two, which each size
            // in the static block is.
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        // Stops before size-1 so a final 1 cannot overwrite logTable[1] = 0; logTable[0] is never
        // set, as 0 has no log.
        for (int k2 = 0; k2 < size - 1; k2++) {
            this.logTable[this.expTable[k2]] = k2;
        }
        // Shared zero polynomial, handed out by getZero and buildMonomial for a zero coefficient.
        this.zero = new GenericGFPoly(this, new int[]{0});
        new GenericGFPoly(this, new int[]{1});
    }

    static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    public int getGeneratorBase() {
        return this.generatorBase;
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(this.primitive) + "," + this.size + ")";
    }

    GenericGFPoly getZero() {
        return this.zero;
    }

    GenericGFPoly buildMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        } else if (coefficient == 0) {
            return this.zero;
        } else {
            // Coefficients run from the highest degree down, so index 0 holds the leading
            // coefficient and the rest stay 0: degree 2, coefficient 5 gives {5, 0, 0}.
            int[] coefficients = new int[(degree + 1)];
            coefficients[0] = coefficient;
            return new GenericGFPoly(this, coefficients);
        }
    }

    int exp(int a) {
        return this.expTable[a];
    }

    int log(int a) {
        if (a != 0) {
            return this.logTable[a];
        }
        throw new IllegalArgumentException();
    }

    int inverse(int a) {
        if (a != 0) {
            // The inverse's log is (size-1) - log(a), so the logs sum to 0 mod size-1: with size
            // 16 and log(a) 3, this reads expTable[12], and 3 + 12 = 15 ≡ 0.
            return this.expTable[(this.size - this.logTable[a]) - 1];
        }
        throw new ArithmeticException();
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        // Logs add modulo size-1, since the exp table's cycle has length size-1: with size 16,
        // logs 3 and 14 give 17 % 15 = 2, so the product is expTable[2].
        return this.expTable[(this.logTable[a] + this.logTable[b]) % (this.size - 1)];
    }
}
