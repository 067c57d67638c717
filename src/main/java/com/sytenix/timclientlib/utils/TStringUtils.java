/*
 * Null or zero length counts as empty; " " does not.
 */
package com.sytenix.timclientlib.utils;

public class TStringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
