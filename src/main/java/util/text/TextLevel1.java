/*
 * Extends TextRoot and adds nothing beyond an empty public constructor.
 */
package util.text;

class TextLevel1 extends TextRoot {

    public TextLevel1() {
    }
}
