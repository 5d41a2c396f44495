/*
 * Shows the map as an ImageView that paints a cached screenshot bitmap (currentScreen) through a
 * transform matrix (updateMatrix), then draws chosen map layers on top. Pan and zoom calls are
 * throttled, cancel earlier pending work, and run a PanelAsyncTask whose first handler rebuilds
 * updateMatrix and whose second handler posts an invalidate. onDraw picks one of three paths from
 * shared flags: clearAndDraw (displaced image plus overlays), updatePanel (capture pass used by
 * updateView), or a plain redraw of the cached screen. setMap must be called first, because it
 * supplies the map and subscribes to the resize, zoom and screenshot events that update margins
 * and the cached bitmap.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//    ImageViewPanel:
//
//      Map panel composed by an image (no GL surface).
public class ImageViewPanel extends ImageView 
{
	// [Constants]
	static int MOVEMENT_DELAY = 1000 / 24; // Delay (in milliseconds)

	// [Attributes]
	Map _map = null;
	/**
	 * Set by updateView around a drawing-cache capture so onDraw takes the capture path that
	 * renders the raster layers.
	 */
	boolean updatePanel = false;
	/**
	 * Checked before updatePanel in onDraw, so it wins unless captureRequested is also set.
	 */
	boolean clearAndDraw = false; // Clear the panel and draw all the layers using the same matrix
	/**
	 * Owned by this panel: replacing or clearing it through setScreenBitmap or clearCurrentScreen
	 * recycles the old bitmap.
	 */
	protected Bitmap currentScreen = null;
	/**
	 * Mirror the parent RelativeLayout margins; every matrix built here starts by translating by
	 * them.
	 */
	protected int leftViewMargin = 0;
	protected int topViewMargin = 0;
	float _scaleFactor = 0;

	/**
	 * Rebuilt from scratch on each gesture (reset, then translate/scale), never accumulated, so
	 * each call describes the full offset from the captured screen.
	 */
	protected Matrix updateMatrix = new Matrix();

	// Image displacement:
	protected int displacementX = 0;
	protected int displacementY = 0;
	protected boolean ignoreMapSizeChange = false; // Ignore map size changes
	protected boolean processingZoomAction = false;
	protected boolean updateOnTileLoad = false;
	
	/**
	 * While true, onDraw only saves, concats and restores the canvas, so nothing is painted; only
	 * setOnClear turns it back off.
	 */
	protected boolean _onClear = false;
	/**
	 * Forces onDraw past the clearAndDraw path into the updatePanel path during a capture; the
	 * updatePanel path resets it after drawing.
	 */
	protected boolean captureRequested = false;

	/**
	 * Raised and lowered around each handler body that rewrites updateMatrix, so a nonzero count
	 * means a matrix rebuild is in progress.
	 */
	protected int asyncTasksCounter = 0;
	/**
	 * When false, Vector layers are skipped in the overlay passes of onDraw; clearPanel sets it
	 * back to true.
	 */
	protected boolean drawOverlays = true;
	/**
	 * When set, Vector layers are drawn against this extent instead of their own.
	 */
	protected Extent _extent = null;
	protected boolean _movementEnabled = true;
	
	/**
	 * Written when a gesture task is scheduled, not when it runs, so the throttle window starts at
	 * the accepted call.
	 */
	protected long moveTimeStamp = 0;	// Last move event timestamp

	/**
	 * onDraw sets this to false at its start and after each layer pass.
	 */
	boolean _clearComputedPixels = false;
	
    // [Constructors]
    public ImageViewPanel(Context context) 
    {
    	super(context);
    	
    	// Empty hook that every constructor calls after the ImageView is built, so subclasses can
    	// add setup.
    	init();
    }

    public ImageViewPanel(Context context, AttributeSet attrs) 
    {
    	super(context, attrs);
    	
    	init();
    }

    public ImageViewPanel(Context context, AttributeSet attrs, int defStyle) 
    {
    	super(context, attrs, defStyle);

    	init();
    }

	// [Methods]
    
    // [Initialization methods]:  
	
	// Init:
    protected void init() 
    {
    }
	
	// getNonBaseNonVectorialLayersNumber:
	private int getNonBaseNonVectorialLayersNumber()
	{
		int numLayers = 0;
		
		if(_map != null)
		{
			int layersCount = _map.getNumLayers();
			
			for(int i = 0; i < layersCount; i++)  
			{
				// Counts visible layers that are neither "Vector" nor "Image" and not a base
				// layer; for example a visible WMS-type overlay counts, while a base layer or a
				// hidden one does not. Returns 0 when no map is set.
				if(_map.getLayer(i).getVisibility() && _map.getLayer(i).getType().compareTo("Vector") != 0 && _map.getLayer(i).getType().compareTo("Image") != 0 && !_map.getLayer(i).getIsBaseLayer())
					numLayers++;
			}
		}
		
		return numLayers;
	}
	
	// cancelPendingTasks:
	void cancelPendingTasks()
	{
		// Cancels in place; each task stays in mTasks until its own onCancelled calls removeTask.
		if(mTasks != null && !mTasks.isEmpty())
		{
			for(final PanelAsyncTask task : mTasks)
			{
				task.cancel(true);
			}
		}
	}

	// clear:
	public void clear()
	{
		// Marks the panel as cleared first so any draw that slips in before the bitmap is gone
		// paints nothing.
		setOnClear(true);
		
		// Change the visibility of the view:
		setVisibility(View.INVISIBLE);
		
		clearCurrentScreen();
	}

	// clearCurrentScreen:
	public void clearCurrentScreen()
	{
		// Calls System.gc only when a bitmap was actually recycled.
		boolean clearCurrentScreen = false;
		
		if(currentScreen != null)
		{
			currentScreen.recycle();
			clearCurrentScreen = true;
		}
		
		currentScreen = null;
		
		if(clearCurrentScreen)
			System.gc();
	}

	// clearPanel
	public void clearPanel()
	{
		// Returns the panel to its initial drawing state: screenshot recycled, identity matrix,
		// both draw flags off, overlays enabled and no extent.
		setScreenBitmap(null);
		updateMatrix.reset();
		setUpdatePanel(false);
		setClearAndDrawImage(false);
		drawOverlays = true;
		_extent = null;
		
		invalidate();
	}
	
	// clearPendingTasks:
	void clearPendingTasks()
	{
		if(mTasks != null && !mTasks.isEmpty())
		{
			// Iterates a copy and drops mTasks before cancelling, so removeTask calls made later
			// by the cancelled tasks find a null list and do nothing.
			List<PanelAsyncTask> tasks = new ArrayList<ImageViewPanel.PanelAsyncTask>(mTasks); 
		
			mTasks.clear();
			
			mTasks = null;
			
			for(final PanelAsyncTask task : tasks)
			{
				task.cancel(true);
			}
		}
	}
	
	public void destroy()
	{
		// Tasks are cleared first, then the screen, then references are dropped; task handlers
		// check _map and updateMatrix for null and return early after this.
		clearPendingTasks();
		
		clear();
		
		_map = null;
		
		currentScreen = null;
		
		updateMatrix = null;
		
		_extent = null;
	}
	
	// displaceImage:
	public void displaceImage(final double dispX, final double dispY)
	{
		// MOVEMENT_DELAY is 1000/24 in integer math, that is 41 ms, so a call within 41 ms of the
		// last accepted move is dropped with no effect.
		final long mvTimeStamp = getMoveTimeStamp();
		final long currentTimeStamp = new Date().getTime();
		
		// Check if the image displacement action must be limited:
		if(currentTimeStamp - mvTimeStamp < MOVEMENT_DELAY)
			return;
		
		// Only the newest displacement should land, so any task still pending is cancelled before
		// a new one starts.
		cancelPendingTasks();

		// Execute async displacement task
		PanelAsyncTask task = new PanelAsyncTask(ImageViewPanel.this, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						// doInBackground runs this on a worker thread, so the handler re-posts
						// itself to the UI thread and does the matrix work there.
						if (Looper.myLooper() != Looper.getMainLooper())
						{
							// Apply the displacement on the UI thread:
							final GenericHandler self = this;
							final long uiStamp = stamp;
							post(new Runnable() {
								@Override
								public void run() {
									self.onHandle(uiStamp);
								}
							});
							return;
						}
						
						// Any of these is null or true once the map or panel is being torn down,
						// so the deferred work is dropped.
						if (_map == null || _map.isDestroyingMap() ||  updateMatrix == null)
							return;
					
						asyncTasksCounter++;
						
						// Example: margins (10, 20) and a drag of (5.5, -3) give a translate of
						// (15.5, 17) for the cached screen.
						updateMatrix.reset();
						updateMatrix.postTranslate((float)(leftViewMargin + dispX), (float)(topViewMargin + dispY));
						
						// With movement disabled, the matrix is still rebuilt but onDraw keeps its
						// current path and the displacement offsets are not updated.
						if(_movementEnabled)
						{
							setClearAndDrawImage(true);
							setImageDisplacement(dispX, dispY);
						}

						asyncTasksCounter--;
					}
				}, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						// Check if the map is being destroyed:
						if (_map == null || _map.isDestroyingMap())
							return;

						// Posts an invalidate so onDraw paints with the new matrix.
						refreshPanel();
					}
				}, 
				
				updateMoveTimeStamp(currentTimeStamp));


		// Execute task:
		task.execute();
	}
	
	// enableDrawOverlays:
	public void enableDrawOverlays(boolean draw)
	{
		drawOverlays = draw;
	}

	// enableMovement:
	public void enableMovement(boolean enable)
	{
		_movementEnabled = enable;
	}

	// getAreaCenter:
	public Pixel getAreaCenter(Pixel px1, Pixel px2)
	{
		// Integer division truncates before Math.round, so (10,20) and (31,40) give (20,30), not
		// (20.5,30).
		int centerX = px1.getX() + px2.getX();
		int centerY = px1.getY() + px2.getY();		
		Pixel pxCenter = new Pixel (Math.round(centerX/2), Math.round(centerY/2));
		
		return pxCenter;
	}

	// getAsyncTaskCount:
	public int getAsyncTaskCount()
	{
		return asyncTasksCounter;
	}
	
	// getBackgroundImage:
	public Bitmap getBackgroundImage()
	{
		Bitmap backgroundImage = null;
		
		try
		{
			Bitmap screenShot = null;
			
			// The drawing cache renders through onDraw using whichever path the current flags
			// select.
			setDrawingCacheEnabled(true);
			
			// Take screenshot
			try
			{
				screenShot = getDrawingCache();
			}
			catch(OutOfMemoryError error)
			{
				error.printStackTrace();
				System.gc();
				
				screenShot = null;
			}
			
			if(screenShot != null)
			{
				try
				{
					// Copied because the drawing cache bitmap is released when the cache is
					// disabled below; on out-of-memory null is returned.
					backgroundImage = Bitmap.createBitmap(screenShot);
				}
				catch(OutOfMemoryError error)
				{
					error.printStackTrace();

					backgroundImage = null;
				}
			}
			else
				backgroundImage = null;
		
			setDrawingCacheEnabled(false);
		}
		catch(Exception e)
		{
			Log.e("[ImageViewPanel]", "Exception (getBackgroundImage): " + e.getMessage());
		}
		
		return backgroundImage;
	}
	
	// getClearAndDrawImage:
	public boolean getClearAndDrawImage()
	{
		return clearAndDraw;
	}
	
	// getClearComputedPixels:
	public boolean getClearComputedPixels()
	{
		return _clearComputedPixels;
	}
	
	// getExtent:
	public Extent getExtent()
	{
		return _extent;
	}
	
	// getMoveTimeStamp:
	protected long getMoveTimeStamp()
	{
		return moveTimeStamp;
	}
	
	// getMovementEnabled:
	public boolean getMovementEnabled()
	{
		return _movementEnabled;
	}

	// getOnClear:
	public boolean getOnClear()
	{
		return _onClear;
	}
	
	// getUpdateOnTileLoad:
	public boolean getUpdateOnTileLoad()
	{
		return updateOnTileLoad;
	}

	// getUpdatePanel:
	public boolean getUpdatePanel()
	{
		return updatePanel;
	}
	
	// ignoreMapSizeChanges:
	public boolean ignoreMapSizeChanges()
	{
		return ignoreMapSizeChange;
	}

	// onDraw:
    @Override
    public void onDraw(Canvas canvas) 
    {    	
    	// The canvas gets the matrix values at concat time, so changing updateMatrix later in this
    	// call affects only the next draw.
    	setClearComputedPixels(false);
    	
    	// Save canvas
    	canvas.save();
    	
    	// Concat matrix to canvas
    	canvas.concat(updateMatrix);
    	
    	// This path and the updatePanel path use _map without a null check, so a map must be set
    	// before either flag is turned on.
    	if(!getOnClear())
    	{
	    	// Displaced-image path: the cached screen moves with the matrix and overlay layers are
	    	// drawn on top.
	    	if(getClearAndDrawImage() && !captureRequested)
	    	{
	    		// Update screen with the image displacement matrix
	    		if(updateMatrix != null)
	    		{
			    	// After the screenshot, layers are drawn only when the GoogleMaps view is
			    	// visible or the main panel's drawing is disabled, since && binds tighter than
			    	// || in that test.
			    	if(currentScreen != null)
			    		canvas.drawBitmap(currentScreen, 0, 0, null);
	    		
					// Draw the overlay layers when drawing is disabled in the main panel or the GoogleMaps view is visible:
					if(!_map.googleMapsViewVisible() && _map.getPanel().isDrawingDisabled() || _map.googleMapsViewVisible())
					{					
						// Draw layers:
						int layersCount = _map.getNumLayers();
						
						for(int i = 0; i < layersCount; i++)
						{
							try
							{								
								boolean visible = _map.getLayers().get(i).getVisibility();
								
								if(!visible)
									continue;
								
								// Vector layers are drawn only while overlays are enabled; the
								// extent form is used when an extent is set.
								if((_map.getLayers().get(i).getType().compareTo("Vector") == 0) && drawOverlays)
								{
									_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
									if(_extent != null && (_map.getLayers().get(i).getType().compareTo("Vector") == 0))
										((Vector)_map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
									else
										_map.getLayers().get(i).draw(canvas);
									// The max-extent constraint is switched off only for this draw
									// and restored right after, so other drawing of the layer is
									// unaffected.
									_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
								}
								else if(_map.getLayers().get(i).getType().compareTo("Image") == 0 && !_map.getLayers().get(i).getIsBaseLayer() && _map.getLayers().get(i).getVisibility())
								{
									// Non-base Image layers are never of type Vector, so the
									// extent test below always falls through to draw(canvas).
									_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
									
									if(_extent != null && (_map.getLayers().get(i).getType().compareTo("Vector") == 0))
										((Vector)_map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
									else
										_map.getLayers().get(i).draw(canvas);
									
									_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
								}
								
							}
							catch(Exception e)
							{
								Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
							}
						}

						// A failing layer is logged and skipped, so one bad layer does not stop
						// the others from drawing.
						setClearComputedPixels(false);
					}
	    		}
	    	}
	    	else if(getUpdatePanel())
	    	{
	    		// Recalculate matrix to convert points from the initial map extent to the current view
			    updateMatrix.reset(); 
			        
	    		// Capture path, reached from updateView with captureRequested set; the matrix is
	    		// reset to margins only, so the next draw starts undisplaced, and captureRequested
	    		// is cleared at the end.
	    		if(!_map.googleMapsViewVisible()) // Bitmap panel case
	    		{	
	    			// Draw layers:
	    			if(_map.getMainPanel().isDrawingDisabled())
	    			{
	    				int layersCount = _map.getNumLayers();
	    			
	    				for(int i = 0; i < layersCount; i++)
	    				{
	    					try
	    					{
	    						// If the layer isn't visible, continue
	    						if(!_map.getLayers().get(i).getVisibility())
	    							continue;
	    					
	    						// Raster layers only: anything not Vector and not a non-base
	    						// Image, so base Image layers are included here while overlays are
	    						// left to the other paths.
	    						if((_map.getLayers().get(i).getType().compareTo("Vector") != 0) && (_map.getLayers().get(i).getType().compareTo("Image") != 0 || _map.getLayers().get(i).getIsBaseLayer()))
	    						{
	    							_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
	    							_map.getLayers().get(i).draw(canvas);
	    							_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
	    						}
	    					}
	    					catch(Exception e)
	    					{
	    						Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
	    					}
	    				}
	 
	    				// The translate below is written to updateMatrix only after the layers are
	    				// drawn, so it does not move this frame's raster layers.
	    				setClearComputedPixels(false);
	    			}
	    		
	    			// Calculate imageview position using the left and top margins of its parent view:
	    			updateMatrix.postTranslate(leftViewMargin, topViewMargin);
	    		}
	    		else // GoogleMaps view case
	    		{
	    			// Calculate imageview position using the left and top margins of its parent view:
	    			updateMatrix.postTranslate(leftViewMargin, topViewMargin);
	    			
	    			// Update screen with the image displacement matrix:
					if(currentScreen != null)
					{
						// The cached screen is the screenshot taken from the hardware-rendered map
						// view.
						if(updateMatrix != null)
							// Draw map screenshot from the HW view:
							canvas.drawBitmap(currentScreen, 0, 0, null);
					}
					
					// Draw SW-rendered layers:
					int layersCount = _map.getNumLayers();
	    		
					for(int i = 0; i < layersCount; i++)
					{
						try
						{
							// If the layer isn't visible, continue
							if(!_map.getLayers().get(i).getVisibility())
								continue;
							
							// Same filter as the bitmap case, so the Vector-with-extent branch
							// below is never taken here and every match uses draw(canvas).
							if((_map.getLayers().get(i).getType().compareTo("Vector") != 0) && (_map.getLayers().get(i).getType().compareTo("Image") != 0 || _map.getLayers().get(i).getIsBaseLayer()))
							{
								_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);

								if(_extent != null && (_map.getLayers().get(i).getType().compareTo("Vector") == 0))
									((Vector)_map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
								else
									_map.getLayers().get(i).draw(canvas);
								
								_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
							}
						}
						catch(Exception e)
						{
							Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
						}
					}
					
					setClearComputedPixels(false);
	    		}
	    		
	    		// Reset flag
	    		captureRequested = false;
	    	}
	    	else // Restore canvas
	    	{
	    		// Plain redraw path: repaints the cached screen with the current matrix, then
	    		// overlays under the same visibility rule as the displaced path.
	    		if(updateMatrix != null)
	    		{
			    	if(currentScreen != null)
			    		canvas.drawBitmap(currentScreen, 0, 0, null);
			    	
					// Unlike the first two paths, each step here checks _map, so a redraw before
					// setMap paints only the cached screen.
					if((_map != null && !_map.googleMapsViewVisible() && _map.getPanel().isDrawingDisabled()) || (_map != null && _map.googleMapsViewVisible()))
					{
						if(_map != null)
						{							
							// Draw layers:
							int layersCount = _map.getNumLayers();
	    		
							for(int i = 0; i < layersCount; i++)
							{
								try
								{
									// If the layer isn't visible, continue
									if(!_map.getLayers().get(i).getVisibility())
										continue;
									
									// Vector layers need drawOverlays; non-base Image layers are
									// drawn whatever its value.
									if(((_map.getLayers().get(i).getType().compareTo("Vector") == 0) && drawOverlays) ||
									   ((_map.getLayers().get(i).getType().compareTo("Image") == 0) && !_map.getLayers().get(i).getIsBaseLayer()))
									{
										_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);

										if(_extent != null && (_map.getLayers().get(i).getType().compareTo("Vector") == 0))
											((Vector)_map.getLayers().get(i)).draw(canvas, _extent, 0, 0, false);
										else
											_map.getLayers().get(i).draw(canvas);
										
										_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
									}
								}
								catch(Exception e)
								{
									Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
								}
							}
	
							// Done only inside the map check, so an unset map leaves the flag as
							// it was.
							setClearComputedPixels(false);
						}
					}
	    		}
	    	}
    	}
    	
    	// Restore canvas
    	canvas.restore();
    }
    
    // refreshPanel:
    public void refreshPanel()
    {
    	// Update view:
    	post(new Runnable() {
            @Override
            public void run() {
            	// Posted so that handlers running off the UI thread can still request a redraw.
            	invalidate();
            }
        });
    }
    
    // [Async tasks management]
    
	protected interface GenericHandler
	{
		/**
		 * The stamp is the move timestamp captured when the task was created, passed to both
		 * handlers.
		 */
		void onHandle(long stamp);
	}
	
	/**
	 * Runs handlerProcess in doInBackground and handlerDone in onPostExecute; it registers itself
	 * on the panel before running and removes itself when it finishes or is cancelled.
	 */
	static class PanelAsyncTask extends AsyncTask<Void, Void, Void>
    {
		/**
		 * Weak so that a queued task does not by itself keep a destroyed panel reachable; every
		 * use checks for null.
		 */
		WeakReference<ImageViewPanel> panelReference;
		GenericHandler handlerProcess;
		GenericHandler handlerDone;
		
		/**
		 * Stays -1 only if a caller passes -1; the gesture methods pass the accepted move time.
		 */
		long timeStamp = -1;
		
		PanelAsyncTask(final ImageViewPanel panel, final GenericHandler handlerProcess, final GenericHandler handlerDone, final long stamp)
		{
			this.panelReference = new WeakReference<ImageViewPanel>(panel);
			
			this.handlerProcess = handlerProcess;
			this.handlerDone = handlerDone;
			this.timeStamp = stamp;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Runs on a worker thread; the updateScale handlers change updateMatrix here directly,
			// while displaceImage's handler reposts itself to the UI thread.
			if(handlerProcess != null)
				handlerProcess.onHandle(timeStamp);
			
			return null;
		}
		
		@Override
		protected void onCancelled() 
		{
			// AsyncTask calls this instead of onPostExecute for a cancelled task, so handlerDone
			// and its refresh never run after cancellation.
			super.onCancelled();
			
			if(this.panelReference != null)
			{
				ImageViewPanel panel = this.panelReference.get();
				
				if(panel != null)
					panel.removeTask(this);
			}
		}
		
		@Override
		protected void onPostExecute(Void param) 
		{
			// The task is removed before handlerDone runs, so mTasks no longer lists it while the
			// refresh is posted.
			if(this.panelReference != null)
			{
				ImageViewPanel panel = this.panelReference.get();
				
				if(panel != null)
					panel.removeTask(this);
			}			
			
			if(handlerDone != null)
				handlerDone.onHandle(timeStamp);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// Runs on the calling thread before doInBackground, so the task is listed and
			// cancellable from the moment execute is called.
			if(this.panelReference != null)
			{
				ImageViewPanel panel = this.panelReference.get();
				
				if(panel != null)
					panel.registerTask(this);
			}
		};
    }
	
	/**
	 * Created lazily by registerTask and set to null by clearPendingTasks; callers check for null
	 * before using it.
	 */
	List<PanelAsyncTask> mTasks;

    void registerTask(PanelAsyncTask task)
    {
    	// Recreates the list after clearPendingTasks has nulled it, so tasks started after a clear
    	// are still tracked.
    	if(mTasks == null)
    		mTasks = new ArrayList<ImageViewPanel.PanelAsyncTask>();
    	
    	mTasks.add(task);
    }
    
    void removeTask(PanelAsyncTask task)
    {
    	// Removes the first equal entry; removing a task not in the list, or with no list, does
    	// nothing.
    	if(mTasks != null && !mTasks.isEmpty())
    		mTasks.remove(task);
    }
    
    
	// resetUpdateMatrix:
	public void resetUpdateMatrix()
	{
		updateMatrix.reset();
	}
	
	// setBackgroundRepeat:
	public void setBackgroundRepeat()
	{
        Drawable bitmap = getBackground();
        
        if(bitmap != null && bitmap instanceof BitmapDrawable)
        {
        	BitmapDrawable shader = (BitmapDrawable)bitmap;
	        // Mutating first stops the repeat tile mode from changing other drawables that share
	        // this background's state.
	        shader.mutate();
	        shader.setTileModeXY(Shader.TileMode.REPEAT,
	        					 Shader.TileMode.REPEAT);
        }	
	}
		
	// setClearAndDrawImage:
	public void setClearAndDrawImage(boolean clearDraw)
	{
		clearAndDraw = clearDraw;
	}
	
	// setClearComputedPixels:
	public void setClearComputedPixels(boolean value)
	{
		_clearComputedPixels = value;
	}
	
	// setExtent:
	public void setExtent(double minX, double minY, double maxX, double maxY, String epsg)
	{
		// Reuses the existing Extent object, so anyone holding a reference from getExtent sees the
		// new values.
		if(_extent == null)
			_extent = new Extent(minX, minY, maxX, maxY, epsg);
		else
			_extent.setValues(minX, minY, maxX, maxY, epsg);
	}
	
	// setExtent:
	public void setExtent(Extent extent)
	{
		// Stores the caller's instance directly, and a later five-argument setExtent call will
		// overwrite that shared object's values.
		_extent = extent;
	}
	
	// setIgnoreMapSizeChanges:
	public void setIgnoreMapSizeChanges(boolean value)
	{
		ignoreMapSizeChange = value;
	}
	
	// setImageDisplacement:
	public void setImageDisplacement(double dispX, double dispY)
	{		
		// Margins are added to the rounded offsets: margins (10, 20) and a displacement (12.6,
		// -3.4) give (23, 17).
		displacementX = leftViewMargin + (int)Math.round(dispX);
		displacementY = topViewMargin + (int)Math.round(dispY);
	}
	
    // setMap:
    public void setMap(Map map)
    {
    	// Registers one listener for four map events; calling setMap again registers another
    	// listener on the new map.
    	_map = map;
    	
    	// Register map events:
    	ActionListener handler = new ActionListener()
		{
			@Override
			public boolean actionPerformed(Event e) 
			{
				// The event object is cast to RelativeLayout.LayoutParams and its margins become
				// the new view offsets.
				if(e.getType().compareTo("mapviewresized") == 0 && !ignoreMapSizeChanges())
				{
					// Update view:
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)e.getObject();
					
					setViewDisplacement(params.leftMargin, params.topMargin);
				}
				else if(e.getType().compareTo("doubletapzooming") == 0)
				{
					// Drops the reference to the cached screen without recycling it and without a
					// redraw.
					currentScreen = null;
				}
				else if(e.getType().compareTo("tapzooming") == 0)
				{
					// Same drop as double tap, followed by a redraw, so the panel shows no stale
					// screenshot.
					currentScreen = null;
					
					// Update view:
					invalidate();
				}
				else if(e.getType().compareTo("updatescreenshotview") == 0)
				{
					// Tile-load screenshots are taken only in the bitmap-panel mode and only while
					// setUpdateOnTileLoad(true) is in effect; the event's bitmap is copied, not
					// kept.
					if(_map != null && !_map.googleMapsViewVisible())
					{
						if(getUpdateOnTileLoad())
						{
							Bitmap bitmap = (Bitmap)e.getObject();
							setScreenBitmapCopy(bitmap);
							
							invalidate();
						}
					}
				}
				
				// Returning false for every event, handled or not.
				return false;
			}    		
    	};
    	
    	_map.getEvents().register(handler, "mapviewresized");
    	_map.getEvents().register(handler, "doubletapzooming");
    	_map.getEvents().register(handler, "tapzooming");
    	_map.getEvents().register(handler, "updatescreenshotview");
    	
    	// With hardware acceleration disabled on the map, this view is forced onto a software
    	// layer.
    	if(_map.getDisableHardwareAcceleration())
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // setNewImage:
	public void setNewImage()
	{
		// Set image: request to update panel (displace bitmap)
		setClearAndDrawImage(true);
		
		// Sets only the displaced-image flag; the matrix already set by a gesture decides where
		// the cached screen lands.
		invalidate();
	}
	
	// setOnClear:
	public void setOnClear(boolean value)
	{
		_onClear = value;
	}
	
    // setScreenBitmap:
    public void setScreenBitmap(Bitmap screen)
    {
    	boolean clearBitmap = false;
    	
    	// The new bitmap is stored before the old one is recycled, so currentScreen never refers
    	// to a recycled bitmap; passing null clears the screen.
    	Bitmap tmp = currentScreen;
    	
    	currentScreen = screen;
    	
    	if(tmp != null)
    		tmp.recycle();
    	
    	clearBitmap = (tmp != null);
    	
    	tmp = null;
    	
    	if(clearBitmap)
    		System.gc();
    }
    
    // setScreenBitmapCopy:
    public void setScreenBitmapCopy(Bitmap screen)
    {
    	try
    	{
    		// Keeps a copy so the caller may recycle its own bitmap; on out-of-memory the screen
    		// becomes null and nothing is drawn from it.
    		currentScreen = Bitmap.createBitmap(screen);
    	}
    	catch(OutOfMemoryError error)
    	{
    		error.printStackTrace();
    		
    		currentScreen = null;
    	}
    }
    
    // setUpdateOnTileLoad:
    public void setUpdateOnTileLoad(boolean update)
    {
    	this.updateOnTileLoad = update;
    }
    
    // setUpdatePanel:
    public void setUpdatePanel(boolean update)
    {
    	this.updatePanel = update;
    }
    
    // setViewDisplacement
    public void setViewDisplacement(int x, int y)
	{
    	// Layout params are only rewritten when a margin changed, which avoids a relayout; the
    	// offsets are stored either way. The parent must use RelativeLayout.LayoutParams.
    	if(x != leftViewMargin || y != topViewMargin)
    	{
    		// Change position:
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
    		// Example: moving from (0, 0) to (15, -8) sets both margins and requests layout; a
    		// second call with (15, -8) only rewrites the offsets.
    		params.leftMargin = x;
    		params.topMargin = y;
    		
    		setLayoutParams(params);
    	}
    	
    	// Update offsets:
    	leftViewMargin = x;
    	topViewMargin = y;  	
	}
    
    // setVisible:
    public void setVisible(boolean visible)
    {
    	// Hiding also runs clearPanel, so showing the panel again starts from an empty screen and
    	// identity matrix.
    	if(visible)
    		setVisibility(View.VISIBLE);
    	else
    	{
    		setVisibility(View.INVISIBLE);
    		
    		clearPanel();
    	}
    	
    	invalidate();
    }
    
	// updateMoveTimeStamp:
	protected long updateMoveTimeStamp()
	{
		return updateMoveTimeStamp(null);
	}
	
	// updateMoveTimeStamp:
	protected long updateMoveTimeStamp(final Long uiStamp)
	{
		// With no argument the current time is used; a given stamp is unboxed and stored as is.
		moveTimeStamp = (uiStamp != null)? uiStamp : new Date().getTime();
		
		return moveTimeStamp;
	}
	
    // updateScale:
    public void updateScale(int px, int py, float scaleFactor)
    {   
    	// Same 41 ms throttle and cancellation as displaceImage, shared through moveTimeStamp, so
    	// pans and zooms limit each other.
    	final long mvTimeStamp = getMoveTimeStamp();
		final long currentTimeStamp = new Date().getTime();
		
		// Check if the image displacement action must be limited:
		if(currentTimeStamp - mvTimeStamp < MOVEMENT_DELAY)
			return;
		
		cancelPendingTasks();
    	    	
    	final int dispX = px;
    	final int dispY = py;
    	final float scale = scaleFactor;

    	// Execute async displacement task
		PanelAsyncTask task = new PanelAsyncTask(ImageViewPanel.this, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						// Unlike displaceImage, this handler rewrites updateMatrix on the worker
						// thread.
						if(_map != null && !_map.isDestroyingMap() && updateMatrix != null)
						{
							asyncTasksCounter++;
							
							updateMatrix.reset();
							
							// Translate by margins, scale, then shift back by
							// (scale-1)*(margin+focus) so the focus point stays put: margin 0,
							// focus x 100, scale 2 gives 100*2-100 = 100. Both branches below
							// build the same matrix.
							updateMatrix.postTranslate(leftViewMargin, topViewMargin);
							
							if(_map.googleMapsViewVisible())
							{
								updateMatrix.postScale(scale, scale);
						
								// Calculate image displacement using the calculated scale factor in order to match the scale point with the fixed center:
								updateMatrix.postTranslate(-((scale - 1.0f) * (leftViewMargin + dispX)), -((scale - 1.0f) * (topViewMargin + dispY)));
							}
							else
							{
								updateMatrix.postScale(scale, scale);
						
								// Calculate image displacement using the calculated scale factor in order to match the scale point with the fixed center:
								updateMatrix.postTranslate(-((scale - 1.0f) * (dispX + leftViewMargin)), -((scale - 1.0f) * (dispY + topViewMargin)));
							}
							
							if(_movementEnabled)
							{
								setClearAndDrawImage(true);
								
								// The image displacement is recorded only in bitmap mode; with the
								// GoogleMaps view visible only the matrix changes.
								if(!_map.googleMapsViewVisible())
									setImageDisplacement(-((scale - 1.0f) * (dispX + leftViewMargin)), -((scale - 1.0f) * (dispY + topViewMargin)));
							}
							
							asyncTasksCounter--;
						}
					}
				}, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						// Check if the map is being destroyed:
						if (_map == null || _map.isDestroyingMap())
							return;

						refreshPanel();
					}
				}, 
				
				updateMoveTimeStamp(currentTimeStamp));


		// Execute task:
		task.execute();
    }
    
    // updateScale:
    public void updateScale(Pixel pxBegin, Pixel pxEnd, float scaleFactor)
    {
    	final long mvTimeStamp = getMoveTimeStamp();
		final long currentTimeStamp = new Date().getTime();
		
		// Check if the image displacement action must be limited:
		if(currentTimeStamp - mvTimeStamp < MOVEMENT_DELAY)
			return;
		
		cancelPendingTasks();
    	
    	final Pixel pxIni = pxBegin;
    	final Pixel pxFin = pxEnd;
    	final float scale = scaleFactor;
    	
    	// Execute async displacement task
		PanelAsyncTask task = new PanelAsyncTask(ImageViewPanel.this, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						if(_map != null && !_map.isDestroyingMap() && updateMatrix != null)
						{
							asyncTasksCounter++;
							
							updateMatrix.reset();
							
							updateMatrix.postTranslate(leftViewMargin, topViewMargin);
							
							// Calculate scale factor:
							updateMatrix.postScale(scale, scale);
						
							// Calculate image displacement using the calculated scale factor in order to match the scale point with the fixed center:
							Pixel px = getAreaCenter(pxIni, pxFin);
							// Keeps the gesture center fixed when margins are zero: with center x
							// 50 and scale 1.5, 50*1.5-0.5*50 = 50; a nonzero left margin L shifts
							// the result by L*scale.
							updateMatrix.postTranslate(-((scale - 1.0f) * px.getX()), -((scale - 1.0f) * px.getY()));
						
							if(_movementEnabled)
							{
								setClearAndDrawImage(true);
								setImageDisplacement(-((scale - 1.0f) * px.getX()), -((scale - 1.0f) * px.getY()));
							}

							asyncTasksCounter--;
						}
					}
				}, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						// Check if the map is being destroyed:
						if (_map == null || _map.isDestroyingMap())
							return;

						refreshPanel();
					}
				}, 
				
				updateMoveTimeStamp(currentTimeStamp));


		// Execute task:
		task.execute();
    }
    
    // updateScale2:
    public void updateScale2(int px, int py, float scaleFactor)
    {
    	final long mvTimeStamp = getMoveTimeStamp();
		final long currentTimeStamp = new Date().getTime();
		
		// Check if the image displacement action must be limited:
		if(currentTimeStamp - mvTimeStamp < MOVEMENT_DELAY)
			return;
		
		cancelPendingTasks();
    	    	
    	final int dispX = px;
    	final int dispY = py;
    	final float scale = scaleFactor;

    	// Execute async displacement task
		PanelAsyncTask task = new PanelAsyncTask(ImageViewPanel.this, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						if(_map != null && !_map.isDestroyingMap() && updateMatrix != null)
						{
							asyncTasksCounter++;
							
							updateMatrix.reset();
							
							// Unlike updateScale, the back-shift is (focus+margin)*scale, which
							// moves the focus point to the view origin: focus x 100, margin 0,
							// scale 2 gives 100*2-200 = 0.
							updateMatrix.postTranslate(leftViewMargin, topViewMargin);

							// Calculate scale factor:
							updateMatrix.postScale(scale, scale);
						
							// Calculate image displacement using the calculated scale factor:
							updateMatrix.postTranslate(-((dispX + leftViewMargin) * scale), -((dispY + topViewMargin) * scale));

							
							if(_movementEnabled)
							{
								setClearAndDrawImage(true);
								// The same offsets are stored as the image displacement, rounded
								// and with margins added by setImageDisplacement.
								setImageDisplacement(-((dispX + leftViewMargin) * scale), -((dispY + topViewMargin)* scale));
							}
							
							asyncTasksCounter--;
						}
					}
				}, 
				
				new GenericHandler() {
					@Override
					public void onHandle(long stamp) {
						
						// Check if the map is being destroyed:
						if (_map == null || _map.isDestroyingMap())
							return;

						refreshPanel();
					}
				}, 
				
				updateMoveTimeStamp(currentTimeStamp));


		// Execute task:
		task.execute();
    }
    
    // updateView:
    public void updateView()
    {
    	// Refresh canvas
    	if(_map != null && !_map.googleMapsViewVisible())
	    	_map.activateBitmapPanel();

    	// The panel may have been hidden by clear, so it is made visible before the new screen is
    	// captured or shown.
    	if(getVisibility() == View.INVISIBLE)
    		setVisibility(VISIBLE);
    	
    	try
    	{
	    	// In GoogleMaps mode no capture happens: the matrix is reset and the cached screen is
	    	// recycled.
	    	if(_map.googleMapsViewVisible())
	    	{
	    		// Reset matrix:
	    		updateMatrix.reset();
	    		
				// Reset screenshot
				setScreenBitmap(null);
	    	}
	    	else
	    	{
	    		// With the cache enabled, getDrawingCache renders the view through onDraw;
	    		// updatePanel and captureRequested make that render take the capture path.
	    		setDrawingCacheEnabled(true);
				
	    		setUpdatePanel(true);
	    		// Needed so a pending clearAndDraw flag does not send the capture render down the
	    		// displaced-image path.
	    		captureRequested = true;
	    		
				Bitmap bitmap = null;
				
				// Take screenshot:
				try
				{
					bitmap = getDrawingCache();
				}
				catch(OutOfMemoryError error)
				{
					error.printStackTrace();
					System.gc();
					
					bitmap = null;
				}
				
				if(bitmap != null)
				{
					// The old screen is recycled only once a new capture exists, so a failed
					// capture keeps the previous image.
					clearCurrentScreen();
					
					try
					{
						currentScreen = Bitmap.createBitmap(bitmap);
					}
					catch(OutOfMemoryError error)
					{
						error.printStackTrace();
						
						currentScreen = null;
					}
				}
				
			    // Both flags are restored before the cache is disabled, so later draws use the
			    // normal paths.
			    setUpdatePanel(false);
				
				setDrawingCacheEnabled(false);
	    	}
    	}
		catch(Exception e)
		{
			// On any failure the capture flags are cleared so the next onDraw does not stay on the
			// capture path.
			captureRequested = false;
			
		    setUpdatePanel(false);
		    
			Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
		}
		    
	}
    
}
