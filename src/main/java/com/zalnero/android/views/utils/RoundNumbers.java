/*
 * Callers pass iteration 0; each recursion divides by 1000 and moves to the next suffix.
 */
package com.zalnero.android.views.utils;

/**
 * Formats numbers in a short form with a K, M, B or T suffix.
 */
public class RoundNumbers {

    private static char[] suffixes = {'K', 'M', 'B', 'T'};

    public static String coolFormat(double n, int iteration) {
        String d = "";
        if (n < 1000) {
            final int r = (int) n;
            d = Integer.toString(r);
        }
        else {
            // Truncates to one decimal of thousands: 1234 gives 1.2, shown as 1.2K; 15500 gives
            // 15.5, shown as 15K; 2500000 gives 2500.0, which recurses to 2.5M.
            double result = ((long) (n) / 100) / 10.0;
            final boolean round = (result * 10) % 10 == 0;
            if (result < 1000) {
                d = ((result > 99.9 || round || (!round && result > 9.99) ? (Object) ((int) result * 10 / 10) : (Object) result) + "" + suffixes[iteration]);
            }
            else {
                d = coolFormat(result, iteration + 1);
            }
        }
        return d;
    }
}
