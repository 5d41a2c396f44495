/*
 * Package-private concrete SequenceFilter that adds nothing beyond an empty public constructor.
 */
package util.sequence;

class SequenceFilterImpl extends SequenceFilter {
    public SequenceFilterImpl() {
    }
}
