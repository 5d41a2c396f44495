/*
 * Static facade whose methods forward every argument unchanged to StringFunctions, StringMatcher
 * or LongParser and return the callee's result. It holds no state and adds no logic, and the
 * private constructor keeps it from being instantiated elsewhere.
 */
package util.text;

public final class StringUtilsKt extends TextLevel8 {

    private StringUtilsKt() {
    }

    public static String replaceChar(String receiver, char c1, String newValue, int mask, Object o) {
        return StringFunctions.replaceCharDefault(receiver, c1, newValue, mask, o);
    }

    public static String replaceString(String receiver, String oldValue, String newValue, int mask, Object obj) {
        return StringFunctions.replaceStringDefault(receiver, oldValue, newValue, mask, obj);
    }

    public static CharSequence trimCharSequence(CharSequence s) {
        return StringFunctions.trim(s);
    }

    public static Long parseLong(String str) {
        return LongParser.parse(str);
    }

    /**
     * Whether case is ignored is decided by the ignoreCase argument passed through, not by the
     * method name.
     */
    public static boolean equalsIgnoreCase(String str, String anotherString, boolean ignoreCase, int mask, Object o) {
        return StringMatcher.equalsIgnoreCaseDefault(str, anotherString, ignoreCase, mask, o);
    }

    public static int indexOfString(CharSequence receiver, String str, int startIndex, boolean ignoreCase, int mask, Object o) {
        return StringFunctions.indexOfStringDefault(receiver, str, startIndex, ignoreCase, mask, o);
    }

    /**
     * Same signature as replaceChar and replaceCharAll; only the StringFunctions method it calls
     * differs, so pick a method by its target.
     */
    public static String replaceCharWith(String receiver, char c1, String newValue, int mask, Object o) {
        return StringFunctions.replaceCharWithDefault(receiver, c1, newValue, mask, o);
    }

    /**
     * Likewise differs from replaceString only in the StringFunctions method it calls.
     */
    public static String replaceStringWith(String receiver, String oldValue, String newValue, int mask, Object o) {
        return StringFunctions.replaceStringWithDefault(receiver, oldValue, newValue, mask, o);
    }

    public static String replaceCharAll(String receiver, char c1, String newValue, int mask, Object o) {
        return StringFunctions.replaceCharAllDefault(receiver, c1, newValue, mask, o);
    }
}
