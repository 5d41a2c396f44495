/*
 * Static wrappers over Kotlin's substring, trim and indexOf helpers. Each one picks its optional
 * argument from the mask bits and delegates in a single call.
 */
package util.text;

import kotlin.text.StringsKt;

/**
 * Funciones de texto de kotlin-stdlib (StringsKt); el bit 2 de mask pide el valor por defecto
 * del tercer parámetro, como en los métodos $default de Kotlin.
 */
class StringFunctions extends TextLevel6 {

    public StringFunctions() {
    }

    /**
     * For "a/b" with '/' this returns "a". If the delimiter is missing it returns
     * missingDelimiterValue, or the whole receiver when mask has bit 2.
     */
    public static String replaceCharDefault(String receiver, char delimiter, String missingDelimiterValue, int mask, Object o) {
        return StringsKt.substringBefore(receiver, delimiter, (mask & 2) != 0 ? receiver : missingDelimiterValue);
    }

    /**
     * Cuts at the first delimiter: "a/b/c" with '/' gives "b/c".
     */
    public static String replaceCharWithDefault(String receiver, char delimiter, String missingDelimiterValue, int mask, Object o) {
        return StringsKt.substringAfter(receiver, delimiter, (mask & 2) != 0 ? receiver : missingDelimiterValue);
    }

    /**
     * Cuts at the last delimiter: "a/b/c" with '/' gives "c".
     */
    public static String replaceCharAllDefault(String receiver, char delimiter, String missingDelimiterValue, int mask, Object o) {
        return StringsKt.substringAfterLast(receiver, delimiter, (mask & 2) != 0 ? receiver : missingDelimiterValue);
    }

    /**
     * The delimiter may be several characters and the first match is used, so "a::b::c" with "::"
     * gives "a".
     */
    public static String replaceStringDefault(String receiver, String delimiter, String missingDelimiterValue, int mask, Object o) {
        return StringsKt.substringBefore(receiver, delimiter, (mask & 2) != 0 ? receiver : missingDelimiterValue);
    }

    public static String replaceStringWithDefault(String receiver, String delimiter, String missingDelimiterValue, int mask, Object o) {
        return StringsKt.substringAfter(receiver, delimiter, (mask & 2) != 0 ? receiver : missingDelimiterValue);
    }

    /**
     * Removes leading and trailing characters that Kotlin counts as whitespace.
     */
    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    /**
     * Bit 2 resets the start to 0 and bit 4 forces a case-sensitive search. For "abAB" and "ab"
     * from index 1 with ignoreCase, mask 0 gives 2 and mask 4 gives -1.
     */
    public static int indexOfStringDefault(CharSequence receiver, String str, int startIndex, boolean ignoreCase, int mask, Object o) {
        return StringsKt.indexOf(receiver, str, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }
}
