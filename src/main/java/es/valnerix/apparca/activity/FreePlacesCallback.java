/*
 * Handles the outcome of a free-spaces request for a FreePlacesActivity. It shows the result,
 * stores its timestamp and sets a refresh state on the activity. On success or failure it restarts
 * the periodic refresh if that has stopped. When the operation finishes, the activity is closed.
 */
package es.valnerix.apparca.activity;

import com.sylerio.ops.operation.SpacesOperation;

class FreePlacesCallback extends CommonMapActivity.OperationCallback {

	final FreePlacesActivity activity;

	FreePlacesCallback(FreePlacesActivity activity) {
		// The parent is an inner class of CommonMapActivity, so it needs an enclosing instance;
		// the activity passed in serves as it.
		activity.super();
		this.activity = activity;
	}

	@Override
	public void onFinished() {
		activity.setRefreshState(FreePlacesActivity.STATE_NONE);
		activity.finish();
	}

	@Override
	public void onFailed(Object op, int errorCode, String message, Throwable resp) {
		if (resp != null) {
			resp.printStackTrace();
		}
		activity.setRefreshState(FreePlacesActivity.STATE_ERROR);

		// A failure still re-arms the refresh, so a later cycle can retry.
		if (!activity.isRefreshActive()) {
			activity.setActive(true);
		}
	}

	@Override
	public void onResult(Object result) {
		try {
			SpacesOperation.SpacesResponse.SpacesResult spaces = (SpacesOperation.SpacesResponse.SpacesResult) result;
			activity.showFreePlaces(spaces);

			synchronized (activity.lastUpdateTime) {
				activity.lastUpdateTime = spaces.getTime().getTime();
			}

			activity.setRefreshState(FreePlacesActivity.STATE_LOADED);
			// Restart the refresh if necessary
			if (!activity.isRefreshActive()) {
				activity.setActive(true);
			}
		} catch (Exception e) {
			// A wrong result type or a failing display step is reported as a failure with code -1
			// and no operation or message.
			onFailed(null, -1, null, e);
		}
	}
}
