/*
 * Parses decimal text to a Long, giving null for invalid or out-of-range text.
 */
package util.text;

import kotlin.text.StringsKt;

class LongParser {

    public static Long parse(String str) {
        return StringsKt.toLongOrNull(str);
    }
}
