package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * This class is used as a panel which captures the screen of the main map view on demand.
 * The capture is handed to the main screen capture view of the map. The panel is only shown
 * while a capture of the current scene is requested.
 */
public class BitmapPanel extends ImageView {
	/**
	 * Reference to the main map
	 */
	Map _map = null;
	/**
	 * Boolean that indicates if the panel must be updated with the screen capture of the map view and tile layers.
	 */
	boolean updatePanel = false;
    /**
     * Values in pixels for current left margin of the map view element
     */
    protected int leftViewMargin = 0;
    /**
     * Values in pixels for current top margin of the map view element
     */
    protected int topViewMargin = 0;

    protected Matrix updateMatrix = new Matrix();

    protected int displacementX = 0;
    protected int displacementY = 0;

    protected boolean ignoreMapSizeChange = false;
    /**
     * Determines whether or not the Map Panel listens to the EventsManager of the map view
     */
    protected boolean tileListenerActive = false;

    //Panel is only updated/hidden when it receives a capture request
    boolean captureRequested = false;
    /**
     * Listener registered in the EventsManager of the map view, released on destroy
     */
    protected ActionListener mapListener = null;
    /**
     * Constructor
     * @param context {@link Context} of this view
     */
    public BitmapPanel(Context context) {
        super(context);
        init();
    }
    /**
     * Constructor
     * @param context {@link Context} of this view
     * @param attrs {@link AttributeSet} of this view
     */
    public BitmapPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public BitmapPanel(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init();
    }

    /**
     * Initialization method called from every constructor, can be overridden in subclasses
     */
    protected void init() {
    }
    /**
     * Sets tileListenerActive variable to true (if map view updates tiles on screen capture).
     */
    public void activateTileListener(){
    	if(_map != null && _map.getUpdateTilesOnScreenCaptureView()) tileListenerActive = true;
    }
    /**
     * Resets the update flag and hides panel
     */
    public void clear(){
        setUpdatePanel(false);
        setVisibility(INVISIBLE);
    }
    /**
     * Sets tileListenerActive variable to false to stop listening to the EventsManager of the map view
     */
    public void deactivateTileListener(){
    	tileListenerActive = false;
    }
    /**
     * Clears the panel and drops the reference to the map
     */
    public void destroy(){
    	clear();
    	if (_map != null && _map.getEvents() != null) {
    		_map.getEvents().unregister(mapListener);
    	}
    	_map = null;
    }

    /**
     *
     * @return True if panel listens to the EventsManager of the map view
     */
    public boolean getTileListenerActive(){
    	return tileListenerActive;
    }
    /**
     *
     * @return True if the panel image must be updated with the captured map view image
     */
    public boolean getUpdatePanel(){
        return updatePanel;
    }

