package com.sylerio.android.location;

import android.app.Activity;

/**
 * A MapLocator that does not zoom to the first location and can start locating on its own
 */
public class AutoLocator extends MapLocator {

    public AutoLocator(Activity activity, int priority, MapController mapController) {
        super(activity, priority, mapController, true);
    }

    /**
     * Start automatically fetching location from the available providers
     */
    public void startAutomatically() {
        initLocation(null);
        startLocating();
        beginLocating();
    }

}
