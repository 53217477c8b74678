/*
 * Polynomial arithmetic over a GenericGF field. The constructor strips leading zeros.
 * addOrSubtract aligns the shorter coefficient array to the low-degree end and combines pairs with
 * GenericGF.addOrSubtract. multiply convolves the two arrays. divide keeps subtracting scaled,
 * shifted copies of the divisor until the remainder's degree falls below it. Each binary operation
 * checks that both operands share the same field and otherwise throws IllegalArgumentException.
 * The constructor keeps the caller's array when there is nothing to strip, and getCoefficients
 * returns the internal array itself.
 */
package com.google.zxing.common.c;

/**
 * Polynomial over a GenericGF field, coefficients from highest degree down to the constant; the leading
 * one is nonzero unless the polynomial is {0}.
 */
final class GenericGFPoly {
    private final GenericGF field;
    private final int[] coefficients;

    /**
     * Leading zeros are stripped: {0,0,3,1} becomes {3,1} with degree 1, and any all-zero array
     * becomes {0}, the single form of zero. An empty array is rejected.
     */
    GenericGFPoly(GenericGF field, int[] coefficients) {
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.field = field;
        int coefficientsLength = coefficients.length;
        if (coefficientsLength > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == coefficientsLength) {
                this.coefficients = new int[]{0};
                return;
            }
            this.coefficients = new int[(coefficientsLength - firstNonZero)];
            System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
            return;
        }
        this.coefficients = coefficients;
    }

    /**
     * Indexes from the end. For {3,1}, degree 0 reads index 1 (value 1) and degree 1 reads index 0
     * (value 3). A degree above getDegree or below 0 throws ArrayIndexOutOfBoundsException.
     */
    int getCoefficient(int degree) {
        return this.coefficients[(this.coefficients.length - 1) - degree];
    }

    GenericGFPoly addOrSubtract(GenericGFPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (isZero()) {
            // Zero is the identity, so the other operand is returned as is and no new object is
            // made.
            return other;
        } else {
            if (other.isZero()) {
                return this;
            }
            int[] smallerCoefficients = this.coefficients;
            int[] largerCoefficients = other.coefficients;
            // After the swap, largerCoefficients holds the longer array.
            if (smallerCoefficients.length > largerCoefficients.length) {
                int[] temp = smallerCoefficients;
                smallerCoefficients = largerCoefficients;
                largerCoefficients = temp;
            }
            int[] sumDiff = new int[largerCoefficients.length];
            int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
            // Terms of higher degree that exist only in the longer polynomial are copied
            // unchanged. For {1,2,3} and {4,5}, lengthDiff is 1: sumDiff[0] is 1, sumDiff[1]
            // combines 2 and 4, and sumDiff[2] combines 3 and 5.
            System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
            for (int i = lengthDiff; i < largerCoefficients.length; i++) {
                sumDiff[i] = GenericGF.addOrSubtract(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
            }
            // The constructor trims any leading zeros the sum creates, for example when equal
            // leading terms cancel.
            return new GenericGFPoly(this.field, sumDiff);
        }
    }

    int[] getCoefficients() {
        return this.coefficients;
    }

    int getDegree() {
        return this.coefficients.length - 1;
    }

    /**
     * This relies on the constructor's rule that only the zero polynomial has a leading 0.
     */
    boolean isZero() {
        return this.coefficients[0] == 0;
    }

    /**
     * Returns {quotient, remainder}. The divisor's leading coefficient is inverted once, outside
     * the loop.
     */
    GenericGFPoly[] divide(GenericGFPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (!other.isZero()) {
            GenericGFPoly quotient = this.field.getZero();
            GenericGFPoly remainder = this;
            int denominatorLeadingTerm = other.getCoefficient(other.getDegree());
            int inverseDenominatorLeadingTeam = this.field.inverse(denominatorLeadingTerm);
            while (remainder.getDegree() >= other.getDegree() && !remainder.isZero()) {
                int degreeDifference = remainder.getDegree() - other.getDegree();
                // scale is the remainder's leading coefficient divided by the divisor's leading
                // coefficient. Multiplying the divisor by scale·x^degreeDifference then matches
                // the remainder's leading term exactly.
                int scale = this.field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseDenominatorLeadingTeam);
                GenericGFPoly term = other.multiplyByMonomial(degreeDifference, scale);
                GenericGFPoly iterationQuotient = this.field.buildMonomial(degreeDifference, scale);
                quotient = quotient.addOrSubtract(iterationQuotient);
                // Subtracting term cancels the remainder's leading term and the constructor trims
                // it, so the degree drops on every pass and the loop ends.
                remainder = remainder.addOrSubtract(term);
            }
            return new GenericGFPoly[]{quotient, remainder};
        } else {
            throw new IllegalArgumentException("Divide by 0");
        }
    }

    /**
     * Multiplies by coefficient·x^degree. The scaled coefficients fill the front of the array and
     * degree trailing zeros, Java's default, fill the low end. For example, {3,1} with degree 2
     * gives {3c, c, 0, 0}, where each term is the field product with c.
     */
    GenericGFPoly multiplyByMonomial(int degree, int coefficient) {
        if (degree < 0) {
            throw new IllegalArgumentException();
        } else if (coefficient == 0) {
            return this.field.getZero();
        } else {
            int size = this.coefficients.length;
            int[] product = new int[(degree + size)];
            for (int i = 0; i < size; i++) {
                product[i] = this.field.multiply(this.coefficients[i], coefficient);
            }
            return new GenericGFPoly(this.field, product);
        }
    }

    GenericGFPoly multiply(GenericGFPoly other) {
        if (!this.field.equals(other.field)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        } else if (isZero() || other.isZero()) {
            return this.field.getZero();
        } else {
            int[] aCoefficients = this.coefficients;
            int aLength = aCoefficients.length;
            int[] bCoefficients = other.coefficients;
            int bLength = bCoefficients.length;
            // The length is aLength + bLength - 1, so the product's degree is the sum of the two
            // degrees.
            int[] product = new int[((aLength + bLength) - 1)];
            for (int i = 0; i < aLength; i++) {
                int aCoeff = aCoefficients[i];
                for (int j = 0; j < bLength; j++) {
                    // Both arrays run from the highest degree down, so a[i]·b[j] lands at index
                    // i+j. Terms that share an index are accumulated with field addition.
                    product[i + j] = GenericGF.addOrSubtract(product[i + j], this.field.multiply(aCoeff, bCoefficients[j]));
                }
            }
            return new GenericGFPoly(this.field, product);
        }
    }

    @Override
    public String toString() {
        // Prints terms from the highest degree down, writing each coefficient as a power of a
        // through field.log. A coefficient of 1 is left out except on the constant term; for
        // example, a coefficient with log 3 at degree 1 prints as a^3x.
        StringBuilder sb = new StringBuilder(getDegree() * 8);
        for (int degree = getDegree(); degree >= 0; degree--) {
            int coefficient = getCoefficient(degree);
            if (coefficient != 0) {
                if (coefficient < 0) {
                    sb.append(" - ");
                    coefficient = -coefficient;
                } else if (sb.length() > 0) {
                    sb.append(" + ");
                }
                if (degree == 0 || coefficient != 1) {
                    int alphaPower = this.field.log(coefficient);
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
