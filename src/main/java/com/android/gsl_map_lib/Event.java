package com.android.gsl_map_lib;

/**
 * This class manage the event generated in the MAP.
 * Event objects contain the information about the event, such as the type of event, the object generated and
 * the pixel.
 */

public class Event {
	
	public static class ErrorObject {

		private String _msg;
		
		private Object _obj;
		
		ErrorObject(String message, Object object){
			_msg = message;
			_obj = object;
		}
		
		public String getMessage(){
			return _msg;
		}
		
		public Object getObject(){
			return _obj;
		}
	}
	
	private String _type;
	
	private float _pxX = Float.NaN; 
	
	private float _pxY = Float.NaN;
	
	private Object _obj = null;
	
	public Event(String type){
		_type = type;
	}
	
	public Event(String type, float px, float py){
		_type = type;
		_pxX = px;
		_pxY = py;
	}

	public Event(String type, Object obj){
		_type = type;
		_obj = obj;
	}
	
	public Event(String type, Object obj, float px, float py){
		_type = type;
		_obj = obj; 
		_pxX = px;
		_pxY = py;
	}
	
	public ErrorObject createErrorObject(String msg, Object obj){
		return new ErrorObject(msg, obj);
	}
	
	public void destroy(){
		_type = null;
		_obj = null;
	}
	
	public ErrorObject getErrorObject(){
		if(_obj != null && _obj instanceof ErrorObject) return (ErrorObject)_obj;
		else return null;
	}
	
	public Object getObject(){
		return _obj;
	}
	
	public float getPxX(){
		return _pxX;
	}
	
	public float getPxY(){
		return _pxY;
	}
	
	public String getType(){
		return _type;
	}
	
	public boolean hasPixel(){
		return !Float.isNaN(_pxX) && !Float.isNaN(_pxY);
	}	
}
