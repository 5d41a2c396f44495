/*
 * Extends TextLevel2 and adds nothing beyond an empty public constructor.
 */
package util.text;

class TextLevel3 extends TextLevel2 {

    public TextLevel3() {
    }
}
