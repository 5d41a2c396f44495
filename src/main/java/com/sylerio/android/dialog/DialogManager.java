/*
 * Tracks overlapping requests and drives one shared progress indicator for them. startTask appends
 * an id, a message string resource and a cancel listener to three parallel lists, showing the
 * indicator for the first request and otherwise updating its text to the newest message.
 * cancelRequest removes one entry and dismisses the indicator when none remain; cancelling the
 * indicator notifies every stored listener and clears everything.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class DialogManager {

	Activity activity;
	ActivityProvider activityProvider;

	/**
	 * Parallel lists indexed alike; pendingCount always equals their size.
	 */
	ArrayList<Integer> requestIds;
	// string resource ids of the messages, parallel to requestIds
	ArrayList<Integer> requestCodes;
	ArrayList<DialogInterface.OnCancelListener> cancelListeners;
	/**
	 * Instantiated reflectively by createHandler; replacing it only matters before the first
	 * startTask, since the created handler is kept afterwards.
	 */
	Class<? extends ProgressHandler> handlerClass = ProgressDialogHandler.class;

	ProgressHandler currentHandler;

	int pendingCount = 0;
	/**
	 * Only increments, so ids start at 1 and are never reused; -1 from startTask means the request
	 * was rejected.
	 */
	int lastId = 0;

	// Cancelling the dialog cancels every pending request
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (cancelListeners != null) {
				for (int i = 0; i < cancelListeners.size(); i++) {
					DialogInterface.OnCancelListener listener = cancelListeners.get(i);
					if (listener != null) {
						listener.onCancel(dialog);
					}
				}
			}
			// Every request is dropped at once, after its listener has run; the indicator is
			// already cancelled, so nothing is dismissed here.
			pendingCount = 0;
			requestIds.clear();
			cancelListeners.clear();
			requestCodes.clear();
		}
	};

	public DialogManager(Activity activity) {
		super();
		this.activity = activity;
		initLists();
	}

	public DialogManager(ActivityProvider activityProvider) {
		super();
		this.activityProvider = activityProvider;
		initLists();
	}

	private ProgressHandler createHandler() {
		try {
			Constructor<?>[] con = handlerClass.getConstructors();
			// Uses the first public constructor with no arguments; any failure is logged and null
			// is returned.
			return (ProgressHandler) con[0].newInstance();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
		return null;
	}

	private void initLists() {
		requestIds = new ArrayList<Integer>();
		cancelListeners = new ArrayList<DialogInterface.OnCancelListener>();
		requestCodes = new ArrayList<Integer>();
	}

	public void cancelRequest(Integer requestId) {
		if (pendingCount <= 0) {
			return;
		}
		// A null id selects index 0, the oldest pending request.
		int index = 0;
		if (requestId != null) {
			index = requestIds.indexOf(requestId);
		}
		if (index < 0) {
			return;
		}
		pendingCount--;
		// The indicator shows the newest request's message, so only removing the last entry
		// changes the text.
		boolean removedLast = index == (requestIds.size() - 1);
		requestIds.remove(index);
		cancelListeners.remove(index);
		requestCodes.remove(index);

		if (currentHandler != null && currentHandler.isShowing()) {
			if (pendingCount == 0) {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentHandler.dismiss();
						}
					});
				} else {
					currentHandler.dismiss();
				}

			} else if (removedLast) {
				// After removal the new last entry sits at index - 1; e.g. codes [a, b, c],
				// cancelling the third gives index 2 and shows b.
				final String mess = getActivity().getString(
						requestCodes.get(index - 1));
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentHandler.setMessage(mess);
						}
					});
				} else {
					currentHandler.setMessage(mess);
				}
			}
		}
	}

	public boolean isBusy() {
		return pendingCount > 0;
	}

	public void hideProgress() {
		if (currentHandler != null) {
			currentHandler.hide();
		}
	}

	public void resumeProgress() {
		if (currentHandler != null) {
			// Passes whether requests are still pending.
			currentHandler.resume(pendingCount > 0);
		}
	}

	public void setCancelListener(int requestId, DialogInterface.OnCancelListener listener) {
		// Unknown ids are ignored.
		int index = requestIds.indexOf(requestId);
		if (index > -1) {
			cancelListeners.set(index, listener);
		}
	}

	public Activity getActivity() {
		Activity act = activity;
		if (act == null && activityProvider != null) {
			act = activityProvider.getActivity();
		}
		return act;
	}

	public int startTask(final int requestCode, DialogInterface.OnCancelListener cancelListener) {
		int requestId = -1;
		// Rejects negative codes and a missing activity with -1 before any state changes.
		if (requestCode < 0 || getActivity() == null) {
			return requestId;
		}
		if (currentHandler == null) {
			currentHandler = createHandler();
			currentHandler.create(getActivity());
			currentHandler.setOnCancelListener(this.cancelListener);
		}
		String message = null;
		// The string is loaded only when the code differs from the newest queued one; otherwise
		// message stays null and the text is left unchanged.
		if (requestCodes.size() == 0
				|| requestCodes.get(requestCodes.size() - 1) != requestCode) {
			message = getActivity().getString(requestCode);
		}
		// The indicator is shown only for the first pending request; later requests just update
		// its text.
		if (currentHandler.isReady() && pendingCount == 0) {
			// Without a fixed Activity the handler is called on the current thread, and exceptions
			// are printed instead of propagated.
			if (activity == null) {
				try {
					if (message != null) {
						currentHandler.setMessage(message);
					}
					currentHandler.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				final String mess = message;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mess != null) {
							currentHandler.setMessage(mess);
						}
						currentHandler.show();
					}
				});
			}
		} else if (message != null) {
			if (activity == null) {
				try {
					currentHandler.setMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				final String mess = message;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mess != null) {
							currentHandler.setMessage(mess);
						}
					}
				});
			}
		}
		pendingCount++;
		lastId++;
		requestId = lastId;
		requestIds.add(requestId);
		cancelListeners.add(cancelListener);
		requestCodes.add(requestCode);
		return requestId;
	}

	public void setHandlerClass(Class<? extends ProgressHandler> handlerClass) {
		this.handlerClass = handlerClass;
	}

	public interface ActivityProvider {

		public Activity getActivity();
	}
}
