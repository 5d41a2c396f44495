/*
 * Holds three int ids; only firstId is a compile-time constant, so only it is inlined into
 * callers.
 */
package app.resources;

public final class ResourceIds {

    public static final int firstId = 2131165330;

    public static final int secondId;
    public static final int thirdId;

    static {
        secondId = 2131165331;
        thirdId = 2131165332;
    }

    private ResourceIds() {
    }
}
