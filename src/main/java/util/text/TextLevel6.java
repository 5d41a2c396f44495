/*
 * Extends TextLevel5 and adds nothing beyond an empty public constructor.
 */
package util.text;

class TextLevel6 extends TextLevel5 {

    public TextLevel6() {
    }
}
