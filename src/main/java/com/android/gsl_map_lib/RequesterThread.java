/*
 * Thread that holds one request string. run resets _done and hands the request to _downloadImage,
 * whose body here is empty, and does nothing when the request is null, as after clearThread.
 */
package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.net.HttpURLConnection;

public class RequesterThread extends Thread {
	protected HttpURLConnection _conn;
	protected boolean _ignoreResponse = false;
	protected boolean _cancelled = false;
	protected String _request = null;
	protected EventsManager _events = new EventsManager();
	protected Bitmap _img = null;
	protected Integer _contentSize = null;
	protected boolean _done = false;
	protected boolean _debugMode = false;
	
	public RequesterThread(String req){
		_request = req;
	}
	
	public RequesterThread(String req, boolean dbgMode){
		_request = req;
		_debugMode = dbgMode;
	}
	
	protected void _downloadImage(String url){}
	
	/**
	 * cancelExecution and ignoreResponse only set flags; nothing in this class reads them.
	 */
	public void cancelExecution() {
		_cancelled = true;
	}
	
	/**
	 * Drops references, destroys and nulls the events manager and marks the thread done, so
	 * registerEvent afterwards would get a null manager. A Throwable from the direct finalize call
	 * is logged, not rethrown.
	 */
	public void clearThread() {
		_conn = null;
		_request = null;
		if (_events != null)
			_events.destroy();
	
		_events = null;
		_img = null;
		_done = true;
			
		try {
			finalize();
		} catch(Throwable e) {
			Log.e("[RequesterThread]", "Error on clear Thread");
			e.printStackTrace();
		}
	}
	
	public Integer getContentSize() {
		return _contentSize;
	}
	
	public EventsManager getEvents() {
		return _events;
	}
	
	public Bitmap getImg(){
		return _img;
	}

	public String getRequest(){
		return _request;
	}

	public void ignoreResponse(){
		_ignoreResponse = true;
	}

	public boolean isDebugModeOn() {
		return _debugMode;
	}
	
	public boolean isDone() {
		return _done;
	}
	
	public void registerEvent(ActionListener listener, String eventType) {
		getEvents().register(listener, eventType);
	}
	
	public void run(){
		if(_request!=null){
			_done = false;
			_downloadImage(_request);
		}
	}

	public void setDebugMode(boolean dbgMode) {
		_debugMode = dbgMode;
	}
	
}
