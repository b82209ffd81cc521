/*
 * Equality test that accepts nulls: two nulls count as equal.
 */
package com.evririx.surahalwaqia;

public final class ObjectUtils {

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
