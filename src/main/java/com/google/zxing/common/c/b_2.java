package com.google.zxing.common.c;

/**
 * Polynomial over an a_2 field, coefficients from highest degree down to the constant; the leading
 * one is nonzero unless the polynomial is {0}.
 */
final class b_2 {
    private final a_2 a;
    private final int[] b;

    b_2(a_2 field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.a = field;
        int coefficientsLength = coefficients.length;
        // Leading zeros are stripped so degree and zero checks can read index 0; an all-zero array
        // becomes {0}.
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.b = new int[]{0};
                return;
            }
            this.b = new int[(coefficientsLength - firstNonZero)];
            int[] trimmed = this.b;
            System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            return;
        }
        // The caller's array is kept, not copied, so later writes to it change this polynomial.
        this.b = coefficients;
    }

    /**
     * Reads from the end: for {3, 0, 5}, degree 0 gives 5.
     */
    int a(int degree) {
        int[] coefficients = this.b;
        return coefficients[(coefficients.length - 1) - degree];
    }

    /**
     * Sum or difference; the arrays align at the constant end. For lengths 5 and 3, the first 2
     * terms copy unchanged and the rest are XORed.
     */
    b_2 a(b_2 other) {
        if (!this.a.equals(other.a)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (c()) {
            return other;
        } else {
            if (other.c()) {
                return this;
            }
            int[] smallerCoefficients = this.b;
            int[] largerCoefficients = other.b;
            if (smallerCoefficients.length > largerCoefficients.length) {
                int[] temp = smallerCoefficients;
                smallerCoefficients = largerCoefficients;
                largerCoefficients = temp;
            }
            int[] sumDiff = new int[largerCoefficients.length];
            int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
            System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
            for (int i = lengthDiff; i < largerCoefficients.length; i++) {
                sumDiff[i] = a_2.c(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
            }
            return new b_2(this.a, sumDiff);
        }
    }

    int[] a() {
        return this.b;
    }

    int b() {
        return this.b.length - 1;
    }

    /**
     * Relies on the trimmed form, where only {0} has a zero leading coefficient.
     */
    boolean c() {
        return this.b[0] == 0;
    }

    /**
     * Long division returning {quotient, remainder}. Each pass cancels the remainder's leading
     * term with a scaled, shifted divisor until its degree drops below the divisor's or it reaches
     * zero.
     */
    b_2[] b(b_2 other) {
        if (!this.a.equals(other.a)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (!other.c()) {
            b_2 quotient = this.a.b();
            b_2 remainder = this;
            int denominatorLeadingTerm = other.a(other.b());
            int inverseDenominatorLeadingTeam = this.a.b(denominatorLeadingTerm);
            while (remainder.b() >= other.b() && !remainder.c()) {
                int degreeDifference = remainder.b() - other.b();
                int scale = this.a.b(remainder.a(remainder.b()), inverseDenominatorLeadingTeam);
                b_2 term = other.a(degreeDifference, scale);
                b_2 iterationQuotient = this.a.a(degreeDifference, scale);
                quotient = quotient.a(iterationQuotient);
                remainder = remainder.a(term);
            }
            return new b_2[]{quotient, remainder};
        } else {
            throw new IllegalArgumentException("Divide by 0");
        }
    }

    /**
     * Multiplies by coefficient·x^degree; degree trailing zeros shift the terms up, so length 3
     * and degree 2 give length 5.
     */
    b_2 a(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        } else if (coefficient == 0) {
            return this.a.b();
        } else {
            int size = this.b.length;
            int[] product = new int[(degree + size)];
            for (int i = 0; i < size; i++) {
                product[i] = this.a.b(this.b[i], coefficient);
            }
            return new b_2(this.a, product);
        }
    }

    b_2 c(b_2 other) {
        if (!this.a.equals(other.a)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (c() || other.c()) {
            return this.a.b();
        } else {
            int[] aCoefficients = this.b;
            int aLength = aCoefficients.length;
            int[] bCoefficients = other.b;
            int bLength = bCoefficients.length;
            // Lengths 3 and 4 give 6 coefficients; terms landing on one slot are added with XOR.
            int[] product = new int[((aLength + bLength) - 1)];
            for (int i = 0; i < aLength; i++) {
                int aCoeff = aCoefficients[i];
                for (int j = 0; j < bLength; j++) {
                    product[i + j] = a_2.c(product[i + j], this.a.b(aCoeff, bCoefficients[j]));
                }
            }
            return new b_2(this.a, product);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(b() * 8);
        for (int degree = b(); degree >= 0; degree--) {
            int coefficient = a(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    sb.append(" - ");
                    coefficient = -coefficient;
                } else if (sb.length() > 0) {
                    sb.append(" + ");
                }
                // Coefficients print as powers of a through the log table, e.g. a^3x^2; a
                // coefficient of 1 shows only on the constant term.
                if (degree == 0 || coefficient != 1) {
                    int alphaPower = this.a.c(coefficient);
                    if (alphaPower == 0) {
                        sb.append('1');
                    } else if (alphaPower != 1) {
                        sb.append("a^");
                        sb.append(alphaPower);
                    } else {
                        sb.append('a');
                    }
                }
                if (degree != 0) {
                    if (degree == 1) {
                        sb.append('x');
                    } else {
                        sb.append("x^");
                        sb.append(degree);
                    }
                }
            }
        }
        return sb.toString();
    }
}
