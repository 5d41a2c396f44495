/*
 * Hosts a SermepaPaymentBase, routing its progress callbacks to this window's progress bars and
 * handing creation and key presses to it, with initialization run after the Activity's own
 * onCreate.
 */
package com.sylerio.android.tpvv;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class TPVVSermepaActivity extends Activity {
	SermepaPaymentBase browser = new SermepaPaymentBase(this) {
		@Override
		protected void setProgress(int value) {
			TPVVSermepaActivity.this.setProgress(value);
		}

		@Override
		protected void setIndeterminateProgress(boolean indeterminate) {
			TPVVSermepaActivity.this.setProgressBarIndeterminateVisibility(indeterminate);
		}

		@Override
		protected void setProgressVisibility(boolean value) {
			TPVVSermepaActivity.this.setProgressBarVisibility(value);
		}

		@Override
		protected boolean superKeyDown(int keyCode, KeyEvent event) {
			// Calls Activity's onKeyDown directly, so the base's fallback gets default handling
			// instead of re-entering this class's onKeyDown.
			return TPVVSermepaActivity.super.onKeyDown(keyCode, event);
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		browser.initialize(icicle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The base decides the key result, possibly via superKeyDown.
		return browser.handleKeyDown(keyCode, event);
	}
}
