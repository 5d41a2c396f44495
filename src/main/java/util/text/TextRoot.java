/*
 * Base class of TextLevel1, holding only an empty public constructor.
 */
package util.text;

class TextRoot {

    public TextRoot() {
    }
}
