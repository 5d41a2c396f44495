/*
 * Plays a list of bitmaps as an animation. The constructors collect the frames, then create and
 * start a daemon thread that sleeps _delay milliseconds and shows the next frame through the
 * inherited _bitmap. stop() only raises a flag, which the loop checks after its current sleep.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.GraphicObject;

import java.util.ArrayList;

public class AnimatedGraphicObject extends GraphicObject {

	private ArrayList<Bitmap> _bitmapList = new ArrayList<Bitmap>();
	private int _selectedBitmap = -1;
	private int _delay = 100;
	private boolean _stop = false;
	private Thread _animThread;
	
	public AnimatedGraphicObject(ArrayList<Bitmap> listImages){
		super(null);
		_stop = false;
		
		// Fill all images on the list
		int numBitmaps = listImages.size();
		for( int i=0; i<numBitmaps; i++ )
			addAnimationFrame( listImages.get(i) );

		createThread();
		start();
	}
	
	public AnimatedGraphicObject(ArrayList<Bitmap> listImages, int rowIndex, int colIndex){
		super(null, rowIndex, colIndex);
		_stop = false;
		
		// Fill all images on the list
		int numBitmaps = listImages.size();
		for( int i=0; i<numBitmaps; i++ )
			addAnimationFrame( listImages.get(i) );
		
		createThread();
		start();
	}
	
	public void addAnimationFrame(Bitmap newImage){
		// Add a new animation frame
		_bitmapList.add( newImage );
		
		// Automatically select the first frame
		if( _bitmapList.size() == 1 )
			_selectedBitmap = 0;
	}
	
	public void createThread(){
		_animThread = new Thread(){
			public void run(){
				_stop = false;
				
				while( !_stop ){
					try{
						Thread.sleep(_delay);
						selectNextFrame();					
					}catch(InterruptedException ex){
						// Continue...
					}
				}
			}	
		};		
	}
	
	public int getDelay(){
		return _delay;
	}
	
	/**
	 * The index wraps so frames repeat; with three frames it goes 0, 1, 2, 0. Adding frames only
	 * sets the index, so with several frames the first tick shows frame 1.
	 */
	public void selectNextFrame(){
		_selectedBitmap = (_selectedBitmap+1) % _bitmapList.size();		
		_bitmap = _bitmapList.get(_selectedBitmap);
	}
	
	public void setdelay(int delay){
		_delay = delay;
	}
	
	/**
	 * A Thread can be started only once, so createThread() must run again before start() can
	 * follow a stop().
	 */
	public void start(){
		_animThread.setDaemon(true);
		_animThread.start();
	}
	
	public void stop(){
		_stop = true;
	}

	@Override
	public void destroy(){
		stop();
		super.destroy();
	}
}