    /**
     * 
     * @return True if map sized change listeners must ignore the changes
     */
    public boolean ignoreMapSizeChanges(){
    	return ignoreMapSizeChange;
    }
    /**
     * Only acts when the panel listens to the EventsManager of the map view and a capture was requested.
     * If the panel must be updated, draws the visible non-vector layers; otherwise captures the drawing cache,
     * hands it to the main screen capture view and hides the panel.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (getTileListenerActive()){
        	if(captureRequested){
	        	if (getUpdatePanel()) {
	                updateMatrix.reset();

	                //Draws the visible non-vector layers
	                if(!_map.googleMapsViewVisible()){
	                    int num = _map.getNumLayers();
	
	                    for(int i=0; i<num; i++){
	                    	try{
		                        if( _map.getLayers().get(i).getVisibility() &&
		                        		_map.getLayers().get(i).getType().compareTo("Vector") != 0){
		                        	_map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
		                        	_map.getLayers().get(i).draw(canvas, 0, 0);
		                        	_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
		                        }
	                    	}
	                    	catch(Exception e){
	                    		Log.e("[BitmapPanel]", "Exception (onDraw): " + e.getMessage());
	                    	}
	                    }

	                    updateMatrix.postTranslate(leftViewMargin, topViewMargin);
	                }
	                setUpdatePanel(false);
	
	                //Sends the captured image to the main screen capture view
	        	} else {
	        		setDrawingCacheEnabled(true);
	                setUpdatePanel(true);
	                try {
	                	Bitmap cache = getDrawingCache();
	                	if (cache != null && _map != null && _map.getMainScreenCaptureView() != null) {
	                		_map.getMainScreenCaptureView().clearCurrentScreen();
	                		_map.getMainScreenCaptureView().setScreenBitmap(Bitmap.createBitmap(cache));
	                	}
	                } catch (OutOfMemoryError error) {
	                	error.printStackTrace();
	                	if (_map != null && _map.getMainScreenCaptureView() != null) {
	                		System.gc();
	                		_map.getMainScreenCaptureView().clearCurrentScreen();
	                	}
	                }
	                setDrawingCacheEnabled(false);
	                captureRequested = false;
	                setVisibility(View.INVISIBLE);
	            }
        	}
        }
    }
    /**
     * This method sets the background repeat with the TileMode.REPEAT value
     */
    public void setBackgroundRepeat(){
        Drawable dr = getBackground();
        if (dr != null && dr instanceof BitmapDrawable) {
            BitmapDrawable bitmap = (BitmapDrawable)dr;
            bitmap.mutate();
            bitmap.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        }
    }
    public void setIgnoreMapSizeChanges(boolean bool){
    	ignoreMapSizeChange = bool;
    }
    /**
     * Call on map construction to attach an ActionListener for tileloaded events.
     * With this listener a capture of the map view is requested.
     * @param map {@link Map} to be attached
     */
    public void setMap(final Map map){
        this._map = map;

        mapListener = new ActionListener() {

            @Override
            public boolean actionPerformed(Event evt) {
                //When map view is resized, follow its margins
                if (evt.getType().compareTo("mapviewresized")==0 && 
                		!BitmapPanel.this.ignoreMapSizeChanges()){
                	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)evt.getObject();
                    BitmapPanel.this.setViewDisplacement(params.leftMargin, params.topMargin);
                }

                    if (evt.getType().compareTo("tileloaded") == 0 && getTileListenerActive() ) {
                    	try {
                    		//Runs on the UI thread of the panel
                    		post(new Runnable(){
                				@Override
                				public void run() {
									try{
										captureRequested = true;
										BitmapPanel.this.setVisibility(View.VISIBLE);
									} catch (Exception e) {
										BitmapPanel.this.setVisibility(INVISIBLE);
										captureRequested = false;
										setUpdatePanel(false);
									}
								}
                    		});
                    	} catch (Exception e) {
                    		Log.e("[BitmapPanel]", "Exception (listening to 'tileloaded'): " + e.getMessage());
                    	}
                    }

                return false;
            }
        };

        map.getEvents().register(mapListener, "tileloaded");

        //Uses software rendering when the map disables hardware acceleration
        if(map.getDisableHardwareAcceleration()) this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    /**
     * Sets values for updatePanel (boolean to indicate if the panel should be updated)
     * @param bool True if panel should be updated
     */
    public void setUpdatePanel(boolean bool) {
        updatePanel = bool;
    }
    /**
     * Sets current view displacement values and applies them to the corresponding LayoutParams
     * @param left Left margin for map view
     * @param top Top margin for map view
     */
    public void setViewDisplacement(int left, int top){
        if(left != leftViewMargin || top != topViewMargin){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            setLayoutParams(params);
        }
        this.leftViewMargin = left;
        this.topViewMargin = top;
    }
    /**
     * Sets the visibility of this panel
     * @param visible True if the panel must be visible, false otherwise
     */
    public void setVisible(boolean visible){
        this.setVisibility(visible ? VISIBLE : INVISIBLE);
        this.invalidate();
    }
}
