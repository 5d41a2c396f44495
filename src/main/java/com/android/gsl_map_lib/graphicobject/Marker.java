/*
 * Draws a bitmap anchored to a point. The gravity point is an offset inside the bitmap; it is
 * subtracted from the object's pixel so that spot of the image lands on the point. The
 * constructors and the set...GravityPoint methods compute the offset from the bitmap size and
 * record the matching MarkerPositioning. onTouch uses the same offset to hit-test the drawn
 * rectangle, and on a hit it triggers an "ontouch" event through the EventsManager that
 * getEvents() exposes.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;

public class Marker extends GraphicObject implements View.OnTouchListener {

	public static enum MarkerPositioning {CUSTOM, CENTER, TOP, BOTTOM, LEFT, RIGHT, TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT};
	
	private Pixel _gravityPoint = null;

	private EventsManager _events = new EventsManager();
	
	private MarkerPositioning _position = MarkerPositioning.CENTER;

	/**
	 * The x and y passed to the superclass also become the gravity offset, so the positioning is
	 * CUSTOM rather than a computed anchor.
	 */
	public Marker(int x, int y, Bitmap bmp) {
		super(bmp, x, y);
		_position = MarkerPositioning.CUSTOM;
		_gravityPoint = new Pixel(x, y);
	}

	public Marker(Bitmap bmp){
		super(bmp);
		_position = MarkerPositioning.CENTER;
		// Integer division runs before Math.round, so odd sizes truncate: a bitmap 15 pixels wide
		// gives 7.
		int x = Math.round(_bitmap.getWidth()/2);
		int y = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(x, y);
	}

	public Marker(Bitmap bmp, int x, int y){
		super(bmp, x, y);
		_position = MarkerPositioning.CENTER;
		int w = Math.round(_bitmap.getWidth()/2);
		int h = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(w, h);
	}

	@Override
	public void destroy() {
		
		// The superclass is torn down first, then the event manager. Afterwards the fields are
		// null, so draw and onTouch must not be called on a destroyed marker.
		super.destroy();
	
		if( _events != null )
			_events.destroy();
		_events = null;
		_gravityPoint = null;
		_position = null;
	}
	
	@Override
	public void draw(Canvas canvas){

		_drawing = true;
		
		if( _visibility ){

			Bitmap graphic = getGraphic();
			Pixel pos = getPixel();
	
			if (graphic == null || graphic.isRecycled()){
				// Nothing...
			}
			else{
		    	// The canvas is locked before the bitmap, the same order as in the radial draw
		    	// below, so the two draws cannot each hold one lock while waiting for the other.
		    	// With the pixel at (100, 50) and gravity (8, 16), the top-left corner lands at
		    	// (92, 34).
		    	synchronized (canvas) {
		    		synchronized (graphic) {
		    			canvas.drawBitmap(graphic, (pos.getX() - _gravityPoint.getX()), (pos.getY() - _gravityPoint.getY()), null);
		    		}
		    	}
			}
		}

		_drawing = false;
	}
	
	@Override
	public void draw(Canvas canvas, int radialCenterX, int radialCenterY){
		_drawing = true;
		
		// Unlike draw(Canvas), this also skips drawing while _clearing is set, and it shifts the
		// result by the radial center.
		if( _visibility && !_clearing ){

			Bitmap graphic = getGraphic();
			Pixel pos = getPixel();
	
			if (graphic == null || graphic.isRecycled()){
				// No more...
			}
			else{
		    	synchronized (canvas) {
		    		synchronized (graphic) {
		    			canvas.drawBitmap(graphic, (pos.getX() - _gravityPoint.getX() + radialCenterX),
							(pos.getY() - _gravityPoint.getY() + radialCenterY),
							null
		    			);
		    		}
		    	}
			}
		}

		_drawing = false;
	}
	

	public EventsManager getEvents() {
		return _events;
	}

	public Pixel getGravityPoint() {
		return _gravityPoint;
	}
	
	public MarkerPositioning getMarkerPosition(){
		return _position;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		// Rebuilds the drawn rectangle from _bitmap's size and tests it with inclusive edges, so a
		// touch on the last row or column still counts. Returning true consumes the event.
		int leftX = getPixel().getX() - _gravityPoint.getX();
		int rightX = leftX + _bitmap.getWidth();
		int topY = getPixel().getY() - _gravityPoint.getY();
		int bottomY = topY + _bitmap.getHeight();
		
		if (leftX <= x && rightX >= x && topY <= y && bottomY >= y) {		
			Event evt = new Event("ontouch", new Pixel(x, y));
			_events.trigger(evt);
			return true;
		} else {
			return false;
		}
	}
	
	/** Changes the gravity point to the bottom (P_i(n/2, 0))*/
	public void setBottomGravityPoint(){
		_position = MarkerPositioning.BOTTOM;
		int w = Math.round(_bitmap.getWidth()/2);
		// A gravity y of 0 puts the bitmap's top row at the marker's y, so the image extends
		// downward from the point.
		_gravityPoint = new Pixel(w, 0);
	}

	/** Changes the gravity point to the bottom left corner (P_i(0, 0))*/
	public void setBottomLeftCornerGravityPoint(){
		_position = MarkerPositioning.BOTTOMLEFT;
		_gravityPoint = new Pixel(0, 0);
	}

	/** Changes the gravity point to the bottom right corner (P_i(n, 0))*/
	public void setBottomRightCornerGravityPoint(){
		_position = MarkerPositioning.BOTTOMRIGHT;
		int w = _bitmap.getWidth();
		_gravityPoint = new Pixel(w, 0);
	}

	/** Changes the gravity point to the center (P_i(n/2, m/2))*/
	public void setCenterGravityPoint(){
		_position = MarkerPositioning.CENTER;
		int w = Math.round(_bitmap.getWidth()/2);
		int h = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(w, h);
	}
	
	/** Changes the gravity point to a custom location (P_i(p, q))*/
	public void setGravityPoint(Pixel pixel){
		_position = MarkerPositioning.CUSTOM;
		// Keeps the given reference as it is, without copying it.
		_gravityPoint = pixel;
	}
	
	/** Changes the gravity point to the left (P_i(0, m/2))*/
	public void setLeftGravityPoint(){
		_position = MarkerPositioning.LEFT;
		int h = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(0, h);
	}
	
	/** Changes the gravity point according the given value. */
	public void setMarkerPosition(String strPosition){
		
		// Matching ignores case and covers only four names. Anything else, including "CENTER" and
		// the corner names, falls back to center, and a null string throws NullPointerException
		// from toUpperCase.
		if( strPosition.toUpperCase().compareTo("RIGHT") == 0 )
			setRightGravityPoint();
		else if( strPosition.toUpperCase().compareTo("LEFT") == 0 )
			setLeftGravityPoint();
		else if( strPosition.toUpperCase().compareTo("TOP") == 0 )
			setTopGravityPoint();
		else if( strPosition.toUpperCase().compareTo("BOTTOM") == 0 )
			setBottomGravityPoint();
		else
			setCenterGravityPoint();
	}

	/** Changes the gravity point to the right (P_i(n, m/2))*/
	public void setRightGravityPoint(){
		_position = MarkerPositioning.RIGHT;
		int w = _bitmap.getWidth();
		int h = Math.round(_bitmap.getHeight()/2);
		_gravityPoint = new Pixel(w, h);
	}
	
	/** Changes the gravity point to the top (P_i(n/2, m))*/
	public void setTopGravityPoint(){
		_position = MarkerPositioning.TOP;
		int w = Math.round(_bitmap.getWidth()/2);
		// A gravity y equal to the height puts the bitmap's bottom edge at the marker's y, so the
		// image sits above the point.
		int h = _bitmap.getHeight();
		_gravityPoint = new Pixel(w, h);
	}
	
	/** Changes the gravity point to the top left corner (P_i(0, m))*/
	public void setTopLeftCornerGravityPoint(){
		_position = MarkerPositioning.TOPLEFT;
		int h = _bitmap.getHeight();
		_gravityPoint = new Pixel(0, h);
	}

	/** Changes the gravity point to the top right corner (P_i(n, m))*/
	public void setTopRightCornerGravityPoint(){
		_position = MarkerPositioning.TOPRIGHT;
		int w = _bitmap.getWidth();
		int h = _bitmap.getHeight();
		_gravityPoint = new Pixel(w, h);
	}
}
