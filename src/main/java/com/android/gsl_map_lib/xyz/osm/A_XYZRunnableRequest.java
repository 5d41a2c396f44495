package com.android.gsl_map_lib.xyz.osm;

import java.util.concurrent.Future;

public abstract class A_XYZRunnableRequest implements Runnable {

	protected Future<?> future = null;
	protected boolean cancelledRequest = false;
	protected boolean mInterruptOnCancelTask = false;
	
	/**
	 * Default method to cancel requests
	 */
	public synchronized void cancelRequest() {
		
		if (future != null && !future.isDone() && !future.isCancelled()) {
			cancelledRequest = true;
			
			if (future != null) {
				future.cancel(getInterruptOnCancelTask());
			}
		}
	
		destroy();
	}

	/**
	 * Free associated data
	 */
	public void destroy() {
		
	}
	
	/**
	 * Returns if this threading request is allowed
	 * to interrupt its processes.
	 */
	public boolean getInterruptOnCancelTask() {
		return mInterruptOnCancelTask;
	}

	/**
	 * Assigns to this threading request the future
	 * to control how thread behaves.
	 * @param f
	 */
	public void setFuture(Future<?> f) {
		future = f;
	}
	
	/**
	 * Sets if this threading request is allowed
	 * to interrupt its process on cancel request.
	 * @param flag
	 */
	public void setInterruptOnCancelTask(boolean flag) {
		mInterruptOnCancelTask = flag;
	}	
}
