/*
 * Package-private concrete SequenceBuilder that adds nothing beyond an empty public constructor.
 */
package util.sequence;

class SequenceBuilderImpl extends SequenceBuilder {
    public SequenceBuilderImpl() {
    }
}
