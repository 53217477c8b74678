/*
 * Loads the native TWHelper library on first use, then returns the first of the three ints that
 * check fills.
 */
package com.tw.vellavex;

public class TWHelper {
    private static boolean loaded = false;

    public static int queryValue() {
        if (!loaded) {
            System.loadLibrary("TWHelper");
            loaded = true;
        }

        int value[] = new int[3];
        check(value);

        return value[0];
    }

    native public static int check(int value[]);
}
