/*
 * Downloads a map tile image over HTTP on a requester thread, decodes it into a Bitmap and reports
 * the outcome as a "loadingsuccess" event carrying this thread or a "loadingerror" event carrying
 * the URL. _downloadImage opens the connection and hands its stream to loadImageFromByteArray,
 * which buffers the whole body through readImageBytesFromInputStream before decoding.
 * loadImageFromStream decodes straight from the stream instead. All of them share the inherited
 * fields _conn, _img, _contentSize, _cancelled, _ignoreResponse and _events.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPRequesterThread extends RequesterThread
{
	public HTTPRequesterThread(String name) {
		super(name);
	}
	
	public HTTPRequesterThread(String name, boolean ignoreResponse) {
		super(name, ignoreResponse);		
	}

	@Override
	protected void _downloadImage(String url) {
		
		// When the response is to be ignored, no request is made at all and the thread is cleared
		// right away.
		if(this._ignoreResponse == true) {
			this.clearThread();
			return;
		}
		else if (this._img != null) {
			// The previous tile bitmap is recycled before a new download so its pixel memory is
			// released; _img still refers to it until a new image replaces it.
			this._img.recycle();
		}

		if(isDebugModeOn())
			Log.i("WMSTile", "downloadImage: " + url);
		
		try {
            URL aURL = new URL(url);
            // Kept in a field because the loaders later read the content length from this same
            // connection.
            this._conn = (HttpURLConnection) aURL.openConnection();
            this._conn.setDoInput(true);
            _conn.connect();

            loadImageFromByteArray(_conn.getInputStream(), url);
        }
		catch (MalformedURLException e) {
			// Failures after cancellation raise no event and write no log entry.
			if(!_cancelled)
			{
				_events.trigger(new Event("loadingerror", url));
				Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> Malformed URL");
			}
		}
		catch (IOException ex) {
        	if (!this._cancelled) {
        		_events.trigger(new Event("loadingerror", url));
				Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> connection error");
        	}
        }
		// Reached after success and after either caught failure, so the thread is cleared on every
		// path that gets this far.
		clearThread();
	}
	
	protected void loadImageFromByteArray(InputStream in, String url) {

		Bitmap	img = null;
		
		if(!this._cancelled) {
		
			try {
				byte[] data = readImageBytesFromInputStream(in);
				// An empty body is treated like an unavailable stream and reported as a loading
				// error, unless the response is ignored.
				if(!_ignoreResponse && data.length>0) {
					img = BitmapFactory.decodeByteArray(data, 0, data.length);
		             
		             if (img != null) {
		            	 // getContentLength is -1 when the server sends no length header.
		            	 this._contentSize = _conn.getContentLength();
		            	 if(!this._ignoreResponse) {
		            		 this._img = img;
		            		 _events.trigger( new Event("loadingsuccess", this) );
		            	 }
		            	 
		            	 if(isDebugModeOn())
		            		 Log.i("WMSTile", "downloadImage: SUCCESS");
		             }
		             else {
		            	 _events.trigger(new Event("loadingerror", url));
		            	 Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
		             }
		         } 
				else if(!_ignoreResponse) {
               	Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
                _events.trigger(new Event("loadingerror", url));
               }
			}
			catch (Exception ex) {
				// Any failure while reading or decoding the image is reported as a loading error
				_events.trigger( new Event("loadingerror", url) );
				Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> could not decode image");
				// img is non-null here only if decoding succeeded and a later step threw.
				if(img != null)
					img.recycle();
			}
		}
	}
	
	protected void loadImageFromStream(InputStream in, String url) {

		Bitmap	img = null;
		
		if(!this._cancelled) {
		
			try {
				// Decoding happens only when the stream reports bytes readable without blocking;
				// otherwise a loading error is raised unless the response is ignored.
				if(!_ignoreResponse && in!=null && in.available() > 0) {
					img = BitmapFactory.decodeStream(in);
		             
		             if (img != null) {
		            	 this._contentSize = _conn.getContentLength();
		            	 if(!this._ignoreResponse) {
		            		 this._img = img;
		            		 _events.trigger( new Event("loadingsuccess", this) );
		            	 }
		            	 
		            	 if(isDebugModeOn())
		            		 Log.i("WMSTile", "downloadImage: SUCCESS");
		             }
		             else {
		            	 _events.trigger(new Event("loadingerror", url));
		            	 Log.e("WMSTile", "downloadImage: FAILURE. Se ha descargado mal la imagen");
		             }
		         } 
				else if(!_ignoreResponse) {
               	Log.e("WMSTile", "downloadImage: FAILURE. I/O not available");
                _events.trigger(new Event("loadingerror", url));
               }
			}
			catch (Exception ex) {
				// Any failure while reading or decoding the image is reported as a loading error
				_events.trigger( new Event("loadingerror", url) );
				Log.e("WMSTile", "downloadImage: " + url + "\nFAILURE ---> could not decode image");
				if(img != null)
					img.recycle();
			}
		}
	}

	/**
	 * Reads the stream to its end in 8192-byte chunks; if an IOException occurs, the stack trace
	 * is printed and the bytes gathered so far are still returned.
	 */
	protected byte[] readImageBytesFromInputStream(InputStream in) {

		ByteArrayOutputStream baos = null;
		
		try {
			BufferedInputStream bis = new BufferedInputStream(in, 8192);
			baos = new ByteArrayOutputStream();
			int lon, bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];
			// Only the count actually read is written, since the last chunk is usually partial;
			// for example, 20000 bytes arrive as 8192, 8192 and 3616.
			while((lon = bis.read(buffer)) != -1) {
				baos.write(buffer, 0, lon);
			}
			baos.close();
			bis.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return baos.toByteArray();
	}
}
