package util.text;

class TextBase {

    public TextBase() {
    }
}
