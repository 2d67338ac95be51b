/*
 * Compares strings so that embedded numbers sort by their value. Both strings are walked in step,
 * alternating between runs of non-digits, compared character by character, and runs of digits,
 * accumulated into longs. This way "file2" sorts before "file10". The static compare method holds
 * all the logic.
 */
package com.zalsano.vanoord.utils;

public class NaturalOrderComparator {

    /**
     * Compares two strings in a natural order manner.
     *
     * @param str1 first string to compare
     * @param str2 second string to compare
     * @return negative integer, zero, or positive integer as the first argument is less than, equal
     * to, or greater than the second.
     */
    public static int compare(String str1, String str2) {
        // Empty strings sort before any non-empty string, and two empty strings are equal.
        if (str1.length() == 0 && str2.length() == 0) {
            return 0;
        }
        if (str1.length() == 0) {
            return -1;
        }
        if (str2.length() == 0) {
            return 1;
        }
        char c1 = str1.charAt(0);
        char c2 = str2.charAt(0);
        boolean isDigit1 = Character.isDigit(c1);
        boolean isDigit2 = Character.isDigit(c2);
        // When one string starts with a digit and the other does not, plain lexicographic order
        // decides, so "2a" sorts before "a2".
        if (isDigit1 != isDigit2) {
            return str1.compareTo(str2);
        }
        char d1, d2;
        long value1;
        long value2;
        int n1 = str1.length();
        int n2 = str2.length();
        int i1 = 0;
        int i2 = 0;
        // The walk starts in the phase matching the kind both strings begin with and flips after
        // each equal run.
        boolean isNumberShouldBeComparedFirst = isDigit1;
        while (true) {
            if (isNumberShouldBeComparedFirst) {
                value1 = 0;
                boolean isDigit;
                do {
                    d1 = str1.charAt(i1);
                    isDigit = Character.isDigit(d1);
                    if (isDigit) {
                        // Digits build the run's value: "107" gives 1, then 10, then 107. Leading
                        // zeros add nothing, so "007" equals "7".
                        value1 = value1 * 10 + d1 - '0';
                    }
                } while (isDigit && ++i1 < n1);

                // i1 now rests on the first non-digit after the run, or equals n1 when the run
                // reached the end; the second string is read the same way.
                value2 = 0;
                do {
                    d2 = str2.charAt(i2);
                    isDigit = Character.isDigit(d2);
                    if (isDigit) {
                        value2 = value2 * 10 + d2 - '0';
                    }
                } while (isDigit && ++i2 < n2);
                if (value1 < value2) {
                    return -1;
                } else if (value1 > value2) {
                    return 1;
                } else {
                    // When the values are equal, a string that ended here is the shorter one and
                    // sorts first, so "a1" comes before "a1b"; otherwise the non-digit phase
                    // continues.
                    if (i1 == n1 && i2 == n2) {
                        return 0;
                    } else if (i1 == n1) {
                        return -1;
                    } else if (i2 == n2) {
                        return 1;
                    }
                }
            } else {
                boolean isNumber1;
                do {
                    d1 = str1.charAt(i1);
                    d2 = str2.charAt(i2);
                    isNumber1 = !Character.isDigit(d1);
                    boolean isNumber2 = !Character.isDigit(d2);
                    // Two differing non-digits, or a digit against a non-digit, are decided by the
                    // difference of their char codes.
                    if (isNumber1 && isNumber2 && d1 != d2) {
                        return d1 - d2;
                    } else if (isNumber1 != isNumber2) {
                        return d1 - d2;
                    }
                    i1++;
                    i2++;
                } while (isNumber1 && i1 < n1 && i2 < n2);
                // The loop can exit with a non-digit still current only because a string ran out,
                // so one of these returns always fires.
                if (isNumber1) {
                    if (i1 == n1 && i2 == n2) {
                        return 0;
                    } else if (i1 == n1) {
                        return -1;
                    } else if (i2 == n2) {
                        return 1;
                    }
                }
            }
            // step back onto the digit that ended the non-digit run
            if (!isNumberShouldBeComparedFirst) {
                i1--;
                i2--;
            }
            isNumberShouldBeComparedFirst = !isNumberShouldBeComparedFirst;
        }
    }
}
