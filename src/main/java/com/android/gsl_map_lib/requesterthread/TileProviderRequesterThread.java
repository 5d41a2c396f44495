/*
 * Turns a WMS-style tile URL into a tile request and fetches it through the shared
 * TileRequestHandler instead of over HTTP. Query parameters are parsed into version, layer, CRS,
 * bbox, format and size, and missing ones fall back to defaults. The fetched bytes are decoded
 * into _img, and the thread then fires "loadingsuccess" or "loadingerror". When responses are
 * ignored, no fetch happens and only clearThread runs.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;
import com.android.gsl_map_lib.layer.WMSC;

import tiles.TileRequest;
import tiles.TileRequestHandler;
import wmts.TileException;

public class TileProviderRequesterThread  extends RequesterThread {

	/**
	 * Request type, compared with WMSC constants to decide how the format string is encoded;
	 * defaults to 1.
	 */
	int	_reqType = 1;
	
	public TileProviderRequesterThread(String name) {
		super(name);
	}
	public TileProviderRequesterThread(String name, int reqType) {
		super(name);
		_reqType = reqType;		
	}
	
	public TileProviderRequesterThread(String name, int reqType, boolean ignoreResponse) {
		super(name, ignoreResponse);		
		_reqType = reqType;
	}
	public TileProviderRequesterThread(String name, boolean ignoreResponse) {
		super(name, ignoreResponse);		
	}

	@Override
	protected void _downloadImage(String url) {

		if(_ignoreResponse == false) {
			// Only the text after the first "?" is split on "&". With no "?", indexOf gives -1, so
			// the whole URL is parsed.
			String[] values = url.substring(url.indexOf("?") + 1).split("&");
			
			String[] v;
			
			String format = null;
			String version = TileRequest.VERSIONS[0];
			String crs = null;
			double	bbox[] = {0,0,0,0};
			String layers = null;
			int width = 256;
			int height = 256;
		
			for(String s: values) {
				v = s.split("=");
				// Skips pairs without exactly one "=", such as "flag" or "a=b=c". Keys match
				// case-insensitively, and a repeated key overwrites the earlier value.
				if(v.length!=2) continue;
				if(v[0].toLowerCase().compareTo("layers") == 0){
					layers = v[1];
				}
				else if(v[0].toLowerCase().compareTo("version") == 0) {
					version = v[1];
				}
				else if(v[0].toLowerCase().compareTo("srs") == 0 || v[0].toLowerCase().compareTo("crs") == 0) {
					crs = v[1];
				}
				else if(v[0].toLowerCase().compareTo("format") == 0) {
					// "image/png8" contains "png", so it becomes "image/png". For the two
					// tile-provider types that is then rewritten as "image_png".
					if(v[1].toLowerCase().contains("jpeg") || v[1].toLowerCase().contains("jpg"))
						format = "image/jpeg";
					else if(v[1].toLowerCase().contains("png"))
						format = "image/png";
					else
						format = null;
					
					// Request types 1 and 3 expect the format as "type_subtype"
					if(format != null && (_reqType==WMSC.TILE_PROVIDER_REQUESTER || _reqType==WMSC.TILE_PROVIDER_REQUESTER_ONLINE)) {
						String[] aux = format.split("/");
						if(aux.length==2)
							format = aux[0] + "_" + aux[1];
					}
				}
				else if(v[0].toLowerCase().compareTo("width") == 0) {
					// A non-numeric value throws NumberFormatException, which the TileException
					// handler below does not catch.
					width = new Integer(v[1]);
				}
				else if(v[0].toLowerCase().compareTo("height") == 0) {
					height = new Integer(v[1]);
				}
				else if(v[0].toLowerCase().compareTo("bbox") == 0) {
					String[] aux = v[1].split(",");
					// Any count other than four values leaves bbox at all zeros.
					if(aux.length==4) {
						bbox[0] = new Double(aux[0]);
						bbox[1] = new Double(aux[1]);
						bbox[2] = new Double(aux[2]);
						bbox[3] = new Double(aux[3]);
					}
				}
			}
			
			try {
			    TileRequest tileRequest = new TileRequest(version, new String[] {layers}, new String[] {"default"}, crs, bbox, format, false, width, height, "XML");
 				byte[] data = TileRequestHandler.getInstance().fetch(tileRequest);
				if(data!=null){
					if(_ignoreResponse == false) {
						_img = BitmapFactory.decodeByteArray(data, 0, data.length);
						_events.trigger(new Event("loadingsuccess", this));
					}
				}
				else {
					if(_ignoreResponse == false)
						_events.trigger(new Event("loadingerror", url));
				}
			} catch (TileException e) {
				if(_ignoreResponse == false)
					_events.trigger(new Event("loadingerror", url));
				Log.e("TileProvRequesterThread", "downloadImage: " +e.getMessage() + "\n" + e);
				if(_img!=null)
					_img.recycle();
			}
		}
		// Runs on every path, including after an error or an ignored response.
		clearThread();
	}
}
