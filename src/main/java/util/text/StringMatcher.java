/*
 * Compares strings with Kotlin's equals, treating two nulls as equal; mask bit 2 forces case
 * sensitivity.
 */
package util.text;

import kotlin.text.StringsKt;

class StringMatcher {

    public static boolean equalsIgnoreCaseDefault(String str, String anotherString, boolean ignoreCase, int mask, Object o) {
        return StringsKt.equals(str, anotherString, (mask & 2) == 0 && ignoreCase);
    }
}
