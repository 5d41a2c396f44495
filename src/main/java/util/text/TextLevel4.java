/*
 * Extends TextLevel3 and adds nothing beyond an empty public constructor.
 */
package util.text;

class TextLevel4 extends TextLevel3 {

    public TextLevel4() {
    }
}
