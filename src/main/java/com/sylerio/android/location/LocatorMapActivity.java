/*
 * Binds a subclass-supplied MapLocator to the activity lifecycle: onCreate caches and initializes
 * it, onStart and onStop start and stop locating, and activity results are forwarded to it. The
 * locationEnabled flag gates automatic starts and can be toggled at runtime.
 */
package com.sylerio.android.location;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class LocatorMapActivity extends FragmentActivity {

	/**
	 * Reassigned in onCreate and onActivityResult from getLocatorMap(); while null, every locator
	 * call here is skipped.
	 */
	MapLocator locator;
	
	boolean locationEnabled = true;
	
	public abstract MapLocator getLocatorMap();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((locator = getLocatorMap()) != null) {
			locator.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((locator = getLocatorMap()) != null) {
			locator.initLocation(savedInstanceState);
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // A prior setLocatorEnabled(false) keeps locating off when the activity returns to the
        // foreground.
        if (locator != null && locationEnabled) {
        	locator.startLocating();
        }
    }
	
	@Override
	protected void onStop() {
		if (locator != null) {
			locator.stopLocating();
		}
		super.onStop();
	}

    protected void requestLocation() {
    	if (locator != null) {
    		locator.beginLocating();
    	}
    }

    public void setLocatorEnabled(boolean enabled) {
        locationEnabled = enabled;

        if (locator == null) {
            return;
        }

        // Takes effect immediately, and the stored flag also decides whether the next onStart
        // starts locating.
        if (locationEnabled) {
            locator.startLocating();
        } else {
            locator.stopLocating();
        }
    }
	
}
