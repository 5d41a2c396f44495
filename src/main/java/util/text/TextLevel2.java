/*
 * Extends TextLevel1 and adds nothing beyond an empty public constructor.
 */
package util.text;

class TextLevel2 extends TextLevel1 {

    public TextLevel2() {
    }
}
