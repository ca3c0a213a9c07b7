package com.mivorio.dev230101.app214381;

/**
 * Null-safe equality.
 */
public final class EqualsHelper {
    private EqualsHelper() {
    }

    /**
     * True when both are null, or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
