/*
 * Compares two chars, optionally ignoring case by checking both upper- and lower-case forms.
 */
package util.text;

class CharMatcher extends TextBase {

    public CharMatcher() {
    }

    public static final boolean charsEqual(char char1, char char2, boolean ignoreCase) {
        if (char1 == char2) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char uc1 = Character.toUpperCase(char1);
        char uc2 = Character.toUpperCase(char2);
        // Both checks are needed: 'k' and the Kelvin sign U+212A differ in upper case but share
        // lower case 'k'.
        if (uc1 != uc2 && Character.toLowerCase(uc1) != Character.toLowerCase(uc2)) {
            return false;
        }
        return true;
    }
}
