package com.google.zxing.common.c;

/**
 * Finite field of characteristic 2 holding an exp table (a) and a log table (b); elements are ints
 * below size.
 */
public final class a_2 {
    public static final a_2 g;
    public static final a_2 h;
    public static final a_2 i;
    private final int[] a;
    private final int f;
    private final int[] b;
    private final int e;
    private final b_2 c;
    private final int d;

    static {
        new a_2(4201, 4096, 1);
        new a_2(1033, 1024, 1);
        g = new a_2(67, 64, 1);
        new a_2(19, 16, 1);
        h = new a_2(285, 256, 0);
        i = new a_2(301, 256, 1);
    }

    public a_2(int primitive, int size, int generatorBase) {
        this.e = primitive;
        this.d = size;
        this.f = generatorBase;
        this.a = new int[size];
        this.b = new int[size];
        // Powers of 2 are built by doubling; once x reaches size it is XORed with primitive and
        // masked, which needs size to be a power of two.
        int x = 1;
        for (int k = 0; k < size; k++) {
            this.a[k] = x;
            x *= 2;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        // Stops before size-1 so a final 1 cannot overwrite b[1] = 0; b[0] is never set, as 0 has
        // no log.
        for (int k2 = 0; k2 < size - 1; k2++) {
            this.b[this.a[k2]] = k2;
        }
        this.c = new b_2(this, new int[]{0});
        new b_2(this, new int[]{1});
    }

    /**
     * Addition and subtraction are both XOR here.
     */
    static int c(int a, int b) {
        return a ^ b;
    }

    public int a() {
        return this.f;
    }

    @Override
    public String toString() {
        return "GF(0x" + Integer.toHexString(this.e) + "," + this.d + ")";
    }

    b_2 b() {
        return this.c;
    }

    /**
     * A zero coefficient gives the shared zero polynomial rather than a new one.
     */
    b_2 a(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        } else if (coefficient == 0) {
            return this.c;
        } else {
            int[] coefficients = new int[(degree + 1)];
            coefficients[0] = coefficient;
            return new b_2(this, coefficients);
        }
    }

    int a(int a) {
        return this.a[a];
    }

    int c(int a) {
        if (a != 0) {
            return this.b[a];
        }
        throw new IllegalArgumentException();
    }

    int b(int a) {
        if (a != 0) {
            return this.a[(this.d - this.b[a]) - 1];
        }
        throw new ArithmeticException();
    }

    /**
     * Logs add modulo size-1: in GF(256), logs 200 and 100 give index 300 % 255 = 45.
     */
    int b(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        int[] expValues = this.a;
        int[] logValues = this.b;
        return expValues[(logValues[a] + logValues[b]) % (this.d - 1)];
    }
}
