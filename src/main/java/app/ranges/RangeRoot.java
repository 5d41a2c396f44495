/*
 * Empty package-private base class that RangeMathBase extends.
 */
package app.ranges;

class RangeRoot {

    public RangeRoot() {
    }
}
