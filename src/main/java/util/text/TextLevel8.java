/*
 * Extends TextLevel7 with only an empty constructor; StringUtilsKt builds on it.
 */
package util.text;

class TextLevel8 extends TextLevel7 {

    public TextLevel8() {
    }
}
