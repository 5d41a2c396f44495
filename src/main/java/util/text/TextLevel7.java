/*
 * Extends StringFunctions rather than TextLevel6, adding only an empty constructor.
 */
package util.text;

class TextLevel7 extends StringFunctions {

    public TextLevel7() {
    }
}
