/*
 * Mutable integer x/y pixel position; clone returns a new Pixel with the same values, and toString
 * prints "Pixel: (x/y)".
 */
package com.android.gsl_map_lib;

public class Pixel {
	private int _x = 0;
	private int _y = 0;
	
	public Pixel() {}
	
	public Pixel(int x, int y) {
		_x = x;
		_y = y;
	}
	
	public Pixel clone() {
		return new Pixel(getX(), getY());
	}
	
	public int getX() { return _x; }
	
	public int getY() { return _y; }
	
	public void setValues(int x, int y) {
		_x = x;
		_y = y;
	}
	
	public void setX(int v) { _x = v; }
	
	public void setY(int v) { _y = v; }
	
	public String toString() {
		return "Pixel: (" + _x + "/" + _y + ")";
	}
}
