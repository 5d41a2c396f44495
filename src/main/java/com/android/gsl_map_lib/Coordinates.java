package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;

import app.projection.SrsTransformer;

/**
 * This class defines a point (or location) in a map using cartographic coordinates (typically longitude/latitude, or
 * northing an easting).
 */
public class Coordinates {
    /**
     * Default projection when none is given.
     */
    private String _projection = "EPSG:4326";
    private double _x;
    private double _y;

     /**
         * Constructor
         * @param x East and west coordinate / Longitude
         * @param y North and south coordinate / Latitude
         */
    public Coordinates(double x, double y){
    	_x = x;
    	_y = y;
    }

    public Coordinates(double x, double y, String srs){
    	_x = x;
    	_y = y;
    	_projection = srs;
    }

    public Coordinates(Coordinates coord){
    	_x = coord.getX();
    	_y = coord.getY();
    	// A null projection falls back to EPSG:4326. clone() keeps a null projection as it is.
    	_projection = (coord.getProjection()!= null)? coord.getProjection() : "EPSG:4326";
    }

    public static double[] changeProjection(double x, double y, String currentProjection, String projection){
    	// No transform when the target is null or equals the source. A null source is still passed
    	// to the transformer.
    	if(projection != null && (currentProjection == null || currentProjection.compareTo(projection) != 0)){
    		try {
    			ArrayList<Double> result = SrsTransformer.transform(currentProjection, projection, x, y);
				x = result.get(0);
				y = result.get(1);
    		} catch (Exception e){
    			// On failure the input values are returned unchanged.
    			Log.e("[Coordinates]", "Exception (changeProjection from " + (currentProjection == null? "null" : currentProjection) + " to " + projection + "): " + e.getMessage());
    		}
    	}
		return new double[]{x, y};	
    }

    public void changeProjection(String projection){
    	if(projection != null && (_projection == null || _projection.compareTo(projection) != 0)){
    		double x = _x;
    		double y = _y;
    		// Saved so a failed transform leaves x, y and projection exactly as before.
    		String cp = _projection;
    		try {
    			ArrayList<Double> result = SrsTransformer.transform(_projection, projection, _x, _y);
				_x = result.get(0);
				_y = result.get(1);
				// The projection is switched only after both values are converted.
				_projection = projection;
    		} catch (Exception e){
    			Log.e("[Coordinates]", "Exception (changeProjection from " + (_projection == null? "null" : _projection) + " to " + projection + "): " + e.getMessage());
    			//Restore current state
    			_x = x;
    			_y = y;
    			_projection = cp;
    		}
    	}
    }
    /**
         * Gets a clone of the current Coordinates object
         * @return Cloned Coordinates object
         */
    @Override
    public Coordinates clone() {
        return new Coordinates(this.getX(), this.getY(),this.getProjection());
    }

    public boolean equal(double x, double y, String projection){

    	// The given point is converted into this object's projection, then compared with exact ==.
    	// For example, (2.0, 41.0, "EPSG:4326") against an EPSG:4326 object is compared as is,
    	// with no transform.
    	double[] pt = changeProjection(x, y, projection, this._projection);
    	return pt[0]==getX() && pt[1]==getY();
    }

    public boolean equal(Coordinates coord){

		double[] pt = changeProjection(coord.getX(), coord.getY(), coord.getProjection(), this._projection);
		return pt[0]==getX() && pt[1]==getY();
    }
    /**
     *
     * @return Coordinate system (also called projection) of this location
     */
    public String getProjection() {
        return _projection;
    }
    /**
         * Gets the longitude or x value of this object
         */
    public double getX() {
        return _x;
    }
    /**
         * Gets the latitude or y value of this object
         */
    public double getY() {
        return _y;
    }
    /**
         * Sets the current values for this Coordinate object
         * @param x Longitude or easting value
         * @param y Latitude or northing value
         */
    public void setValues(double x, double y) {
    	// Keeps the current projection, so the values must already be in it.
    	_x = x;
    	_y = y;
    }

    public void setValues(double x, double y, String srs){
    	_x = x;
    	_y = y;
    	_projection = srs;
    }
    /**
         * Sets the value of X coordinate variable
         * @param x Longitude or easting value
         */
    public void setX(double x) {
    	_x = x;
    }
    /**
          * Sets the value of Y coordinate variable
          * @param y Latitude or northing value
          */
    public void setY(double y) {
    	_y = y;
    }

    @Override
    public String toString(){
    	return "Coordinates: (" + _x + "/" + _y + ") " + _projection;
    }
}
