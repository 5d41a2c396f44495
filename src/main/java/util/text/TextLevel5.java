/*
 * Extends TextLevel4 and adds nothing beyond an empty public constructor.
 */
package util.text;

class TextLevel5 extends TextLevel4 {

    public TextLevel5() {
    }
}
