package com.android.gsl_map_lib.xyz.osm;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.tile.ImageTile;
import com.android.gsl_map_lib.tile.XYZTile;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class A_OSMController implements Runnable {
	protected boolean paused = false;
	protected boolean finished = false;

	protected ThreadPoolExecutor threadPool;
	protected int threadPoolSize;

	protected ConcurrentHashMap<XYZTile, Boolean> tileUpdateRequests = new ConcurrentHashMap<XYZTile, Boolean>();

	long mThreadTimeStamp = -1;

	int threadKeepAlive = 10; // in seconds
	int threadMaxQueue = 200;

	/**
	 * Creates a Request Counter Class to make sure
	 * we are never having concurrency issues with the counter.
	 */
	static class RequestCounter
	{
		int pendingRequestsNumber = 0;
	}

	// This counter holds the pending requests of this controller's own tiles
	// (tileUpdateRequests), so each controller has its own
	final RequestCounter mRequestCounter = new RequestCounter();
	
	/**
	 * Cancels the assigned tile request
	 * @param assignedTileRequester
	 */
	protected void cancelAssignedRequest(A_XYZRunnableRequest assignedTileRequester) {
		assignedTileRequester.cancelRequest();
	}

	/**
	 * Shuts down the thread pool and frees the bitmaps of all known tiles.
	 */
	protected void controllerEnd() {
		threadPool.shutdown();

		Iterator<XYZTile> disposeAllTileIterator = tileUpdateRequests.keySet().iterator();

		while (disposeAllTileIterator.hasNext()) {
			ImageTile disposing = (ImageTile) disposeAllTileIterator.next();

			Bitmap tileBmp = null;
			
			if (disposing.getGraphicObject() != null)
			{
				tileBmp = disposing.getGraphicObject().getGraphic();
			}

			disposing.setGraphicObject(null);
			if (tileBmp != null)
				tileBmp.recycle();
		}
	}

	/**
	 * Method to create a new request content
	 * @param requestingXYZTile
	 */
	protected abstract boolean createNewRequest(XYZTile requestingXYZTile);

	/**
	 * Creates a requester thread
	 * @param instantiatedRunnableRequest
	 */
	protected boolean createRequesterThread(A_XYZRunnableRequest instantiatedRunnableRequest) {
		try {
			Future<?> requestFuture = threadPool.submit(instantiatedRunnableRequest);
			instantiatedRunnableRequest.setFuture(requestFuture);
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	protected void initialSetup() {
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(
				threadMaxQueue);

		threadPool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
				threadKeepAlive, TimeUnit.SECONDS, queue);
		paused = false;
		finished = false;
		synchronized(mRequestCounter)
		{
			mRequestCounter.pendingRequestsNumber = 0;

			for (Map.Entry<XYZTile, Boolean> iterator : tileUpdateRequests.entrySet()) {
				if (iterator.getKey().getGraphicObject() == null) {
					iterator.setValue(true);
					// Update number of pending requests
					mRequestCounter.pendingRequestsNumber++;
				}
			}
		}

		mThreadTimeStamp = new Date().getTime();
	}

	public void pauseController() {
		paused = true;
	}

	/**
	 * This function is used to reset the map, removing all requests
	 * and clearing all created tiles from the map so they can
	 * be generated with a fresh new data.
	 */
	protected void resetController() {

		synchronized (mRequestCounter)
		{
			if (!tileUpdateRequests.isEmpty()) {
				if (mThreadTimeStamp != -1) {
					mThreadTimeStamp = new Date().getTime();

					for (XYZTile tileReset : tileUpdateRequests.keySet()) {

						A_XYZRunnableRequest assignedTileRequester = (A_XYZRunnableRequest) tileReset.getTileSourceDataObject();

						// Dont start a new request
						if (assignedTileRequester != null) {
							assignedTileRequester.cancelRequest();
						}

						Bitmap tileBmp = null;

						if (tileReset.getGraphicObject() != null)
						{
							try {
								tileBmp = tileReset.getGraphicObject().getGraphic();
							} catch(Exception e){}
						}

						tileReset.setGraphicObject(null);
						if (tileBmp != null)
							tileBmp.recycle();
					}

					threadPool.purge();
					mRequestCounter.pendingRequestsNumber = 0;
					tileUpdateRequests.clear();
				}
			}
		}
	}

	/**
	 * This function will reset all tiles and forces them to rebuild.
	 *
	 * @see {@link resetController}
	 */
	public void resetTiles() {
		resetController();
	}

	@Override
	public void run() {
		initialSetup();

		while (!finished) {
			setControllerToWaitIfPaused();
			setControllerToWaitIfWorkDone();

			if (mRequestCounter.pendingRequestsNumber > 0) {
				Iterator<Map.Entry<XYZTile, Boolean>> requestsIter = tileUpdateRequests.entrySet().iterator();
				long timeStamp = mThreadTimeStamp;

				while(requestsIter.hasNext()) {
					setControllerToWaitIfPaused();

					synchronized (mRequestCounter)
					{
						if (timeStamp != mThreadTimeStamp) {
							// Stop old reqests from running
							// They will restart for the new timestamp.
							break;
						}

						Map.Entry<XYZTile, Boolean> entry = requestsIter.next();
						XYZTile requestedTile = entry.getKey();
						A_XYZRunnableRequest assignedTileRequester = (A_XYZRunnableRequest) requestedTile.getTileSourceDataObject();
						
						if (entry.getValue() || requestedTile.getRenderRetries() > 0) {

							if (assignedTileRequester != null)
							{
								cancelAssignedRequest(assignedTileRequester);
							}
							
							if (requestedTile.getLayer() == null
									|| !requestedTile.getLayer().getVisibility()) {
								tileUpdateRequests.put(requestedTile, false);
								mRequestCounter.pendingRequestsNumber--;
							} else {
								tileUpdateRequests.put(requestedTile, false);
								mRequestCounter.pendingRequestsNumber--;
								if (!createNewRequest(requestedTile)) {
									tileUpdateRequests.put(requestedTile, true);
									mRequestCounter.pendingRequestsNumber++;
								}
							}
						}
					}
				}

			}
		}

		controllerEnd();
	}

	/**
	 * Sets the controller to wait if it is paused
	 */
	protected void setControllerToWaitIfPaused() {
		try {

			if (!finished && paused) {
				synchronized (this) {
					wait();
				}
				paused = false;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Will set controller to wait if our work is done.
	 * This will be synchronized with the counter 
	 */
	protected void setControllerToWaitIfWorkDone() {
		try {

			synchronized (mRequestCounter)
			{
				if (mRequestCounter.pendingRequestsNumber < 0) // Just add a fail safe in case counter goes to negative values
				{
					mRequestCounter.pendingRequestsNumber = 0;

					for(Map.Entry<XYZTile, Boolean> iterator : tileUpdateRequests.entrySet())
					{
						if (iterator.getValue())
						{
							// Update number of pending requests
							mRequestCounter.pendingRequestsNumber++;
						}
					}
				}
			}

			if (!finished && mRequestCounter.pendingRequestsNumber == 0) {
				synchronized (this) {
					wait();
				}
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the thread keep alive timing. (In seconds)
	 * @param threadKeepAlive
	 */
	protected void setThreadKeepAlive(int threadKeepAlive) {
		this.threadKeepAlive = threadKeepAlive;
	}

	/**
	 * Sets the maximum queued thread size.
	 * @param threadMaxQueue - how many requests threads are allowed
	 * to be queued at a time.
	 */
	protected void setThreadMaxQueue(int threadMaxQueue) {
		this.threadMaxQueue = threadMaxQueue;
	}

	/**
	 * Configures the maximum thread pool size. A larger
	 * thread pool size could result in a bad performance
	 * and a smaller set will provide not enough resource to
	 * create a smooth map.
	 * @param threadPoolSize
	 */
	protected void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	/**
	 * Stops the Controller from running.
	 * NOTE: The controller may need restarting if map
	 * is going to be used later.
	 */
	public void stopController() {
		finished = true;
	}

	/**
	 * Updates the tile data.
	 * @param tile - XYZTile object to update.
	 */
	public void update(XYZTile tile) {
		synchronized(mRequestCounter)
		{
			Boolean tileRequest = tileUpdateRequests.put(tile, true);

			if (tileRequest == null || !tileRequest) {
				// Update number of pending requests
				mRequestCounter.pendingRequestsNumber++;
				// Updates the wait thread for controller
				synchronized (this) {
					notify();
				}
			}
		}
	}
}
